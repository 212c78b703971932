/*
 * Stands in for the app's backend (which can't be had): one method per function the app calls,
 * each computing its answer from the Store and the request. The protocol (keys, nesting, dates,
 * error codes) is read from the app's requests and response deserializers.
 */
package com.ralmefen.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.ralmefen.backend.Store.Account;
import com.ralmefen.backend.Store.Deal;
import com.ralmefen.backend.Store.Eval;
import com.ralmefen.backend.Store.Link;
import com.ralmefen.backend.Store.Msg;
import com.ralmefen.backend.Store.Offer;

public class Functions {

    /** An answer with a non-zero error code (the app's ApiError). */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Where forgot_pwd sends the new password: the mail server when one runs. */
    public interface Mailer {
        void send(String to, String subject, String text);
    }

    private static final String[] PROFILE = {"first_name", "last_name", "is_woman", "avatar", "nacimiento", "fk_Pais",
            "fk_Provincia", "fk_Estado", "zone", "email", "show_mail", "fijo_privado", "show_phone", "movil_privado",
            "show_mobile", "show_profile", "estatura", "color_piel", "color_ojos", "complexion", "estado_social", "hijos",
            "about"};
    private static final String[] CURRICULUM = {"idioms", "titles", "laboral_history", "jobs"};
    private static final String[] OFFER = {"fk_job", "fk_time", "amount", "fk_pay_way", "description", "fk_Estado",
            "fk_Provincia", "filter", "expire_month", "plazas"};
    private static final String[][] LPK = {{"lpk_country", "countries"}, {"lpk_province", "provinces"},
            {"lpk_state", "states"}, {"lpk_title", "titles"}, {"lpk_especiality", "especialities"}, {"lpk_job", "jobs"},
            {"lpk_lvl_pro", "lvl_pro"}, {"lpk_idiom_lvl", "idioms_lvl"}, {"lpk_idiom", "idioms"},
            {"lpk_tlaboral", "tlaboral"}, {"lpk_pay_way", "pay_ways"}};
    /** Filter keys holding a catalogue pk: 0 means no choice. */
    private static final Set<String> REFS = Set.of("fk_Provincia", "fk_Estado", "fk_pay_way", "nivel_pro",
            "especialidad", "title", "idiom", "time", "oficio");

    private final Store store;
    private final SecureRandom random = new SecureRandom();
    volatile Mailer mailer = (to, subject, text) -> System.out.println("[mail] to " + to + ": " + text);

    public Functions(Store store) {
        this.store = store;
    }

    /** Answers one request; pathFunc is the HTTP path's function, or null on the mail channel. */
    public JsonObject handle(String pathFunc, JsonObject req) {
        synchronized (store) {
            String func = str(req, "func");
            if (func == null || (pathFunc != null && !pathFunc.equals(func))) {
                return envelope(pathFunc == null ? "" : pathFunc, 100, "Petición incorrecta");
            }
            try {
                switch (func) {
                    case "login":
                        return login(req);
                    case "register":
                        return register(req);
                    case "forgot_pwd":
                        return forgotPassword(req);
                    case "sync_up":
                        return syncUp(req);
                    default:
                        return envelope(func, 100, "Función desconocida");
                }
            } catch (Fail f) {
                return envelope(func, f.code, f.getMessage());
            }
        }
    }

    // ---- login/, register/, forgot_pwd/ ----

    private JsonObject login(JsonObject req) {
        JsonObject from = obj(req, "user_from");
        Account a = store.byName(String.valueOf(str(from, "user")));
        if (a == null) {
            throw new Fail(103, "Usuario desconocido");
        }
        if (!a.pwd.equals(str(from, "pwd"))) {
            throw new Fail(104, "Contraseña incorrecta");
        }
        a.token = token();
        a.imei = str(from, "imei");
        if (str(from, "phone") != null) {
            a.phone = str(from, "phone");
        }
        return signIn("login", a, obj(req, "data_obj"));
    }

    private JsonObject register(JsonObject req) {
        JsonObject from = obj(req, "user_from");
        JsonObject d = obj(req, "data_obj");
        String user = str(from, "user");
        String pwd = str(from, "pwd");
        if (user == null || !user.matches("\\w+") || pwd == null || pwd.isEmpty()) {
            throw new Fail(101, "Usuario o contraseña no válidos");
        }
        if (store.byName(user) != null) {
            throw new Fail(102, "El usuario ya existe");
        }
        String code = str(d, "invitation_code");
        JsonObject invitation = code == null || code.isEmpty() ? null : store.invitation(code);
        if (code != null && !code.isEmpty() && (invitation == null || num(invitation, "state") != 0)) {
            throw new Fail(114, "Código de invitación no válido");
        }
        if (invitation != null) {
            invitation.addProperty("state", 1);
        }
        Account a = new Account();
        a.pk = store.next();
        a.username = user;
        a.pwd = pwd;
        a.token = token();
        a.imei = str(from, "imei");
        a.phone = str(from, "phone");
        a.dateJoined = Store.now();
        a.balance = store.welcomeBalance;
        a.balanceExpires = Store.nowPlusMonths(a.dateJoined, 1);
        a.membership = store.catalogues.get("memberships").get(0).get("pk").getAsLong();
        for (String show : new String[]{"show_mail", "show_phone", "show_mobile", "show_profile"}) {
            a.profile.addProperty(show, 1);
        }
        // The app compares the names without a null check (User.setFirstName), so they start empty.
        a.profile.addProperty("first_name", "");
        a.profile.addProperty("last_name", "");
        if (str(d, "avatar") != null) {
            a.profile.addProperty("avatar", str(d, "avatar"));
        }
        store.accounts.put(a.pk, a);
        return signIn("register", a, d);
    }

