/*
 * Holds the views of one selectable employee row and forwards taps to an EmployeeItemListener with
 * the id of the row bound last. Taps on the row and on its image count as item clicks and long
 * clicks. The like button and the like check box both go to onLikeClick, and the messenger button
 * goes to onMessengerClick. Each forwarding method does nothing when the callback is null.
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

public class EmployeeSelectableHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    protected ImageView mImageView;
    protected View mCheckedView;
    protected TextView mTitleText;
    protected TextView mSubtitleText;
    protected RatingBar mStarsBar;
    protected TextView mScoreText;
    protected TextView mDescription;
    protected ImageButton mMessenger;
    protected ImageButton mILike;
    protected CheckBox mLikeCheck;
    protected EmployeeItemListener mCallback;
    /**
     * Must be written by whoever binds the row; every callback reports it, and it is 0 until then.
     */
    protected long id;

    public EmployeeSelectableHolder(View itemView, EmployeeItemListener callback) {
        super(itemView);
        mCallback = callback;
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        mImageView = (ImageView)itemView.findViewById(R.id.image);
        mCheckedView = itemView.findViewById(R.id.checked);
        // The image gets the row's handlers, so tapping the picture counts as tapping the row.
        mImageView.setOnClickListener(this);
        mImageView.setOnLongClickListener(this);
        mTitleText = (TextView)itemView.findViewById(R.id.abc_title);
        mSubtitleText = (TextView)itemView.findViewById(R.id.abc_subtitle);
        mStarsBar = (RatingBar)itemView.findViewById(R.id.ratingbar_stars);
        mScoreText = (TextView)itemView.findViewById(R.id.abc_score);
        mDescription = (TextView)itemView.findViewById(R.id.abc_description);
        mMessenger = (ImageButton)itemView.findViewById(R.id.messenger);
        mMessenger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMessengerClick();
            }
        });
        mILike = (ImageButton)itemView.findViewById(R.id.ilike);
        mLikeCheck = (CheckBox)itemView.findViewById(R.id.ilike2);
        // Both like controls share one path, so the binder can show either one with the same
        // effect.
        mILike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLikeClick();
            }
        });
        mLikeCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLikeClick();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (mCallback != null) {
            mCallback.onItemClick(id);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (mCallback != null) {
            mCallback.onItemLongClick(id);
        }
        // Returning true consumes the long press, so no click is delivered after it.
        return true;
    }

    public void onMessengerClick() {
        if (mCallback != null) {
            mCallback.onMessengerClick(id);
        }
    }

    public void onLikeClick() {
        if (mCallback != null) {
            mCallback.onLikeClick(id);
        }
    }
}
