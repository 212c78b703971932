/*
 * Holds the views of one employee row and forwards taps to an EmployeeItemListener with the id the
 * adapter last bound. Taps on the row and on its image count as item clicks and long clicks. The
 * check box and the add-contact button both go to onAddContactClick, and the messenger button goes
 * to onMessengerClick. Nothing is forwarded while the callback is null.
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

public class EmployeeBoxHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    protected ImageView mImageView;
    protected View mCheckedView;
    protected TextView mTitleText;
    protected TextView mSubtitleText;
    protected TextView mDescription;
    protected RatingBar mStarsBar;
    protected TextView mScoreText;
    protected CheckBox mCheckBox;
    protected ImageButton mMessenger;
    protected ImageButton mAddContact;
    protected EmployeeItemListener mCallback;
    /**
     * Set on every bind to the row's user id, not an employee id, and sent with every callback; it
     * stays at the long default of 0 until the first bind.
     */
    protected long id;

    public EmployeeBoxHolder(View itemView, EmployeeItemListener callback) {
        super(itemView);
        mCallback = callback;
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        mImageView = (ImageView)itemView.findViewById(R.id.image);
        mCheckedView = itemView.findViewById(R.id.checked);
        // The image shares the row's handlers, so tapping the picture acts like tapping the row.
        mImageView.setOnClickListener(this);
        mImageView.setOnLongClickListener(this);
        mTitleText = (TextView)itemView.findViewById(R.id.abc_title);
        mSubtitleText = (TextView)itemView.findViewById(R.id.abc_subtitle);
        mStarsBar = (RatingBar)itemView.findViewById(R.id.ratingbar_stars);
        mScoreText = (TextView)itemView.findViewById(R.id.abc_score);
        mDescription = (TextView)itemView.findViewById(R.id.abc_description);
        mCheckBox = (CheckBox)itemView.findViewById(R.id.check);
        // The check box reports an add-contact tap rather than a separate selection event, so the
        // adapter's add-contact handler does the toggling.
        mCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddContactClick();
            }
        });
        mMessenger = (ImageButton)itemView.findViewById(R.id.messenger);
        mMessenger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMessengerClick();
            }
        });
        mAddContact = (ImageButton)itemView.findViewById(R.id.add_contact);
        mAddContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddContactClick();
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
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }

    public void onMessengerClick() {
        if (mCallback != null) {
            mCallback.onMessengerClick(id);
        }
    }

    public void onAddContactClick() {
        if (mCallback != null) {
            mCallback.onAddContactClick(id);
        }
    }
}
