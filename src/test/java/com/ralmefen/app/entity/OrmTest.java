package com.ralmefen.app.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.activeandroid.ActiveAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** The entities on the ActiveAndroid stand-in (stubs/activeandroid), on the database AppActivity opens. */
@RunWith(RobolectricTestRunner.class)
public class OrmTest {

    private static User user(String name, long signIn) {
        User usr = new User();
        usr.setUsername(name);
        usr.setSignIn(true);
        usr.setLastSignIn(new Date(signIn));
        usr.save();
        return usr;
    }

    private static void message(User from, User to, long id) {
        Message msg = new Message();
        msg.setFrom(from);
        msg.setTo(to);
        msg._id = id;
        msg.save();
    }

    @Test
    public void userIsReadBackWithItsRelationThroughItsQueries() {
        State state = new State();
        state.setName("Matanzas");
        state.save();
        User ana = user("ana", 1000);
        ana.setState(state);
        ana.setEyesColor(User.EyesColor.GREEN);
        user("bea", 2000).open();
        ana.open(); // closes bea's session although bea signed in later
        ActiveAndroid.clearCache();

        User read = User.getAccountByName("ANA");
        assertEquals("Matanzas", read.getState().getName());
        assertEquals(User.EyesColor.GREEN, read.getEyesColor());
        assertEquals(1000, read.getLastSignIn().getTime());
        assertSame(read, User.getLastSession());
    }

    @Test
    public void lastMessageIdFollowsTheUsersMessagesAndTheirCascade() {
        User ana = user("ana", 0), bea = user("bea", 0), eva = user("eva", 0);
        message(ana, bea, 5);
        message(bea, ana, 9);
        message(eva, bea, 20);

        assertEquals(9, Message.getLastMessageId(ana));
        bea.delete(); // tb_msg's fk_from and fk_user cascade
        assertEquals(0, Message.getLastMessageId(ana));
        assertEquals(0, Message.getLastMessageId(eva));
    }

    @Test
    public void rolledBackTransactionStoresNothing() throws InterruptedException {
        Thread volley = new Thread(() -> {
            ActiveAndroid.beginTransaction();
            try {
                user("ana", 0);
            } finally {
                ActiveAndroid.endTransaction();
            }
        });
        volley.start();
        volley.join();

        assertNull(User.getAccountByName("ana"));
    }
}