    private JsonObject signIn(String func, Account a, JsonObject d) {
        JsonObject data = new JsonObject();
        for (String[] lpk : LPK) {
            long last = num(d, lpk[0]);
            data.add(lpk[1], Store.array(store.catalogues.get(lpk[1]).stream()
                    .filter(row -> row.get("pk").getAsLong() > last).collect(Collectors.toList())));
        }
        data.add("levels", Store.array(store.catalogues.get("levels")));
        data.add("memberships", Store.array(store.catalogues.get("memberships")));
        data.add("competitions", races());
        for (Map.Entry<String, JsonObject> doc : store.documents.entrySet()) {
            if (doc.getValue().get("version").getAsLong() > num(d, "lv_" + doc.getKey())) {
                data.add(doc.getKey(), doc.getValue());
            }
        }
        JsonObject user = userJson(a, a);
        JsonArray contacts = new JsonArray();
        for (Link l : store.links) {
            if (l.owner == a.pk && l.pk > num(d, "lpk_contact")) {
                contacts.add(contactJson(l, a));
            }
        }
        user.add("contacts", contacts);
        user.add("notifications", messagesTo(a, num(d, "lpk_notification")));
        data.add("user", user);
        JsonObject r = envelope(func, 0, "");
        r.add("data_obj", data);
        return r;
    }

    /** Sets a new password and mails it to the account's address. */
    private JsonObject forgotPassword(JsonObject req) {
        String email = str(obj(req, "data_obj"), "email");
        Account a = email == null || email.isEmpty() ? null : store.byContact("email", email, null);
        if (a == null) {
            throw new Fail(103, "No hay ninguna cuenta con ese correo");
        }
        String plain = token().substring(0, 8);
        a.pwd = md5(plain);
        mailer.send(email, "Nueva contraseña", "Usuario: " + a.username + "\nNueva contraseña: " + plain);
        return envelope("forgot_pwd", 0, "");
    }

    // ---- sync_up/ ----

    private JsonObject syncUp(JsonObject req) {
        Account me = store.byToken(str(obj(req, "user_from"), "token"));
        if (me == null) {
            return envelope("sync_up", 105, "Sesión no válida, entre de nuevo");
        }
        JsonArray items = arr(req, "data_array");
        JsonArray answers = new JsonArray();
        for (int i = 0; i < items.size(); i++) {
            JsonObject item = items.get(i).getAsJsonObject();
            String func = String.valueOf(str(item, "func"));
            JsonObject r = envelope(func, 0, "");
            r.addProperty("id", item.has("id") ? num(item, "id") : i);
            try {
                item(func, me, obj(item, "data_obj"), arr(item, "data_array"), r);
            } catch (RuntimeException e) {
                if (!(e instanceof Fail)) {
                    e.printStackTrace();
                }
                r.addProperty("error", e instanceof Fail ? ((Fail) e).code : 112);
                r.addProperty("error_message", String.valueOf(e.getMessage()));
                r.remove("data_obj");
                r.remove("data_array");
            }
            answers.add(r);
        }
        JsonObject r = envelope("sync_up", 0, "");
        r.add("data_array", answers);
        return r;
    }

    private void item(String func, Account me, JsonObject d, JsonArray a, JsonObject r) {
        switch (func) {
            case "user": sync(me, d, r); break;
            case "search_offers": searchOffers(me, d, r); break;
            case "search_trab": searchEmployees(me, d, r); break;
            case "search_mix": searchMix(me, d, r); break;
            case "get_races": r.add("data_array", races()); break;
            case "get_notifications": notifications(me, d, r); break;
            case "change_pwd": changePassword(me, d); break;
            case "get_offer_candidates": candidates(me, d, r, false); break;
            case "get_offer_aspirants": candidates(me, d, r, true); break;
            case "join_to_offer": join(me, d, r); break;
            case "notify_to": notifyTo(me, d, r); break;
            case "like_offer": likeOffers(me, d); break;
            case "get_offers_info": offersInfo(me, a, r); break;
            case "get_works": works(me, d, r); break;
            case "eval": evaluate(me, d, r); break;
            case "finish_work": finishWork(me, d, r); break;
            case "user_stats": userStats(me, r); break;
            case "get_contacts": contacts(me, d, r); break;
            case "add_contacts": link(me, a, 0); break;
            case "add_blacklist": link(me, a, 1); break;
            case "get_user_visibility": visibility(me, r); break;
            default: throw new Fail(100, "Función desconocida");
        }
    }

