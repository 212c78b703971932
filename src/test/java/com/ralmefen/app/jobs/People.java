package com.ralmefen.app.jobs;

import static com.ralmefen.app.JobTestBase.PASSWORD;
import static com.ralmefen.app.JobTestBase.waitFor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.entity.Oficio;
import com.ralmefen.app.entity.Pay;
import com.ralmefen.app.entity.Schedule;
import com.ralmefen.app.entity.Time;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.Service;
import com.ralmefen.app.service.request.AbstractRequestWithId;
import com.ralmefen.app.service.request.RequestList;
import com.ralmefen.app.service.request.SyncRequest;
import com.ralmefen.app.ui.activity.MainActivity;
import com.ralmefen.app.utils.Security;
import com.ralmefen.backend.Codec;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Other users for the searches, made once on the stand-in: each signs up through the screens, then
 * its name, main trade and offers go up by the app's own sync request. All share the family name
 * {@link #tag}, so a search for it finds them and nobody else.
 */
final class People {

    /** Family name of the boss (trade Cocinero; offers Cocinero 300 and Carpintero 200) and the worker (Carpintero). */
    static String tag;
    static String boss, worker;

    private People() {
    }

    static synchronized void ensure() {
        if (tag != null)
            return;
        String t = "Fam" + Long.toString(System.nanoTime() % 100000000L, 26).replaceAll("[0-9]", "x");
        boss = account("Jefa", t, "Cocinero", true);
        worker = account("Obrero", t, "Carpintero", false);
        tag = t;
    }

    /** Signs up a user with that name and main trade (and the boss's offers), then signs out; returns the user name. */
    static String account(String first, String last, String trade, boolean offers) {
        String name = first.toLowerCase() + System.nanoTime() % 1000000;
        MainActivity main = Flows.signUp(name, PASSWORD);
        User u = main.getCurrentUser();
        u.setFirstName(first);
        u.setLastName(last);
        Schedule s = new Schedule();
        s.setWork(Oficio.getWorkByName(trade));
        s.setExperience(3);
        u.addSchedule(s);
        if (offers) {
            u.addOffer(offer("Carpintero", 200));
            u.addOffer(offer("Cocinero", 300));
        }
        send(new SyncRequest(u, null));
        Flows.signOut(main);
        return name;
    }

    static Offer offer(String trade, int amount) {
        Offer o = new Offer();
        o.setWork(Oficio.getWorkByName(trade));
        o.setTime(Time.getAll().get(0));
        o.setPayway(Pay.getAll().get(0));
        o.setAmount(amount);
        o.setExpireMonth(1);
        o.setPosts(1);
        o.setDescription("Se busca " + trade);
        return o;
    }

    /** Sends one request in a batch, as the app does, and waits for its answer. */
    static void send(AbstractRequestWithId<?> request) {
        boolean[] done = {false};
        RequestList list = new RequestList(r -> done[0] = r.getError() == 0, e -> {
            throw new AssertionError(e);
        }, null);
        list.addRequest(request);
        Service.getNetworkService().addRequest(list);
        waitFor(() -> done[0]);
    }

    /**
     * Another phone: a fresh account registered with the stand-in, which then sends batch items
     * in the app's wire format while the app under test stays signed in.
     */
    static final class Phone {
        final String token;

        Phone() {
            this("register", "phone" + System.nanoTime() % 1000000);
        }

        /** Signs in (func "login") or registers (func "register") that user. */
        Phone(String func, String user) {
            this(func, user, "{}");
        }

        /** The same, with that data object (a register's invitation code). */
        Phone(String func, String user, String dataObj) {
            JsonObject r = post(func, "{\"func\":\"" + func + "\",\"user_from\":{\"user\":\"" + user
                    + "\",\"pwd\":\"" + Security.a2md5(PASSWORD) + "\"},\"data_obj\":" + dataObj + "}");
            token = r.getAsJsonObject("data_obj").getAsJsonObject("user").get("token").getAsString();
        }

        /** One batch item; returns its answer. */
        JsonObject send(String func, String dataObj, String dataArray) {
            JsonObject r = post("sync_up", "{\"func\":\"sync_up\",\"user_from\":{\"token\":\"" + token
                    + "\"},\"data_array\":[{\"id\":0,\"func\":\"" + func + "\",\"data_obj\":" + dataObj
                    + ",\"data_array\":" + dataArray + "}]}");
            JsonArray items = r.getAsJsonArray("data_array");
            return items.get(0).getAsJsonObject();
        }

        private static JsonObject post(String path, String json) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(Service.getURL() + path + "/").openConnection();
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(Codec.encode(json).getBytes(StandardCharsets.US_ASCII));
                }
                String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
                return JsonParser.parseString(Codec.decode(body)).getAsJsonObject();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
