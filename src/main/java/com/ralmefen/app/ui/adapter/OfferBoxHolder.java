/*
 * Holds the views of one offer card and turns every tap on it into an OfferItemListener call that
 * carries the card's id. Binding must set id before the user can tap, because each callback sends
 * whatever id holds then. Taps and long presses on the card or its picture become item callbacks.
 * The like button and the like checkbox both become a like callback, and messenger and add-contact
 * each have their own. A long press returns true, so the click handler is not also called for it.
 * With no listener given, taps do nothing.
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

public class OfferBoxHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    protected long id;
    protected ImageView mImageView;
    protected View mCheckedView;
    protected TextView mTitleText;
    protected TextView mSubtitleText;
    protected RatingBar mStarsBar;
    protected TextView mScoreText;
    protected TextView mDescription;
    protected ImageButton mILike;
    protected CheckBox mLikeCheck;
    protected ImageButton mMessenger;
    protected ImageButton mAddContact;
    protected OfferItemListener mCallback;

    public OfferBoxHolder(View view, OfferItemListener listener){
        super(view);
        mCallback=listener;
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);

        mImageView=(ImageView)view.findViewById(R.id.image);
        mCheckedView=view.findViewById(R.id.checked);
        // The picture gets the same click handlers as the card, so tapping it acts as a row tap.
        mImageView.setOnClickListener(this);
        mImageView.setOnLongClickListener(this);
        mTitleText=(TextView)view.findViewById(R.id.abc_title);
        mSubtitleText=(TextView)view.findViewById(R.id.abc_subtitle);
        mStarsBar=(RatingBar)view.findViewById(R.id.ratingbar_stars);
        mScoreText=(TextView)view.findViewById(R.id.abc_score);
        mDescription=(TextView)view.findViewById(R.id.abc_description);
        mILike=(ImageButton)view.findViewById(R.id.ilike);
        mLikeCheck=(CheckBox)view.findViewById(R.id.ilike2);
        mILike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLikeClick();
            }
        });
        // The checkbox toggles its own checked state on tap, but the adapter resets it on the
        // rebind that follows a handled tap.
        mLikeCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLikeClick();
            }
        });
        mMessenger=(ImageButton)view.findViewById(R.id.messenger);
        mAddContact=(ImageButton)view.findViewById(R.id.add_contact);
        mMessenger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMessengerClick();
            }
        });
        mAddContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddContactClick();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (mCallback!=null)
            mCallback.onItemClick(id);
    }

    @Override
    public boolean onLongClick(View v) {
        if (mCallback!=null)
            mCallback.onItemLongClick(id);
        return true;
    }

    public void onLikeClick(){
        if (mCallback!=null)
            mCallback.onLikeClick(id);
    }

    public void onMessengerClick(){
        if (mCallback!=null)
            mCallback.onMessengerClick(id);
    }

    public void onAddContactClick(){
        if (mCallback!=null)
            mCallback.onAddContactClick(id);
    }
}
