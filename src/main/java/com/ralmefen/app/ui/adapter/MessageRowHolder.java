package com.ralmefen.app.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmefen.app.R;

/**
 * Holder for a message row. Clicks on the row and on its avatar report the bound message id.
 */
public class MessageRowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {


	/** Listener for callback*/
	protected MessageItemListener listener;
	/** id of message which is displayed*/
	protected long id;
	/** image  which is displayed*/
	protected ImageView mImageView;
	/** name of remit*/
	protected TextView mNameText;
	/** body of msg*/
	protected TextView mMessageText;
	protected TextView mBubble;
	/** date of message*/
	protected TextView mDateText;
	protected LinearLayout mMsg;
	/** Check mark*/
	protected CheckBox mMarkBox;

	/**
	 * Message item object holder
	 *
	 * @param view
	 *            item view
	 * @param listener
	 *            item callback listener
	 */
	public MessageRowHolder(View view, MessageItemListener listener) {
		super(view);
		this.listener = listener;
		// Setup button click event listeners
		view.setOnClickListener(this);
		view.setOnLongClickListener(this);
		// Find view by ID and initialize
		mImageView = (ImageView) view.findViewById(R.id.image);
		// The avatar gets the same handlers, so tapping it behaves like tapping the row.
		mImageView.setOnClickListener(this);
		mImageView.setOnLongClickListener(this);
		mNameText = (TextView) view.findViewById(R.id.name);
		mBubble = (TextView) view.findViewById(R.id.msg_bubble);
		mDateText = (TextView) view.findViewById(R.id.date);
		mMessageText = (TextView) view.findViewById(R.id.messenger);
		mMsg = (LinearLayout) view.findViewById(R.id.msg);
		mMarkBox = (CheckBox) view.findViewById(R.id.mark);
		// The checkbox reports through onChecked, not through onClick.
		mMarkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onCheckedClick();
			}
		});
	}

	/**
	 * Respond to click events.
	 * Forwards the click on the item or its image to the listener
	 *
	 * @param object
	 *            clicked view
	 */
	@Override
	public void onClick(View object) {
		if (listener != null)
			listener.onItemClick(id);
	}

	/**
	 * Handles long touch event
	 * Callback "long-click" on item view
	 *
	 * @param object
	 *            item view
	 */
	@Override
	public boolean onLongClick(View object) {
		if (listener != null)
			listener.onItemLongClick(id);
		// Returning true consumes the long press, so no ordinary click follows it.
		return true;
	}

	private void onCheckedClick() {
		if (listener != null)
			listener.onChecked(id, mMarkBox.isChecked());
	}
}
