/*
 * Stores chat messages in tb_msg, each with a sender, a recipient and a shown flag, and provides
 * static queries over one user's conversations. A conversation is matched in both directions. A
 * null partner stands for messages whose other side is null. between, hideAll and removeMessages
 * repeat the same pair condition, so a change to one should be made in all three. The count
 * methods read only rows still marked shown, and hideAll clears that flag for a whole
 * conversation.
 */
package com.ralmefen.app.entity;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.activeandroid.query.Set;
import com.activeandroid.query.Update;
import com.ralmefen.app.service.orm.Entity;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

@Table(name = "tb_msg")
public class Message extends Entity<Message> {
    @Expose @SerializedName("sms") @Column(name = "msg_text") private String text;
    @Expose @SerializedName("date") @Column(name = "msg_date") private Date date;
    /**
     * Sender of the message, serialized as "from"; a null sender is treated as its own
     * conversation partner by the pair queries below.
     */
    @Expose @SerializedName("from") @Column(name = "fk_from",  onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE) private User from;
    @Column(name = "fk_user", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE) private User usr;
    /**
     * Starts true, so a new message is counted by count and receivedFrom until hideAll clears it.
     */
    @Column(name = "shown") private boolean shown = true;


    /**
     * Copies only text, date and sender; the local recipient and shown flag stay as they were.
     */
    @Override protected void merge(Message newEntity) {
        text = newEntity.text;
        date = newEntity.date;
        from = newEntity.from;
    }

    public void setFrom(User from) { this.from = from; }
    public User getFrom() { return from; }
    public User getTo() { return usr; }
    public void setTo(User to) { this.usr = to; }
    public void setText(String text) { this.text = text; }
    public String getText() { return text; }
    public void setDate(Date date) { this.date = date; }
    public Date getDate() { return date; }


    /**
     * Returns both directions of the conversation, oldest first: for user 5 and partner 9 it
     * matches rows 5→9 and 9→5, and with a null partner it matches rows where the other side is
     * null.
     */
    public static List<Message> between(User user, User to) {
        From from = new Select().from(Message.class);
        if (to == null) from.where("(fk_from IS NULL AND fk_user = ?)", user.getId()).or("(fk_from = ? AND fk_user IS NULL)", user.getId());
        else
            from.where("(fk_from = ? AND fk_user = ?)", user.getId(), to.getId()).or("(fk_from = ? AND fk_user = ?)", to.getId(), user.getId());
        from.orderBy("msg_date");
        return from.execute();
    }

    public boolean isShown() { return shown; }
    public void setShown(boolean shown) { this.shown = shown; }

    /**
     * Counts shown rows addressed to the user from any sender, including a null one.
     */
    public static int count(User user) {
        return new Select().from(Message.class).where("shown AND fk_user = ?", user.getId()).count();
    }

    /**
     * Counts shown rows to the user except those from the given sender; with senders 9 (2 rows), 7
     * (3) and null (1), count(5, 9) is 4 and count(5, null) is 5.
     */
    public static int count(User user, User from) {
        From q = new Select().from(Message.class);
        if (from == null) q.where("shown AND (fk_user = ?) AND (fk_from NOT NULL)", user.getId());
        else q.where("shown AND (fk_user = ?) AND (fk_from <> ? OR fk_from IS NULL)", user.getId(), from.getId());
        return q.count();
    }

    /**
     * Complements the two-argument count, so count(u, f) + receivedFrom(u, f) equals count(u).
     */
    public static int receivedFrom(User user, User from) {
        From q = new Select().from(Message.class);
        if (from == null) q.where("shown AND (fk_user = ?) AND (fk_from IS NULL)", user.getId());
        else q.where("shown AND (fk_user = ?) AND (fk_from = ?)", user.getId(), from.getId());
        return q.count();
    }

    /**
     * Clears shown on both directions of the conversation, touching only rows that are still
     * shown.
     */
    public static void hideAll(User user, User to) {
        Set hideAll = new Update(Message.class).set("shown = ?", false);
        if (to == null) hideAll.where("shown AND ((fk_from IS NULL AND fk_user = ?) OR (fk_from = ? AND fk_user IS NULL))", user.getId(), user.getId());
        else hideAll.where("shown AND ((fk_from = ? AND fk_user = ?) OR (fk_from = ? AND fk_user = ?))", user.getId(), to.getId(), to.getId(), user.getId());
        hideAll.execute();
    }

    /**
     * Returns only messages received by the user, filtered on the _enable column, newest first.
     */
    public static List<Message> getAll(User user) {
        return new Select().from(Message.class).where("_enable").and("fk_user = ?", user.getId()).orderBy("msg_date DESC").execute();
    }

    // Latest message per conversation partner, newest conversations first
    public static List<Message> getLastMessages(User user) {
        // The CASE picks the partner: for user 5, a row 9→5 yields 9 and a row 5→7 yields 7.
        // Grouping by column 1 and ordering by column 2 uses that partner and MAX(msg_date);
        // SQLite fills the bare * columns from the row holding the max.
        return new Select("CASE WHEN fk_user = " + user.getId() + " THEN fk_from ELSE fk_user end AS u", "MAX(msg_date)", "*").from(Message.class)
                .where("fk_user = ?", user.getId()).or("fk_from = ?", user.getId()).groupBy("1").orderBy("2 DESC").execute();
    }

    /**
     * Highest _id in either direction, or 0 when the user is null, no row exists or the id is
     * null.
     */
    public static long getLastMessageId(User user) {
        if (user != null) {
            Message msg = new Select().from(Message.class).where("fk_user = ?", user.getId()).or("fk_from = ?", user.getId()).orderBy("_id DESC").executeSingle();
            return msg == null || msg._id == null ? 0 : msg._id;
        } else return 0;
    }

    /**
     * Deletes the same row set that between returns, hidden rows included, because no shown
     * condition is applied.
     */
    public static void removeMessages(User user, User to) {
        From remove = new Delete().from(Message.class);
        if (to == null) remove.where("(fk_from IS NULL AND fk_user = ?)", user.getId()).or("(fk_from = ? AND fk_user IS NULL)", user.getId());
        else
            remove.where("(fk_from = ? AND fk_user = ?)", user.getId(), to.getId()).or("(fk_from = ? AND fk_user = ?)", to.getId(), user.getId());
        remove.execute();
    }
}
