/*
 * A row holder for offer rows that have a selection check box. It caches the row's views and
 * routes row, image, like, check box and messenger taps to an OfferItemListener, with the id
 * stored at bind time. BusinessSelectable passes itself as that listener, so these taps reach its
 * selection logic before they reach the screen.
 */
package com.ralmefen.app.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ralmefen.app.R;

public class BusinessSelectableHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Null-checked in every callback, so with no listener clicks are ignored.
     */
    protected OfferItemListener mCallback;

    /**
     * Set by the adapter on each bind; BusinessSelectable stores the Business id here.
     */
    protected long id;

    protected ImageView   mImageView;
    protected View        mCheckedView;

    protected TextView    mTitleText;
    protected TextView    mSubtitleText;
    protected RatingBar   mStarsBar;
    protected TextView    mScoreText;
    protected TextView    mDescription;

    protected ImageButton mILike;
    protected CheckBox    mLikeCheck;
    protected ImageButton mMessenger;

    public BusinessSelectableHolder(View view, OfferItemListener listener) {
        super(view);
        mCallback = listener;

        view.setOnClickListener(this);
        view.setOnLongClickListener(this);

        mImageView = (ImageView) view.findViewById(R.id.image);
        mCheckedView = view.findViewById(R.id.checked);
        mImageView.setOnClickListener(this);
        mImageView.setOnLongClickListener(this);

        mTitleText = (TextView) view.findViewById(R.id.abc_title);
        mSubtitleText = (TextView) view.findViewById(R.id.abc_subtitle);
        mStarsBar = (RatingBar) view.findViewById(R.id.ratingbar_stars);
        mScoreText = (TextView) view.findViewById(R.id.abc_score);

        mDescription = (TextView) view.findViewById(R.id.abc_description);

        mILike = (ImageButton) view.findViewById(R.id.ilike);
        // The like button and the check box both call onLikeClick, so either control toggles the
        // same selection.
        mLikeCheck = (CheckBox) view.findViewById(R.id.ilike2);
        mILike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLikeClick();
            }
        });
        // A CheckBox flips its own state on click; the adapter's rebind then sets it back to the
        // item's checked flag, so a refused selection does not stay ticked.
        mLikeCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLikeClick();
            }
        });

        mMessenger = (ImageButton) view.findViewById(R.id.messenger);
        mMessenger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMessengerClick();
            }
        });
    }

    @Override
    public void onClick(View view) {
        if(mCallback != null) mCallback.onItemClick(id);
    }

    @Override
    public boolean onLongClick(View view) {
        if(mCallback != null) mCallback.onItemLongClick(id);
        // True consumes the long press, so no click follows it.
        return true;
    }

    public void onLikeClick() {
        if(mCallback != null) mCallback.onLikeClick(id);
    }

    public void onMessengerClick() {
        if(mCallback != null) mCallback.onMessengerClick(id);
    }
}
