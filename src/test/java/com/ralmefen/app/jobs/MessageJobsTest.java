package com.ralmefen.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.ralmefen.app.JobTestBase;
import com.ralmefen.app.R;
import com.ralmefen.app.entity.Message;
import com.ralmefen.app.entity.MyContact;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.request.AddContactsRequest;
import com.ralmefen.app.service.request.BlacklistRequest;
import com.ralmefen.app.ui.activity.ChatActivity;
import com.ralmefen.app.ui.activity.HtmlViewerActivity;
import com.ralmefen.app.ui.activity.MainActivity;
import com.ralmefen.app.ui.activity.MessagesActivity;
import com.ralmefen.app.ui.fragment.ChatFragment;
import com.ralmefen.app.ui.fragment.MessagesFragment;
import com.ralmefen.app.ui.fragment.ProfileFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;

/** Inbox, chat, contacts, blacklist, feedback and the help pages, against the stand-in. */
public class MessageJobsTest extends JobTestBase {

    @Test
    public void inboxListsConversations() {
        MainActivity main = Flows.signUp(newName("in"), PASSWORD);
        User usr = main.getCurrentUser();
        new Friend("Berta").say(usr, "Hola, soy Berta");
        Friend carla = new Friend("Carla");
        carla.say(usr, "Hola, soy Carla");

        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_messages));
        MessagesActivity inbox = Flows.next(main, MessagesActivity.class);
        ProfileJobsTest.covered(main);
        Fragment messages = inbox.getSupportFragmentManager().findFragmentByTag(MessagesFragment.class.getSimpleName());
        ((MessagesFragment) messages).runTask();
        waitFor(() -> screenText(messages.getView()).contains("Carla"));
        String shown = screenText(messages.getView());
        assertTrue(shown, shown.contains("Hola, soy Berta") && !shown.contains("No hay mensajes"));

        // The long press selects Berta's row so the remove action applies to it; once idle, only
        // Carla's conversation remains in the last-messages query.
        row(messages, "Berta").performLongClick();
        messages.getView().findViewById(R.id.action_remove).performClick();
        Flows.idle();
        assertFalse(screenText(messages.getView()).contains("Berta"));
        assertEquals(1, Message.getLastMessages(usr).size());

        row(messages, "Carla").performClick();
        // A tap on a row starts a chat whose intent carries both user ids as "u1" and "u2", and
        // msg_act_in_stack set to true.
        Intent chat = shadowOf(inbox).getNextStartedActivity();
        assertEquals(usr.getId().longValue(), chat.getLongExtra("u1", 0));
        assertEquals(carla.local().getId().longValue(), chat.getLongExtra("u2", 0));
        assertTrue(chat.getBooleanExtra("msg_act_in_stack", false));
    }

    @Test
    public void chatBetweenTwoUsers() {
        MainActivity main = Flows.signUp(newName("ch"), PASSWORD);
        User usr = main.getCurrentUser();
        Friend berta = new Friend("Berta");
        berta.say(usr, "Hola");
        // runTask fetches the pending message so it is stored locally, which makes the count 1.
        main.runTask();
        waitFor(() -> Message.count(usr) == 1);

        ProfileJobsTest.covered(main);
        ChatFragment chat = chat(usr, berta.local());
        View v = chat.getView();
        TextView text = v.findViewById(R.id.text);
        // Submitting an empty field only shows the "Entre texto" toast.
        v.findViewById(R.id.action_submit).performClick();
        assertEquals("Entre texto", ShadowToast.getTextOfLatestToast());
        // 200 characters are typed but the field keeps 135, and the counter then reports none
        // left.
        text.setText(new String(new char[200]).replace('\0', 'a'));
        assertEquals(135, text.length());
        assertEquals("Mensaje (quedan 0 caracteres)", ((TextView) v.findViewById(R.id.chars)).getText().toString());

        text.setText("Hola Berta, cuando empiezo?");
        v.findViewById(R.id.action_submit).performClick();
        waitFor(() -> text.length() == 0);
        assertTrue(berta.inbox().contains("Hola Berta, cuando empiezo?"));
        assertTrue(screenText(v).contains("Hola Berta, cuando empiezo?"));

        berta.say(usr, "El lunes");
        chat.runTask();
        waitFor(() -> screenText(v).contains("El lunes"));
        assertFalse(screenText(v).contains("No hay mensajes"));
        // Leaving the chat brings the count from 1 back to 0.
        chat.getActivity().onBackPressed();
        assertEquals(0, Message.count(usr));

        // Berta blocks the user through a raw add_blacklist call carrying the user's _id. A later
        // send fails with an "Error" toast and leaves the typed text in the field.
        berta.phone.send("add_blacklist", "{}", "[" + usr._id + "]");
        text.setText("Hola?");
        v.findViewById(R.id.action_submit).performClick();
        waitFor(() -> "Error".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Hola?", text.getText().toString());
    }

    @Test
    public void contactsAndBlocking() {
        MainActivity main = Flows.signUp(newName("co"), PASSWORD);
        User usr = main.getCurrentUser();
        Friend berta = contact(main, "Berta");
        View contacts = contacts(main);
        waitFor(() -> screenText(contacts).contains("Berta"));
        // The messenger button opens a chat with Berta as "u2".
        contacts.findViewById(R.id.messenger).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(berta.local().getId().longValue(), chat.getLongExtra("u2", 0));

        // moveTo followed by submit moves Berta to the blacklist. The first try is offline and
        // only gets the not_connected toast; the second runs after WiFi is restored.
        contacts.findViewById(R.id.moveTo).performClick();
        ProfileJobsTest.offline();
        contacts.findViewById(R.id.action_submit).performClick();
        assertEquals(main.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
        setNetwork(ConnectivityManager.TYPE_WIFI);
        contacts.findViewById(R.id.action_submit).performClick();
        waitFor(() -> MyContact.findRel(usr, berta.local()).isLock());
        waitFor(() -> !screenText(contacts).contains("Berta"));
        // Once Berta is locked, her notify_to call returns error code 110 instead of the 0 that
        // blacklistAndUnblocking gets after unblocking.
        assertEquals(110, berta.say(usr, "Sigues ahi?"));
    }

    @Test
    public void blacklistAndUnblocking() {
        MainActivity main = Flows.signUp(newName("bl"), PASSWORD);
        User usr = main.getCurrentUser();
        Friend berta = contact(main, "Berta");
        // The block is sent straight through People.send rather than through the UI, so the
        // blacklist tab starts with Berta on it.
        BlacklistRequest block = new BlacklistRequest(null);
        block.setBlacklist(Collections.singletonList(MyContact.findRel(usr, berta.local())));
        People.send(block);
        View contacts = contacts(main);
        contacts.findViewById(R.id.blacklist_tab).performClick();
        waitFor(() -> screenText(contacts).contains("Berta"));

        // The same moveTo and submit on the blacklist tab unblock her. The lock flag clears, her
        // next message is accepted, and she shows up again on the contacts tab.
        contacts.findViewById(R.id.moveTo).performClick();
        contacts.findViewById(R.id.action_submit).performClick();
        waitFor(() -> !MyContact.findRel(usr, berta.local()).isLock());
        waitFor(() -> !screenText(contacts).contains("Berta"));
        assertEquals(0, berta.say(usr, "Ya puedo escribirte"));
        contacts.findViewById(R.id.contacts_tab).performClick();
        waitFor(() -> screenText(contacts).contains("Berta"));
    }

    @Test
    public void feedbackToTheDevelopers() {
        MainActivity main = Flows.signUp(newName("fe"), PASSWORD);
        main.onNavigationItemSelected(new RoboMenuItem(R.id.guide));
        main.currentFragment.getView().findViewById(R.id.goto_feedback).performClick();
        // The guide's feedback link opens a chat titled with the system string.
        ChatActivity system = Flows.next(main, ChatActivity.class);
        assertEquals(main.getString(R.string.system), system.getTitle().toString());
        View v = system.getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getSimpleName()).getView();
        TextView text = v.findViewById(R.id.text);
        // 1200 characters are typed and the feedback field keeps 1000.
        text.setText(new String(new char[1200]).replace('\0', 'x'));
        assertEquals(1000, text.length());
        String note = "La app va bien, gracias.";
        text.setText(note);
        v.findViewById(R.id.action_submit).performClick();
        waitFor(() -> text.length() == 0);
        assertTrue(screenText(v).contains(note));
        // mail() joins subject and body with a newline, so (?s) lets the pattern match across it.
        // The polling covers the time before the mailbox exists, when mail() returns "".
        for (String developer : new String[]{"dev1@mail.example", "dev2@mail.example"})
            waitFor(() -> mail(developer).matches("(?s)App feedback\n.*" + note + ".*"));
    }

    @Test
    public void guideAndHelpPages() {
        MainActivity main = Flows.signUp(newName("gu"), PASSWORD);
        main.onNavigationItemSelected(new RoboMenuItem(R.id.guide));
        View guide = main.currentFragment.getView();
        // The three arrays are read by the same index: the link to tap, the page title it must
        // open, and a text the loaded HTML must contain.
        int[] links = {R.id.goto_terms_and_conditions, R.id.goto_faq, R.id.goto_aboutus};
        int[] titles = {R.string.title_terms_and_conditions_section, R.string.title_faqs_section,
                R.string.title_about_us_section};
        String[] texts = {"Uso personal", "Preguntas frecuentes", "Bolsa de empleo"};
        for (int i = 0; i < links.length; i++) {
            guide.findViewById(links[i]).performClick();
            HtmlViewerActivity page = Flows.next(main, HtmlViewerActivity.class);
            assertEquals(main.getString(titles[i]), page.getTitle().toString());
            ViewGroup box = page.findViewById(R.id.container);
            // The WebView is taken as the last child of the container.
            WebView web = (WebView) box.getChildAt(box.getChildCount() - 1);
            assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(texts[i]));
        }
        // goto_messages starts a new activity, while goto_profile swaps the fragment inside
        // MainActivity.
        guide.findViewById(R.id.goto_messages).performClick();
        Flows.next(main, MessagesActivity.class);
        guide.findViewById(R.id.goto_profile).performClick();
        assertTrue(main.currentFragment instanceof ProfileFragment);
    }

    // ---- helpers ----

    /** The row of a list that shows the text. */
    static View row(Fragment list, String text) {
        RecyclerView rows = list.getView().findViewById(R.id.items);
        // Only the rows the RecyclerView has laid out are scanned, and the first one whose text
        // contains the match is returned.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (screenText(rows.getChildAt(i)).contains(text))
                return rows.getChildAt(i);
        throw new AssertionError("no row with " + text);
    }

    static ChatFragment chat(User u1, User u2) {
        // The chat screen is built straight from an intent with both user ids, bypassing
        // navigation; setup() runs it through to resumed, and the fragment is found by its simple
        // class name tag.
        Intent intent = new Intent(app(), ChatActivity.class).putExtra("u1", u1.getId()).putExtra("u2", u2.getId());
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        return (ChatFragment) chat.getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getSimpleName());
    }

    /** A friend who wrote first (so the app knows the user) and whom the app added to its contacts. */
    static Friend contact(MainActivity main, String name) {
        Friend friend = new Friend(name);
        // The greeting plus runTask make the app fetch and store the friend. Only once
        // friend.local() is non-null can the user be added to the contacts.
        friend.say(main.getCurrentUser(), "Hola");
        main.runTask();
        waitFor(() -> friend.local() != null);
        AddContactsRequest add = new AddContactsRequest(null);
        add.setUsers(Collections.singletonList(friend.local()));
        People.send(add);
        return friend;
    }

    /** Drawer "contacts": the section's view. */
    static View contacts(MainActivity main) {
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_contacts));
        // Idling lets the fragment transaction finish before currentFragment is read.
        Flows.idle();
        return main.currentFragment.getView();
    }


    /**
     * The subjects and texts in a mailbox of the stand-in's mail server (which makes a mailbox, its
     * login and password the address, at the first mail to it); "" while there is none.
     */
    static String mail(String address) {
        StringBuilder out = new StringBuilder();
        try {
            // The mailbox login and password are both the address. Any exception returns "": no
            // mailbox yet, a refused connection, or content that is not a Multipart. Only the
            // first body part of each message is appended after its subject.
            Store store = Session.getInstance(new Properties()).getStore("imap");
            store.connect("127.0.0.1", backend.imapPort(), address, address);
            Folder inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_ONLY);
            for (javax.mail.Message m : inbox.getMessages())
                out.append(m.getSubject()).append('\n').append(((Multipart) m.getContent()).getBodyPart(0).getContent());
            store.close();
        } catch (Exception e) {
            return "";
        }
        return out.toString();
    }

    /** Another user on another phone, talking to the stand-in in the app's wire format. */
    static final class Friend {
        final People.Phone phone = new People.Phone();
        final long pk;

        Friend(String name) {
            // user_stats reports the new account's pk under data_obj.pk_user, and the following
            // user call sets its first name.
            pk = phone.send("user_stats", "{}", "[]").getAsJsonObject("data_obj").get("pk_user").getAsLong();
            phone.send("user", "{\"pk\":" + pk + ",\"first_name\":\"" + name + "\"}", "[]");
        }

        /** Sends a message; returns the stand-in's error code. */
        int say(User to, String text) {
            // The payload is built by string concatenation, and the integer "error" field of the
            // reply is returned.
            return phone.send("notify_to", "{\"pk_user\":" + to._id + ",\"message\":\"" + text + "\"}", "[]")
                    .get("error").getAsInt();
        }

        User local() {
            // This looks up the friend's pk as _id in the local database, so it returns null until
            // the app has stored that user.
            return new Select().from(User.class).where("_id = ?", pk).executeSingle();
        }

        /** The texts the stand-in holds for this phone. */
        String inbox() {
            // last_pk 0 asks for every notification. The result is the raw JSON text of
            // data_array, so callers match against that text.
            return phone.send("get_notifications", "{\"last_pk\":0}", "[]").get("data_array").toString();
        }
    }
}
