/*
 * Stands in for the app's backend (which can't be had): the state it keeps while it runs, with the
 * catalogues, documents and races seeded from seed.json beside this class.
 */
package com.ralmefen.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Accounts, offers, deals, contact links, messages and evaluations, in memory. Every record the
 * store creates takes its pk from one ascending sequence, so pks only grow, as the app's "last pk"
 * cursors need. Callers hold the store's lock (Functions synchronizes on it).
 */
public class Store {

    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** Catalogue key of the responses, in the order the app parses them. */
    static final String[] CATALOGUES = {"countries", "provinces", "states", "levels", "memberships", "lvl_pro",
            "especialities", "titles", "idioms_lvl", "idioms", "tlaboral", "jobs", "pay_ways", "competitions"};

    static class Account {
        long pk;
        String username, pwd, token, imei, phone, dateJoined, balanceExpires;
        double balance;
        long membership;
        int verified;
        /** The profile and curriculum the user syncs, under the app's keys. */
        JsonObject profile = new JsonObject();
    }

    static class Offer {
        long pk, owner;
        Long employee;
        /** The fields the app sends for an offer, under its keys. */
        JsonObject fields;
        String date, release, expire;
        Set<Long> aspirants = new LinkedHashSet<>();
    }

    /** Business: 0 waiting (invited), 1 accepted (hired), 2 finished. */
    static class Deal {
        long pk, offer, user;
        int state;
        String date, start, end;
    }

    static class Link {
        long pk, owner, user;
        int lock;
    }

    static class Msg {
        long pk;
        Long from, to;
        String text, date;
    }

    static class Eval {
        long from, user, offer;
        double stars;
    }

    final Map<String, List<JsonObject>> catalogues = new LinkedHashMap<>();
    final Map<String, JsonObject> documents = new LinkedHashMap<>();
    final double welcomeBalance;

    final Map<Long, Account> accounts = new LinkedHashMap<>();
    final Map<Long, Offer> offers = new LinkedHashMap<>();
    final List<Deal> deals = new ArrayList<>();
    final List<Link> links = new ArrayList<>();
    final List<Msg> messages = new ArrayList<>();
    final List<Eval> evals = new ArrayList<>();

    private long seq;

    public Store() {
        JsonObject seed;
        try (Reader in = new InputStreamReader(Store.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(in).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("seed.json unreadable", e);
        }
        for (String key : CATALOGUES) {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement e : seed.getAsJsonArray(key)) {
                rows.add(e.getAsJsonObject());
            }
            catalogues.put(key, rows);
        }
        for (String key : new String[]{"about", "terms", "faq"}) {
            documents.put(key, seed.getAsJsonObject(key));
        }
        welcomeBalance = seed.get("welcome_balance").getAsDouble();
    }

    long next() {
        return ++seq;
    }

    static String now() {
        return LocalDateTime.now().format(DATE_TIME);
    }

    static String nowPlusMonths(String from, long months) {
        return LocalDateTime.parse(from, DATE_TIME).plusMonths(months).format(DATE_TIME);
    }

    Account byName(String username) {
        for (Account a : accounts.values()) {
            if (a.username.equalsIgnoreCase(username)) {
                return a;
            }
        }
        return null;
    }

    Account byToken(String token) {
        for (Account a : accounts.values()) {
            if (token != null && token.equals(a.token)) {
                return a;
            }
        }
        return null;
    }

    /** The account other than me whose profile key holds this contact value. */
    Account byContact(String key, String value, Account me) {
        for (Account a : accounts.values()) {
            if (a != me && value.equalsIgnoreCase(Functions.str(a.profile, key))) {
                return a;
            }
        }
        return null;
    }

    String name(String catalogue, long pk) {
        for (JsonObject row : catalogues.get(catalogue)) {
            if (row.get("pk").getAsLong() == pk) {
                return row.get("name").getAsString();
            }
        }
        return "";
    }

    static String fullName(Account a) {
        String name = (Functions.str(a.profile, "first_name") == null ? "" : Functions.str(a.profile, "first_name")) + " "
                + (Functions.str(a.profile, "last_name") == null ? "" : Functions.str(a.profile, "last_name"));
        return name.isBlank() ? a.username : name.trim();
    }

    static Integer age(Account a) {
        String birth = Functions.str(a.profile, "nacimiento");
        if (birth == null || birth.length() < 10) {
            return null;
        }
        return Period.between(LocalDate.parse(birth.substring(0, 10)), LocalDate.now()).getYears();
    }

    /** Ten points for each friend who joined with one of the user's codes, two for each evaluation received. */
    int booms(Account a) {
        int booms = 0;
        for (JsonElement e : Functions.arr(a.profile, "invitations")) {
            if (Functions.num(e.getAsJsonObject(), "state") == 1) {
                booms += 10;
            }
        }
        for (Eval ev : evals) {
            if (ev.user == a.pk) {
                booms += 2;
            }
        }
        return booms;
    }

    /** Applications received on the user's offers. */
    int likes(Account a) {
        int likes = 0;
        for (Offer o : offers.values()) {
            if (o.owner == a.pk) {
                likes += o.aspirants.size();
            }
        }
        return likes;
    }

    double stars(Account a) {
        double sum = 0;
        int n = 0;
        for (Eval ev : evals) {
            if (ev.user == a.pk) {
                sum += ev.stars;
                n++;
            }
        }
        return n == 0 ? 0 : Math.round(10 * sum / n) / 10.0;
    }

    int evaluations(Account a) {
        return (int) evals.stream().filter(ev -> ev.user == a.pk).count();
    }

    int evaluators(Account a) {
        return (int) evals.stream().filter(ev -> ev.user == a.pk).map(ev -> ev.from).distinct().count();
    }

    /** The highest level whose points threshold the user has reached. */
    JsonObject level(Account a) {
        int booms = booms(a);
        JsonObject best = null;
        for (JsonObject lv : catalogues.get("levels")) {
            if (lv.get("booms").getAsInt() <= booms
                    && (best == null || lv.get("level").getAsInt() > best.get("level").getAsInt())) {
                best = lv;
            }
        }
        return best;
    }

    Deal deal(long offer, long user) {
        for (Deal d : deals) {
            if (d.offer == offer && d.user == user) {
                return d;
            }
        }
        return null;
    }

    Link link(long owner, long user) {
        for (Link l : links) {
            if (l.owner == owner && l.user == user) {
                return l;
            }
        }
        return null;
    }

    /** A notice from the system (no sender) to a user. */
    void notice(long to, String text) {
        Msg m = new Msg();
        m.pk = next();
        m.to = to;
        m.text = text;
        m.date = now();
        messages.add(m);
    }

    /** Race invitations carry a code, sent by SMS to the friend, that the friend registers with. */
    JsonObject invitation(String code) {
        for (Account a : accounts.values()) {
            for (JsonElement e : Functions.arr(a.profile, "invitations")) {
                if (code.equalsIgnoreCase(Functions.str(e.getAsJsonObject(), "code"))) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    static JsonArray array(List<JsonObject> rows) {
        JsonArray array = new JsonArray();
        rows.forEach(array::add);
        return array;
    }
}