    /** user: the profile, curriculum, own offers and race invitations the app uploads. */
    private void sync(Account me, JsonObject d, JsonObject r) {
        if (num(d, "pk") != me.pk) {
            throw new Fail(110, "No puede modificar otro usuario");
        }
        String email = str(d, "email");
        if (email != null && !email.isEmpty() && store.byContact("email", email, me) != null) {
            throw new Fail(106, "Ese correo ya está registrado");
        }
        String mobile = str(d, "movil_privado");
        if (mobile != null && !mobile.isEmpty() && store.byContact("movil_privado", mobile, me) != null) {
            throw new Fail(108, "Ese móvil ya está registrado");
        }
        String birth = str(d, "nacimiento");
        if (birth != null && birth.length() >= 10
                && Period.between(LocalDate.parse(birth.substring(0, 10)), LocalDate.now()).getYears() < 16) {
            throw new Fail(116, "Debe ser mayor de 16 años");
        }
        for (String key : PROFILE) {
            if (d.has(key)) {
                me.profile.add(key, d.get(key));
            }
        }
        if (obj(d, "lvlpro") != null) {
            JsonObject edu = obj(d, "lvlpro").deepCopy();
            JsonObject old = obj(me.profile, "lvlpro");
            edu.addProperty("pk", old != null ? num(old, "pk") : store.next());
            me.profile.add("lvlpro", edu);
        }
        for (String key : CURRICULUM) {
            if (d.has(key)) {
                JsonArray rows = new JsonArray();
                for (JsonElement e : arr(d, key)) {
                    JsonObject row = e.getAsJsonObject().deepCopy();
                    if (num(row, "pk") == 0) {
                        row.addProperty("pk", store.next());
                    }
                    rows.add(row);
                }
                me.profile.add(key, rows);
            }
        }
        if (d.has("offers")) {
            syncOffers(me, arr(d, "offers"));
        }
        if (d.has("invitations")) {
            syncInvitations(me, arr(d, "invitations"));
        }
        JsonObject data = new JsonObject();
        data.addProperty("pk", me.pk);
        data.add("offers", ownOffers(me));
        data.add("jobs", arr(me.profile, "jobs"));
        data.add("invitations", ownInvitations(me));
        r.add("data_obj", data);
    }

    /** The list replaces the user's offers: pks update, new ones are created, missing ones deleted. */
    private void syncOffers(Account me, JsonArray list) {
        Set<Long> kept = new HashSet<>();
        for (JsonElement e : list) {
            JsonObject in = e.getAsJsonObject();
            Offer o = store.offers.get(num(in, "pk"));
            if (o == null || o.owner != me.pk) {
                o = new Offer();
                o.pk = store.next();
                o.owner = me.pk;
                o.date = o.release = Store.now();
                store.offers.put(o.pk, o);
            }
            o.fields = new JsonObject();
            for (String key : OFFER) {
                if (in.has(key)) {
                    o.fields.add(key, in.get(key));
                }
            }
            o.expire = Store.nowPlusMonths(o.release, Math.max(1, num(o.fields, "expire_month")));
            kept.add(o.pk);
        }
        for (Offer o : new ArrayList<>(store.offers.values())) {
            if (o.owner == me.pk && !kept.contains(o.pk)) {
                store.offers.remove(o.pk);
                store.deals.removeIf(deal -> deal.offer == o.pk);
            }
        }
    }

    /** New invitations get a state, a date and the code the friend registers with. */
    private void syncInvitations(Account me, JsonArray list) {
        Map<Long, JsonObject> old = new HashMap<>();
        for (JsonElement e : arr(me.profile, "invitations")) {
            old.put(num(e.getAsJsonObject(), "pk"), e.getAsJsonObject());
        }
        JsonArray invitations = new JsonArray();
        for (JsonElement e : list) {
            JsonObject in = e.getAsJsonObject();
            JsonObject inv = old.get(num(in, "pk"));
            if (inv == null) {
                inv = new JsonObject();
                inv.addProperty("pk", store.next());
                inv.add("pk_competition", in.get("pk_competition"));
                inv.add("number", in.get("number"));
                inv.addProperty("state", 0);
                inv.addProperty("date", Store.now());
                String code;
                do {
                    code = token().substring(0, 6).toUpperCase();
                } while (store.invitation(code) != null);
                inv.addProperty("code", code);
                System.out.println("[sms] to " + str(in, "number") + ": " + Store.fullName(me)
                        + " le invita, codigo " + code);
            }
            invitations.add(inv);
        }
        me.profile.add("invitations", invitations);
    }

    private void searchOffers(Account me, JsonObject d, JsonObject r) {
        JsonObject data = new JsonObject();
        List<Offer> page = page(offers(me, obj(d, "filter")), d, data);
        JsonArray users = new JsonArray();
        page.stream().map(o -> o.owner).distinct().forEach(pk -> users.add(userJson(store.accounts.get(pk), me)));
        JsonArray offers = new JsonArray();
        page.forEach(o -> offers.add(offerJson(o, me)));
        data.add("users", users);
        data.add("offers", offers);
        r.add("data_obj", data);
    }

    private void searchEmployees(Account me, JsonObject d, JsonObject r) {
        JsonObject data = new JsonObject();
        JsonArray users = new JsonArray();
        page(employees(me, obj(d, "filter")), d, data).forEach(u -> users.add(userJson(u, me)));
        r.add("data_obj", data);
        r.add("data_array", users);
    }

