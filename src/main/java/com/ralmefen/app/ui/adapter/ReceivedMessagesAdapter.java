/*
 * Shows one row per conversation, built from the user's last messages, and supports selecting
 * several rows at once. Rows come from a SelectableHelper whose items are loaded by
 * Message.getLastMessages. The adapter listens to that helper, and mode tracks whether selection
 * is active. A long press starts selection and later taps toggle rows; each change goes to the
 * outer listener and to any SelectionListener added through addListener.
 */
package com.ralmefen.app.ui.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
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

public class ReceivedMessagesAdapter extends RecyclerView.Adapter<MessageRowHolder>
        implements MessageItemListener, SelectableHelper.SelectionListener {

    private User usr;
    private MessageItemListener listener;
    /**
     * True while selection is active; the mark boxes show only then.
     */
    private boolean mode = false;

    private final SelectableHelper<Message> helper;

    public ReceivedMessagesAdapter(User user, MessageItemListener listener) {
        this.usr = user;
        this.listener = listener;

        // The helper's items are read through this override from the last messages of the stored
        // user.
        helper = new SelectableHelper<Message>() {
            @Override
            protected List<Message> getItems() {
                return Message.getLastMessages(ReceivedMessagesAdapter.this.usr);
            }
        };
        // The adapter listens to its own helper so mode and the rows follow selection changes.
        helper.addSelectionListener(this);

        notifyDataSetChanged();
    }

    @Override
    public MessageRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.received_item, parent, false);
        return new MessageRowHolder(v, this);
    }

    @Override
    public void onBindViewHolder(MessageRowHolder holder, int position) {
        Message msg = helper.get(position);

        holder.id = msg.getId();
        holder.mDateText.setText(DateFormat.format("dd/MM/yyyy HH:mm", msg.getDate()));
        // Messages sent by the user are prefixed with "Yo:" and a tab.
        if (usr.equals(msg.getFrom())) {
            holder.mMessageText.setText("Yo:\t" + msg.getText());
        } else {
            holder.mMessageText.setText(msg.getText());
        }

        // u2 is the other party; it stays null when the sender or receiver is missing, which the
        // else branch shows with a bundled drawable and a fixed name.
        User u2 = null;
        if (msg.getFrom() != null && msg.getTo() != null) {
            if (!usr.equals(msg.getFrom())) {
                u2 = msg.getFrom();
            } else {
                u2 = msg.getTo();
            }
            holder.mNameText.setText(u2.getFirstName());
            if (u2.hasImage()) {
                holder.mImageView.setImageDrawable(new ImageUtils.RoundImage(u2.getImage()));
            } else {
                holder.mImageView.setImageResource(R.drawable.ic_monkey_circle_green);
            }
        } else {
            Bitmap bitmap = BitmapFactory.decodeResource(AppActivity.getContext().getResources(),
                    R.drawable.ic_apk_09i);
            holder.mImageView.setImageDrawable(new ImageUtils.RoundImage(bitmap));
            holder.mNameText.setText("Cuba Empleo");
        }

        // The bubble shows the count from Message.receivedFrom for this user and u2, which may be
        // null here, and is hidden at zero.
        int n = Message.receivedFrom(usr, u2);
        holder.mBubble.setText(String.valueOf(n));
        holder.mBubble.setVisibility(n > 0 ? View.VISIBLE : View.GONE);

        // Messages already shown use black text, the others gray.
        holder.mNameText.setTextColor(msg.isShown() ? Color.BLACK : Color.GRAY);
        holder.mDateText.setTextColor(msg.isShown() ? Color.BLACK : Color.GRAY);
        holder.mMessageText.setTextColor(msg.isShown() ? Color.BLACK : Color.GRAY);

        holder.mMarkBox.setVisibility(!mode ? View.GONE : View.VISIBLE);
        // The checked state is looked up by position, so it has to follow the helper's item order.
        holder.mMarkBox.setChecked(helper.isSelected(position));
    }

    public void reload() {
        // Reload ends selection mode, while update leaves mode as it is.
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
        // In selection mode a tap toggles the row instead of opening it.
        if (mode) {
            onChecked(id, true);
        } else if (listener != null) {
            listener.onItemClick(id);
        }
    }

    @Override
    public void onItemLongClick(long id) {
        // The outer listener hears every long press; only the first one, outside selection, turns
        // mode on and toggles that row.
        if (listener != null) {
            listener.onItemLongClick(id);
        }
        if (!mode) {
            mode = true;
            onChecked(id, true);
        }
    }

    @Override
    public void onChecked(long id, boolean value) {
        // Toggles instead of applying value: the message is loaded by id, its selection is
        // flipped, and the listener gets the new state.
        Message message = Message.load(Message.class, id);
        helper.setSelected(message, !helper.isSelected(message));
        if (listener != null) {
            listener.onChecked(id, helper.isSelected(message));
        }
    }

    @Override
    public void onSelected(int position, boolean selected) {
    }

    @Override
    public void onItemsChanged(int itemsCount) {
        // Selection mode is on whenever the reported count is above zero.
        mode = itemsCount > 0;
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
        // Leaves selection mode together with clearing the helper.
        mode = false;
        helper.clearSelection();
    }

    /**
     * Lets other components follow selection changes alongside this adapter.
     */
    public void addListener(SelectableHelper.SelectionListener listener) {
        helper.addSelectionListener(listener);
    }

    public void removeListener(SelectableHelper.SelectionListener listener) {
        helper.removeSelectionListener(listener);
    }

}
