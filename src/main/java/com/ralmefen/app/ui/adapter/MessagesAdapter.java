/*
 * Shows the conversation between two users and supports multi-selection of messages. Both the
 * messages and the selection live in a SelectableHelper whose item list is Message.between(user1,
 * user2). The adapter listens to that helper and to every row holder it creates. A long press
 * enters selection mode and toggles that message, and while the mode is on, taps toggle too. The
 * helper's item-change callback switches the mode off when nothing is selected, and each change
 * ends in a full rebind.
 */
package com.ralmefen.app.ui.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmefen.app.AppActivity;
import com.ralmefen.app.R;
import com.ralmefen.app.entity.Message;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.ui.util.ImageUtils;
import com.ralmefen.app.ui.util.SelectableHelper;

import java.util.List;

public class MessagesAdapter extends RecyclerView.Adapter<MessageRowHolder> implements MessageItemListener, SelectableHelper.SelectionListener {

	/**
	 * Messages sent by user1 are right-aligned on green, and all others are left-aligned on gray
	 * with an avatar.
	 */
	private User user1, user2;
	private MessageItemListener listener;
	/**
	 * While true, checkboxes are shown and taps toggle messages instead of reaching the listener.
	 */
	private boolean mode = false;
	private final SelectableHelper<Message> helper;

	public MessagesAdapter(User user1, User user2, MessageItemListener listener) {
		this.user1 = user1;
		this.user2 = user2;
		this.listener = listener;

		helper = new SelectableHelper<Message>() {
			@Override
			protected List<Message> getItems() {
				return Message.between(MessagesAdapter.this.user1, MessagesAdapter.this.user2);
			}
		};
		// The adapter is registered so that changes in the selected count switch the mode on or
		// off.
		helper.addSelectionListener(this);
		notifyDataSetChanged();
	}

	@Override
	public MessageRowHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.message_item, viewGroup, false);
		return new MessageRowHolder(view, this);
	}

	@Override
	public void onBindViewHolder(MessageRowHolder messageHolder, int i) {

		Message msg = helper.get(i);
		messageHolder.id = msg.getId();

		messageHolder.mDateText.setText(DateFormat.format("dd/MM/yyyy HH:mm", msg.getDate()));

		messageHolder.mMessageText.setText(msg.getText());

		// Visibility is reset first because holders are recycled and the check below may hide the
		// date.
		messageHolder.mDateText.setVisibility(View.VISIBLE);

		User u = msg.getFrom();

		// hide the date when the previous message is less than a minute older
		if (i > 0) {
			Message msg2 = helper.get(i - 1);
			// For example, a message 45 000 ms after the previous one is under 60 000, so its date
			// is hidden.
			if (msg.getDate().getTime() - msg2.getDate().getTime() < 60 * 1000) {
				messageHolder.mDateText.setVisibility(View.GONE);
			}
		}

		// user1.equals(null) is false, so a message with no sender falls into the else branch and
		// gets the round default icon.
		if (user1.equals(u)) {
			messageHolder.mImageView.setVisibility(View.INVISIBLE);
			messageHolder.mMsg.setGravity(Gravity.END);
			messageHolder.mMessageText.setBackgroundResource(R.drawable.msg_bg_green);
			messageHolder.mMessageText.setTextColor(Color.WHITE);
		} else {
			messageHolder.mMsg.setGravity(Gravity.START);
			messageHolder.mMessageText.setBackgroundResource(R.drawable.msg_bg_gray);
			messageHolder.mMessageText.setTextColor(Color.BLACK);
			messageHolder.mImageView.setVisibility(View.VISIBLE);
			if (u == null ) {
				Bitmap b = BitmapFactory.decodeResource(AppActivity.getContext().getResources(), R.drawable.ic_apk_09i);
				messageHolder.mImageView.setImageDrawable(new ImageUtils.RoundImage(b));
			} else if (u.hasImage())
				messageHolder.mImageView.setImageDrawable(new ImageUtils.RoundImage(u.getImage()));
			else {
				messageHolder.mImageView.setImageResource(R.drawable.ic_monkey_circle_green);
			}
		}

		// INVISIBLE keeps the checkbox's space, so rows keep their layout when the mode changes.
		messageHolder.mMarkBox.setVisibility(mode ? View.VISIBLE : View.INVISIBLE);
		messageHolder.mMarkBox.setChecked(helper.isSelected(i));
	}

	/**
	 * Reloads the messages and leaves selection mode.
	 */
	public void reload() {
		helper.reload();
		mode = false;
		notifyDataSetChanged();
	}

	public void update() {
		helper.update();
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return helper.size();
	}

	@Override
	public void onItemClick(long id) {
		// In selection mode a tap toggles the message. onChecked ignores the true passed here.
		if (mode)
			onChecked(id, true);
		else if (listener != null)
			listener.onItemClick(id);
	}

	@Override
	public void onItemLongClick(long id) {
		if (listener != null)
			listener.onItemLongClick(id);
		// Only the first long press enters the mode and toggles; later long presses only reach the
		// listener.
		if (!mode) {
			mode = true;
			onChecked(id, true);
		}
	}

	@Override
	public void onChecked(long id, boolean value) {
		Message x = Message.load(Message.class, id);
		helper.setSelected(x, !helper.isSelected(x));
		if (listener != null)
			listener.onChecked(id, helper.isSelected(x));
	}


	@Override
	public void onSelected(int position, boolean selected) {

	}

	@Override
	public void onItemsChanged(int itemsSelected) {
		// This keeps the flag equal to "something selected", so unchecking the last message exits
		// selection mode.
		mode = itemsSelected > 0;
		notifyDataSetChanged();
	}

	@Override
	public void onClearSelection() {
		notifyDataSetChanged();
	}

	public List<Message> getSelectedItems() {
		return helper.getSelectedItems();
	}

	public int getSelectedItemsCount() {
		return helper.getSelectedItemsCount();
	}

	public void clearSelection() {
		// The mode is reset before the helper clears, so any rebind caused by its callbacks
		// already sees the mode off.
		mode =false;
		helper.clearSelection();
	}

	public void addListener(SelectableHelper.SelectionListener listener) {
		helper.addSelectionListener(listener);
	}


	public void removeListener(SelectableHelper.SelectionListener listener) {
		helper.removeSelectionListener(listener);
	}
}