    /** Offers and employees interleaved as the app does offline: O0 E0 E1 O1 O2 E2 ..., then the rest. */
    private void searchMix(Account me, JsonObject d, JsonObject r) {
        JsonObject f = obj(d, "filter");
        List<Offer> offers = offers(me, f);
        List<Account> employees = employees(me, f);
        List<Object> mix = new ArrayList<>();
        int min = Math.min(offers.size(), employees.size());
        for (int i = 0; i < min; i++) {
            mix.add(i % 2 == 0 ? offers.get(i) : employees.get(i));
            mix.add(i % 2 == 0 ? employees.get(i) : offers.get(i));
        }
        mix.addAll(offers.size() > min ? offers.subList(min, offers.size()) : employees.subList(min, employees.size()));
        JsonObject data = new JsonObject();
        JsonArray atoms = new JsonArray();
        JsonArray offersJson = new JsonArray();
        Set<Account> users = new LinkedHashSet<>();
        for (Object x : page(mix, d, data)) {
            JsonObject atom = new JsonObject();
            if (x instanceof Offer) {
                Offer o = (Offer) x;
                atom.addProperty("pk", o.pk);
                atom.addProperty("type", "offer");
                offersJson.add(offerJson(o, me));
                users.add(store.accounts.get(o.owner));
            } else {
                atom.addProperty("pk", ((Account) x).pk);
                atom.addProperty("type", "user");
                users.add((Account) x);
            }
            atoms.add(atom);
        }
        JsonArray usersJson = new JsonArray();
        users.forEach(u -> usersJson.add(userJson(u, me)));
        data.add("users", usersJson);
        data.add("offers", offersJson);
        r.add("data_obj", data);
        r.add("data_array", atoms);
    }

    private void notifications(Account me, JsonObject d, JsonObject r) {
        JsonObject data = new JsonObject();
        data.addProperty("to", me.pk);
        r.add("data_obj", data);
        r.add("data_array", messagesTo(me, num(d, "last_pk")));
    }

    private void changePassword(Account me, JsonObject d) {
        String pwd = str(d, "new_pwd");
        if (pwd == null || pwd.isEmpty()) {
            throw new Fail(101, "Contraseña no válida");
        }
        me.pwd = pwd;
    }

    /** get_offer_candidates (users matching the offer) or get_offer_aspirants (users who applied). */
    private void candidates(Account me, JsonObject d, JsonObject r, boolean aspirants) {
        Offer o = ownOffer(me, num(d, "pk_offer"));
        List<Account> users = aspirants
                ? o.aspirants.stream().map(store.accounts::get).sorted(candidateOrder()).collect(Collectors.toList())
                : candidates(o);
        JsonObject data = new JsonObject();
        JsonArray items = new JsonArray();
        for (Account u : page(users, d, data)) {
            JsonObject j = userJson(u, me);
            Deal deal = store.deal(o.pk, u.pk);
            if (!aspirants) {
                j.addProperty("invited", deal != null && deal.state == 0 ? 1 : 0);
            }
            items.add(j);
        }
        r.add("data_obj", data);
        r.add("data_array", items);
    }

