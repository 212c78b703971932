/*
 * Holds the views of one contact row and turns taps on them into ContactItemListener calls that
 * carry the row's id. The adapter sets id on each bind, so every callback reports the user bound
 * last. Taps on the row and on its image count as item clicks and long clicks. The move button and
 * the move check box both end in onMoveClick, and the messenger button ends in onMessengerClick.
 * Each forwarding method does nothing when the callback is null.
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

public class ContactBoxHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    protected ImageView mImageView;
    protected View mCheckedView;
    protected TextView mTitleText;
    protected TextView mSubtitleText;
    protected TextView mDescription;
    protected RatingBar mStarsBar;
    protected TextView mScoreText;
    protected ImageButton mMove;
    protected CheckBox mMoveCheck;
    protected ImageButton mMessenger;
    protected ContactItemListener mCallback;
    /**
     * Written by the adapter on every bind and sent with every callback, so it must be set before
     * the row can be tapped; it stays at the long default of 0 until the first bind.
     */
    protected long id;

    public ContactBoxHolder(View itemView, ContactItemListener callback) {
        super(itemView);
        mCallback = callback;
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        mImageView = (ImageView)itemView.findViewById(R.id.image);
        mCheckedView = itemView.findViewById(R.id.checked);
        // The image gets the same click and long-click handlers as the whole row, so tapping the
        // picture acts like tapping the row.
        mImageView.setOnClickListener(this);
        mImageView.setOnLongClickListener(this);
        mTitleText = (TextView)itemView.findViewById(R.id.abc_title);
        mSubtitleText = (TextView)itemView.findViewById(R.id.abc_subtitle);
        mStarsBar = (RatingBar)itemView.findViewById(R.id.ratingbar_stars);
        mScoreText = (TextView)itemView.findViewById(R.id.abc_score);
        mDescription = (TextView)itemView.findViewById(R.id.abc_description);
        mMove = (ImageButton)itemView.findViewById(R.id.moveTo);
        mMoveCheck = (CheckBox)itemView.findViewById(R.id.moveTo2);
        // Both move controls go to the same handler, so the binder can show either one and the tap
        // result is the same.
        mMove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMoveClick();
            }
        });
        mMoveCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMoveClick();
            }
        });
        mMessenger = (ImageButton)itemView.findViewById(R.id.messenger);
        mMessenger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMessengerClick();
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
        // Returning true consumes the long press, so Android fires no ordinary click after it.
        return true;
    }

    public void onMoveClick() {
        if (mCallback != null) {
            mCallback.onMoveToClick(id);
        }
    }

    public void onMessengerClick() {
        if (mCallback != null) {
            mCallback.onMessengerClick(id);
        }
    }
}
