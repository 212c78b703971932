/*
 * Holds the views of one box in the list of the user's own offers and reports taps on the box or
 * its image to an ItemClickListener, using the offer id kept in id. The adapter sets id and fills
 * the views when it binds; the holder looks the views up once and only routes clicks.
 */
package com.ralmefen.app.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ralmefen.app.R;

public class OwnOfferHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener {

    protected ImageView mUserImage;
    protected TextView mTitleText;
    protected TextView mSubtitleText;
    protected TextView mDescription;
    protected TextView mAspirantsCountText;
    protected TextView mCandidatesCountText;
    protected View mCheckedView;
    protected RatingBar mStarsBar;
    protected View mDataContainer;
    protected View mFaceContainer;

    protected ItemClickListener listener;
    /**
     * Set by the adapter on each bind; callbacks report whatever value it holds at tap time.
     */
    protected long id;

    public OwnOfferHolder(View view, ItemClickListener listener) {
        super(view);

        this.listener = listener;
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);

        mTitleText = (TextView) view.findViewById(R.id.abc_title);
        mSubtitleText = (TextView) view.findViewById(R.id.abc_subtitle);
        mDescription = (TextView) view.findViewById(R.id.abc_description);
        mAspirantsCountText = (TextView) view.findViewById(R.id.n1);
        mCandidatesCountText = (TextView) view.findViewById(R.id.n2);
        mStarsBar = (RatingBar) view.findViewById(R.id.ratingbar_stars);
        mUserImage = (ImageView) view.findViewById(R.id.image);
        // The image routes taps and long presses to the same handlers as the box, so both report
        // the same id.
        mUserImage.setOnClickListener(this);
        mUserImage.setOnLongClickListener(this);
        mCheckedView = view.findViewById(R.id.checked);
        mDataContainer = view.findViewById(R.id.box_data);
        mFaceContainer = view.findViewById(R.id.box_face);
    }

    @Override
    public void onClick(View v) {
        if (listener != null)
            listener.onItemClick(id);
    }

    @Override
    public boolean onLongClick(View v) {
        if (listener != null)
            listener.onItemLongClick(id);
        // Returns true even with no listener, so a long press is always consumed and no plain
        // click follows it.
        return true;
    }

}