    /** Hires the aspirants sent and invites the others. */
    private void join(Account me, JsonObject d, JsonObject r) {
        Offer o = ownOffer(me, num(d, "pk_offer"));
        List<Account> users = accounts(arr(d, "pk_users"), me);
        String now = Store.now();
        for (Account u : users) {
            Deal deal = store.deal(o.pk, u.pk);
            if (deal == null) {
                deal = new Deal();
                deal.pk = store.next();
                deal.offer = o.pk;
                deal.user = u.pk;
                store.deals.add(deal);
            }
            if (o.aspirants.contains(u.pk)) {
                o.employee = u.pk;
                deal.state = 1;
                deal.start = now;
                deal.end = null;
                store.notice(u.pk, Store.fullName(me) + " le ha contratado como " + store.name("jobs", num(o.fields, "fk_job")));
            } else if (deal.state != 1) {
                deal.state = 0;
                deal.date = now;
                store.notice(u.pk, Store.fullName(me) + " le invita a su oferta de " + store.name("jobs", num(o.fields, "fk_job")));
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("start_date", now);
        r.add("data_obj", data);
    }

    private void notifyTo(Account me, JsonObject d, JsonObject r) {
        String text = str(d, "message");
        if (text == null || text.isEmpty()) {
            throw new Fail(101, "Mensaje vacío");
        }
        Msg m = new Msg();
        m.from = me.pk;
        if (num(d, "pk_user") == 0) {
            System.out.println("[feedback] " + me.username + ": " + text);
        } else {
            Account to = accounts(arr(d, "pk_user"), me).get(0);
            Link link = store.link(to.pk, me.pk);
            if (link != null && link.lock == 1) {
                throw new Fail(110, "Este usuario no acepta sus mensajes");
            }
            m.to = to.pk;
        }
        m.pk = store.next();
        m.text = text;
        m.date = Store.now();
        store.messages.add(m);
        JsonObject data = new JsonObject();
        data.addProperty("msg_date", m.date);
        r.add("data_obj", data);
    }

    private void likeOffers(Account me, JsonObject d) {
        List<Offer> offers = new ArrayList<>();
        for (JsonElement e : arr(d, "pk_offers")) {
            Offer o = store.offers.get(e.getAsLong());
            if (o == null || o.owner == me.pk) {
                throw new Fail(101, "Oferta no encontrada");
            }
            offers.add(o);
        }
        offers.forEach(o -> o.aspirants.add(me.pk));
    }

    private void offersInfo(Account me, JsonArray pks, JsonObject r) {
        JsonArray infos = new JsonArray();
        for (JsonElement e : pks) {
            Offer o = store.offers.get(e.getAsLong());
            if (o != null && o.owner == me.pk) {
                JsonObject info = new JsonObject();
                info.addProperty("pk", o.pk);
                info.addProperty("aspirantes", o.aspirants.size());
                info.addProperty("candidatos", candidates(o).size());
                infos.add(info);
            }
        }
        r.add("data_array", infos);
    }

    /** get_works: the requester's deals as an employee in one state, with the offers' owners. */
    private void works(Account me, JsonObject d, JsonObject r) {
        int state = (int) num(d, "state");
        Comparator<String> date = Comparator.nullsFirst(Comparator.naturalOrder());
        List<Deal> deals = store.deals.stream().filter(deal -> deal.user == me.pk && deal.state == state)
                .sorted(Comparator.comparing((Deal deal) -> deal.date, date).thenComparing(deal -> deal.start, date)
                        .thenComparing(deal -> deal.end, date).reversed())
                .collect(Collectors.toList());
        JsonObject data = new JsonObject();
        JsonArray items = new JsonArray();
        Set<Long> bosses = new LinkedHashSet<>();
        for (Deal deal : page(deals, d, data)) {
            Offer o = store.offers.get(deal.offer);
            bosses.add(o.owner);
            JsonObject j = new JsonObject();
            j.addProperty("pk", deal.pk);
            addDate(j, "date", deal.date);
            addDate(j, "start_date", deal.start);
            addDate(j, "end_date", deal.end);
            j.add("offer", offerJson(o, me));
            items.add(j);
        }
        JsonArray bossesJson = new JsonArray();
        bosses.forEach(pk -> bossesJson.add(userJson(store.accounts.get(pk), me)));
        data.addProperty("state", state);
        data.addProperty("pk_user", me.pk);
        data.add("bosses", bossesJson);
        r.add("data_obj", data);
        r.add("data_array", items);
    }

    /** An employer rates the employee of a deal, or the employee the employer; values are 2 x stars. */
    private void evaluate(Account me, JsonObject d, JsonObject r) {
        Offer o = store.offers.get(num(d, "pk_offer"));
        Account u = store.accounts.get(num(d, "pk_user"));
        if (o == null || u == null) {
            throw new Fail(101, "Contrato no encontrado");
        }
        Deal deal = store.deal(o.pk, o.owner == me.pk ? u.pk : me.pk);
        if (deal == null || deal.state == 0 || (o.owner != me.pk && o.owner != u.pk)) {
            throw new Fail(110, "No tiene un contrato con este usuario");
        }
        for (Eval ev : store.evals) {
            if (ev.from == me.pk && ev.user == u.pk && ev.offer == o.pk) {
                throw new Fail(115, "Ya evaluó este contrato");
            }
        }
        String[] criteria = o.owner == me.pk
                ? new String[]{"liable", "capable", "trusted", "social", "look"}
                : new String[]{"liable", "capable", "deal", "tell"};
        double sum = 0;
        for (String c : criteria) {
            sum += dbl(d, c);
        }
        Eval ev = new Eval();
        ev.from = me.pk;
        ev.user = u.pk;
        ev.offer = o.pk;
        ev.stars = sum / criteria.length / 2;
        store.evals.add(ev);
        JsonObject data = new JsonObject();
        data.addProperty("stars", store.stars(u));
        data.addProperty("total_evaluadores", store.evaluators(u));
        data.addProperty("total_evaluaciones", store.evaluations(u));
        r.add("data_obj", data);
    }

    private void finishWork(Account me, JsonObject d, JsonObject r) {
        Offer o = store.offers.get(num(d, "pk_offer"));
        long employee = num(d, "pk_employee");
        Deal deal = o == null ? null : store.deal(o.pk, employee);
        if (deal == null || deal.state != 1 || (o.owner != me.pk && employee != me.pk)) {
            throw new Fail(110, "No hay un contrato en curso");
        }
        deal.state = 2;
        deal.end = Store.now();
        if (o.employee != null && o.employee == employee) {
            o.employee = null;
        }
        JsonObject data = new JsonObject();
        data.addProperty("end_date", deal.end);
        r.add("data_obj", data);
    }

    private void userStats(Account me, JsonObject r) {
        JsonObject data = new JsonObject();
        data.addProperty("pk_user", me.pk);
        data.addProperty("stars", store.stars(me));
        data.addProperty("booms", store.booms(me));
        data.addProperty("likes", store.likes(me));
        data.addProperty("is_verified", me.verified);
        data.addProperty("total_evaluaciones", store.evaluations(me));
        data.addProperty("total_evaluadores", store.evaluators(me));
        data.addProperty("saldo", me.balance);
        data.addProperty("saldo_vence", me.balanceExpires);
        data.addProperty("fk_Membresia", me.membership);
        data.add("fk_Nivel", store.level(me).get("pk"));
        r.add("data_obj", data);
    }

    private void contacts(Account me, JsonObject d, JsonObject r) {
        JsonArray items = new JsonArray();
        for (Link l : store.links) {
            if (l.owner == me.pk && l.pk > num(d, "lpk_contact")) {
                items.add(contactJson(l, me));
            }
        }
        r.add("data_array", items);
    }

    /** add_contacts (lock 0, which also takes a user off the blacklist) and add_blacklist (lock 1). */
    private void link(Account me, JsonArray pks, int lock) {
        for (Account u : accounts(pks, me)) {
            Link l = store.link(me.pk, u.pk);
            if (l == null) {
                l = new Link();
                l.pk = store.next();
                l.owner = me.pk;
                l.user = u.pk;
                store.links.add(l);
            }
            l.lock = lock;
        }
    }

    private void visibility(Account me, JsonObject r) {
        JsonArray visible = new JsonArray();
        JsonArray invisible = new JsonArray();
        for (Account u : store.accounts.values()) {
            if (u != me) {
                (visible(u) ? visible : invisible).add(u.pk);
            }
        }
        JsonObject data = new JsonObject();
        data.add("visible", visible);
        data.add("invisible", invisible);
        r.add("data_obj", data);
    }

    // ---- queries ----

    /** Open offers of others matching a search filter, newest and best paid first. */
    private List<Offer> offers(Account me, JsonObject f) {
        String now = Store.now();
        JsonElement amount = crit(f, "amount");
        return store.offers.values().stream()
                .filter(o -> o.owner != me.pk && o.employee == null && o.expire.compareTo(now) > 0)
                .filter(o -> nameMatches(store.accounts.get(o.owner), f)
                        && same(f, "fk_Provincia", o.fields, "fk_Provincia") && same(f, "fk_Estado", o.fields, "fk_Estado")
                        && same(f, "time", o.fields, "fk_time") && same(f, "oficio", o.fields, "fk_job")
                        && same(f, "fk_pay_way", o.fields, "fk_pay_way")
                        && (amount == null || num(o.fields, "amount") >= amount.getAsDouble()))
                .sorted(Comparator.comparing((Offer o) -> o.date).thenComparingLong(o -> num(o.fields, "amount")).reversed())
                .collect(Collectors.toList());
    }

    /** Visible users other than me matching a worker filter, in the app's ranking. */
    private List<Account> employees(Account me, JsonObject f) {
        return store.accounts.values().stream()
                .filter(u -> u != me && visible(u) && matches(u, f) && hasSchedule(u, ref(f, "oficio"), ref(f, "time"), 0))
                .sorted(Comparator.comparingDouble((Account u) -> u.balance).thenComparingInt(u -> u.verified)
                        .thenComparingDouble(store::stars).thenComparingInt(store::evaluators)
                        .thenComparingInt(this::level).thenComparingInt(store::booms).reversed())
                .collect(Collectors.toList());
    }

    /** Users fit for an offer: its trade (and schedule type), its place and its filter. */
    private List<Account> candidates(Offer o) {
        JsonObject f = obj(o.fields, "filter") == null ? new JsonObject() : obj(o.fields, "filter").deepCopy();
        f.add("fk_Provincia", o.fields.get("fk_Provincia"));
        f.add("fk_Estado", o.fields.get("fk_Estado"));
        f.remove("query");
        return store.accounts.values().stream()
                .filter(u -> u.pk != o.owner && visible(u) && matches(u, f)
                        && hasSchedule(u, num(o.fields, "fk_job"), num(o.fields, "fk_time"), num(f, "experience")))
                .sorted(candidateOrder()).collect(Collectors.toList());
    }

    private Comparator<Account> candidateOrder() {
        return Comparator.comparingDouble(store::stars).thenComparingInt(this::level)
                .thenComparingInt(store::booms).thenComparingInt(store::likes).reversed();
    }

    private boolean matches(Account u, JsonObject f) {
        for (String key : new String[]{"is_woman", "fk_Provincia", "fk_Estado", "hijos", "color_piel", "color_ojos",
                "complexion", "estado_social"}) {
            if (!same(f, key, u.profile, key)) {
                return false;
            }
        }
        JsonObject edu = obj(u.profile, "lvlpro");
        return nameMatches(u, f)
                && within(Store.age(u), f, "min_age", "max_age")
                && within(u.profile.has("estatura") ? (int) num(u.profile, "estatura") : null, f, "min_height", "max_height")
                && same(f, "nivel_pro", edu, "fk_nivelprofesional") && same(f, "especialidad", edu, "fk_especialidad")
                && any(f, "title", u, "titles", "fk_titulo") && any(f, "idiom", u, "idioms", "fk_idiomas");
    }

    private static boolean nameMatches(Account u, JsonObject f) {
        JsonElement q = crit(f, "query");
        return q == null || Store.fullName(u).toLowerCase().contains(q.getAsString().toLowerCase());
    }

    /** A schedule for the trade (the main one when job is 0), of the schedule type, with the experience. */
    private static boolean hasSchedule(Account u, long job, long time, long experience) {
        for (JsonElement e : arr(u.profile, "jobs")) {
            JsonObject s = e.getAsJsonObject();
            if ((job > 0 ? num(s, "fk_oficio") == job : num(s, "main") == 1)
                    && (time <= 0 || num(s, "fk_tlaboral") == time) && (experience <= 0 || num(s, "experience") >= experience)) {
                return true;
            }
        }
        return false;
    }

    private static boolean visible(Account u) {
        return !u.profile.has("show_profile") || num(u.profile, "show_profile") != 0;
    }

    private int level(Account u) {
        return store.level(u).get("level").getAsInt();
    }

    private Offer ownOffer(Account me, long pk) {
        Offer o = store.offers.get(pk);
        if (o == null) {
            throw new Fail(101, "Oferta no encontrada");
        }
        if (o.owner != me.pk) {
            throw new Fail(110, "La oferta no es suya");
        }
        return o;
    }

    /** The accounts named by pks, none of them me. */
    private List<Account> accounts(JsonArray pks, Account me) {
        List<Account> users = new ArrayList<>();
        for (JsonElement e : pks) {
            Account u = store.accounts.get(e.getAsLong());
            if (u == null || u == me) {
                throw new Fail(101, "Usuario no encontrado");
            }
            users.add(u);
        }
        return users;
    }

    private static <T> List<T> page(List<T> all, JsonObject d, JsonObject data) {
        JsonObject p = obj(d, "page");
        int number = (int) Math.max(1, num(p, "page_number"));
        int size = num(p, "page_elements") > 0 ? (int) num(p, "page_elements") : 10;
        data.addProperty("records", all.size());
        data.addProperty("page", number);
        int from = (int) Math.min(all.size(), (long) (number - 1) * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    // ---- what the app reads ----

    /**
     * A user as the viewer may see it. Only the signed-in user's own object (login, register)
     * carries its token, balance, offers and race invitations; others show the contact data they
     * chose to show, and whether they are the viewer's contacts.
     */
    private JsonObject userJson(Account u, Account viewer) {
        JsonObject j = u.profile.deepCopy();
        j.addProperty("pk", u.pk);
        j.addProperty("booms", store.booms(u));
        j.addProperty("likes", store.likes(u));
        j.addProperty("stars", store.stars(u));
        j.addProperty("total_evaluaciones", store.evaluations(u));
        j.addProperty("total_evaluadores", store.evaluators(u));
        j.addProperty("is_verified", u.verified);
        j.addProperty("no_accesos", 0);
        j.addProperty("pcnt_acceso", 0.0);
        j.addProperty("fk_Membresia", u.membership);
        j.add("fk_Nivel", store.level(u).get("pk"));
        j.addProperty("date_joined", u.dateJoined);
        j.addProperty("is_superuser", 0);
        j.addProperty("is_commercial", 0);
        j.addProperty("is_active", 1);
        j.addProperty("profile_pro", curriculum(u));
        if (u == viewer) {
            j.addProperty("token", u.token);
            j.addProperty("saldo", u.balance);
            j.addProperty("saldo_vence", u.balanceExpires);
            j.add("offers", ownOffers(u));
            j.add("invitations", ownInvitations(u));
        } else {
            j.remove("invitations");
            String[][] shown = {{"email", "show_mail"}, {"fijo_privado", "show_phone"}, {"movil_privado", "show_mobile"}};
            for (String[] contact : shown) {
                if (num(u.profile, contact[1]) != 1) {
                    j.remove(contact[0]);
                }
            }
            Link l = store.link(viewer.pk, u.pk);
            j.addProperty("is_contact", l == null ? 0 : 1);
            j.addProperty("lock", l == null ? 0 : l.lock);
        }
        return j;
    }

    private JsonObject offerJson(Offer o, Account viewer) {
        JsonObject j = o.fields.deepCopy();
        j.addProperty("pk", o.pk);
        j.addProperty("fk_user", o.owner);
        j.addProperty("date", o.date);
        j.addProperty("release_date", o.release);
        j.addProperty("expire_date", o.expire);
        j.addProperty("aspirantes", o.aspirants.size());
        j.addProperty("candidatos", candidates(o).size());
        j.addProperty("is_aspirant", o.aspirants.contains(viewer.pk) ? 1 : 0);
        if (o.employee != null) {
            JsonObject employee = new JsonObject();
            employee.addProperty("pk", o.employee);
            // The app keeps its own copy of the signed-in user, so the viewer is named by pk only.
            j.add("fk_employee", o.employee == viewer.pk ? employee : userJson(store.accounts.get(o.employee), viewer));
        }
        return j;
    }

    private JsonArray ownOffers(Account me) {
        JsonArray offers = new JsonArray();
        store.offers.values().stream().filter(o -> o.owner == me.pk).forEach(o -> offers.add(offerJson(o, me)));
        return offers;
    }

    private static JsonArray ownInvitations(Account me) {
        JsonArray invitations = new JsonArray();
        for (JsonElement e : arr(me.profile, "invitations")) {
            JsonObject inv = e.getAsJsonObject().deepCopy();
            inv.remove("code");
            invitations.add(inv);
        }
        return invitations;
    }

    private JsonObject contactJson(Link l, Account me) {
        JsonObject j = new JsonObject();
        j.addProperty("pk", l.pk);
        j.add("user", userJson(store.accounts.get(l.user), me));
        j.addProperty("lock", l.lock);
        return j;
    }

    /** Messages to me past the last pk the app holds, oldest first; notices have no sender. */
    private JsonArray messagesTo(Account me, long lastPk) {
        JsonArray messages = new JsonArray();
        for (Msg m : store.messages) {
            if (m.to != null && m.to == me.pk && m.pk > lastPk) {
                JsonObject j = new JsonObject();
                j.addProperty("pk", m.pk);
                j.addProperty("sms", m.text);
                j.addProperty("date", m.date);
                if (m.from != null) {
                    j.add("from", userJson(store.accounts.get(m.from), me));
                }
                messages.add(j);
            }
        }
        return messages;
    }

    /** Active races, each with its ranking of friends invited who joined. */
    private JsonArray races() {
        JsonArray races = new JsonArray();
        for (JsonObject c : store.catalogues.get("competitions")) {
            if (num(c, "active") != 1) {
                continue;
            }
            long race = num(c, "pk");
            Map<Account, Integer> joined = new HashMap<>();
            for (Account a : store.accounts.values()) {
                for (JsonElement e : arr(a.profile, "invitations")) {
                    if (num(e.getAsJsonObject(), "pk_competition") == race && num(e.getAsJsonObject(), "state") == 1) {
                        joined.merge(a, 1, Integer::sum);
                    }
                }
            }
            StringBuilder ranking = new StringBuilder(joined.isEmpty() ? "<p>Aún no hay participantes.</p>" : "<ol>");
            joined.entrySet().stream().sorted(Map.Entry.<Account, Integer>comparingByValue().reversed()).forEach(
                    e -> ranking.append("<li>").append(Store.fullName(e.getKey())).append(": ").append(e.getValue()).append("</li>"));
            JsonObject j = c.deepCopy();
            j.remove("active");
            j.addProperty("ranking", joined.isEmpty() ? ranking.toString() : ranking.append("</ol>").toString());
            races.add(j);
        }
        return races;
    }

    /** The curriculum page (profile_pro) rendered from what the user synced. */
    private String curriculum(Account u) {
        StringBuilder html = new StringBuilder();
        JsonObject edu = obj(u.profile, "lvlpro");
        if (edu != null) {
            html.append("<h4>Nivel profesional</h4><p>").append(store.name("lvl_pro", num(edu, "fk_nivelprofesional")))
                    .append(" ").append(store.name("especialities", num(edu, "fk_especialidad")))
                    .append(" (").append(num(edu, "anio")).append(")</p>");
        }
        html.append(list("Oficios", u, "jobs", s -> store.name("jobs", num(s, "fk_oficio"))
                + ", " + num(s, "experience") + " años de experiencia"));
        html.append(list("Títulos", u, "titles", t -> store.name("titles", num(t, "fk_titulo")) + " (" + num(t, "anio") + ")"));
        html.append(list("Idiomas", u, "idioms", l -> store.name("idioms", num(l, "fk_idiomas"))
                + ", " + store.name("idioms_lvl", num(l, "fk_idiomasnivel"))));
        html.append(list("Historia laboral", u, "laboral_history", h -> store.name("jobs", num(h, "fk_oficio"))
                + " en " + str(h, "centro_laboral") + ", " + num(h, "tiempo_trabajado") + " años"));
        return html.toString();
    }

    private static String list(String title, Account u, String key, java.util.function.Function<JsonObject, String> line) {
        JsonArray rows = arr(u.profile, key);
        if (rows.size() == 0) {
            return "";
        }
        StringBuilder html = new StringBuilder("<h4>").append(title).append("</h4><ul>");
        rows.forEach(e -> html.append("<li>").append(line.apply(e.getAsJsonObject())).append("</li>"));
        return html.append("</ul>").toString();
    }

    // ---- JSON helpers ----

    static JsonObject envelope(String func, int error, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("func", func);
        r.addProperty("error", error);
        r.addProperty("error_message", message);
        return r;
    }

    private static void addDate(JsonObject j, String key, String date) {
        if (date != null) {
            j.addProperty(key, date);
        }
    }

    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e != null && e.isJsonPrimitive()) {
            JsonArray one = new JsonArray();
            one.add(e);
            return one;
        }
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    static long num(JsonObject o, String key) {
        return (long) dbl(o, key);
    }

    static double dbl(JsonObject o, String key) {
        try {
            return Double.parseDouble(str(o, key));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** A filter criterion that is set: present, not empty, not -1, and for a catalogue key not 0. */
    private static JsonElement crit(JsonObject f, String key) {
        JsonElement e = f == null ? null : f.get(key);
        if (e == null || !e.isJsonPrimitive() || e.getAsString().isEmpty() || "-1".equals(e.getAsString())) {
            return null;
        }
        return REFS.contains(key) && dbl(f, key) == 0 ? null : e;
    }

    private static long ref(JsonObject f, String key) {
        return crit(f, key) == null ? 0 : num(f, key);
    }

    /** True when the criterion is not set, or the row's value equals it. */
    private static boolean same(JsonObject f, String key, JsonObject row, String rowKey) {
        JsonElement want = crit(f, key);
        String have = str(row, rowKey);
        if (want == null) {
            return true;
        }
        if (have == null) {
            return false;
        }
        try {
            return Double.parseDouble(want.getAsString()) == Double.parseDouble(have);
        } catch (NumberFormatException e) {
            return want.getAsString().equalsIgnoreCase(have);
        }
    }

    private static boolean within(Integer value, JsonObject f, String min, String max) {
        JsonElement lo = crit(f, min);
        JsonElement hi = crit(f, max);
        return (lo == null && hi == null)
                || (value != null && (lo == null || value >= lo.getAsInt()) && (hi == null || value <= hi.getAsInt()));
    }

    /** True when the criterion is not set, or one of the user's rows holds it. */
    private static boolean any(JsonObject f, String key, Account u, String list, String rowKey) {
        if (crit(f, key) == null) {
            return true;
        }
        for (JsonElement e : arr(u.profile, list)) {
            if (same(f, key, e.getAsJsonObject(), rowKey)) {
                return true;
            }
        }
        return false;
    }

    private String token() {
        return new BigInteger(130, random).toString(32);
    }

    /** The app sends passwords as the lower-case hex MD5 of the plain text. */
    static String md5(String plain) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(plain.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
