/*
 * A row holder shared by BusinessAdapter and BusinessHistoryAdapter. It caches the row's views,
 * including a verified badge, and forwards taps and long presses on the row or its image to a
 * BusinessItemListener, with the id the adapter stored.
 */
package com.ralmefen.app.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ralmefen.app.R;

public class BusinessBoxHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    /**
     * May be null; every callback checks it first, so with no listener clicks are simply dropped.
     */
    protected BusinessItemListener mCallback;

    /**
     * Written by the adapter in onBindViewHolder; both adapters that use this holder store the
     * offer id here.
     */
    protected long id;

    protected ImageView   mImageView;
    protected View        mCheckedView;

    protected TextView    mTitleText;
    protected TextView    mSubtitleText;
    protected RatingBar   mStarsBar;
    protected TextView    mScoreText;
    protected TextView    mDescription;

    public BusinessBoxHolder(View view, BusinessItemListener listener) {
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
    }

    @Override
    public void onClick(View view) {
        if(mCallback != null) mCallback.onItemClick(id);
    }

    @Override
    public boolean onLongClick(View view) {
        if(mCallback != null) mCallback.onItemLongClick(id);
        // True marks the long press as consumed, so no click follows it.
        return true;
    }
}
