/*
 * A generic RecyclerView row holder that looks up the image, title, subtitle, rating, score and
 * description views once. It forwards taps and long presses on the row or its image to an
 * ItemClickListener, together with the id the binding adapter stored in the holder.
 */
package com.ralmefen.app.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ralmefen.app.R;

public class BoxHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    protected ItemClickListener listener;
    /**
     * Set by the adapter on each bind; the listener receives this id, not the adapter position.
     */
    protected long id;

    protected ImageView   mImageView;
    protected TextView    mTitleText;
    protected TextView    mSubtitleText;
    protected RatingBar   mStarsBar;
    protected TextView    mScoreText;
    protected TextView    mDescription;

    public BoxHolder(View view, ItemClickListener listener) {
        super(view);
        this.listener = listener;

        view.setOnClickListener(this);
        view.setOnLongClickListener(this);

        mImageView = (ImageView) view.findViewById(R.id.image);
        // The image gets its own listeners so taps on it report the same id as taps on the row.
        mImageView.setOnClickListener(this);
        mImageView.setOnLongClickListener(this);

        mTitleText = (TextView) view.findViewById(R.id.abc_title);
        mSubtitleText = (TextView) view.findViewById(R.id.abc_subtitle);
        mStarsBar = (RatingBar) view.findViewById(R.id.ratingbar_stars);
        mScoreText = (TextView) view.findViewById(R.id.abc_score);

        mDescription = (TextView) view.findViewById(R.id.abc_description);
    }

    @Override
    public void onClick(View view) {
        if(listener != null) listener.onItemClick(id);
    }

    @Override
    public boolean onLongClick(View view) {
        if(listener != null) listener.onItemLongClick(id);
        // Returning true consumes the long press, so a plain click does not fire as well.
        return true;
    }
}
