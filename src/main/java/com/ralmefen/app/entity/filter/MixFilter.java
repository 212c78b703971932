/*
 * Searches offers and users with one set of shared criteria (text, state, city, trade) and returns
 * both kinds mixed in one list. query writes the filter to a Bundle and builds an OffersFilter and
 * an EmployeesFilter from it, so only keys with matching names reach them, and every other
 * criterion of those filters stays unset. The two result lists are interleaved pair by pair, and
 * whatever is left of the longer list is appended.
 */
package com.ralmefen.app.entity.filter;

import android.os.Bundle;
import android.text.TextUtils;

import com.ralmefen.app.entity.City;
import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.entity.Oficio;
import com.ralmefen.app.entity.State;
import com.ralmefen.app.entity.User;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class MixFilter {
    @SerializedName("query")
    @Expose
    private String text;

    @SerializedName("fk_Provincia")
    @Expose
    private State state;

    @SerializedName("fk_Estado")
    @Expose
    private City city;

    @SerializedName("oficio")
    @Expose
    private Oficio work;

    /**
     * Carried through bundles into both sub-filters but not used by either query.
     */
    @Deprecated
    private boolean remote = false;

    @Deprecated
    public boolean isRemote() {
        return remote;
    }

    @Deprecated
    public void setRemote(boolean remote) {
        this.remote = remote;
    }

    public void setWork(Oficio work) {
        this.work = work;
    }

    public Oficio getWork() {
        return work;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        // A null or empty string becomes null, so neither sub-query adds a name clause.
        this.text = TextUtils.isEmpty(text) ? null : text;
    }

    public void setCity(City city) {
        this.city = city;
    }

    public City getCity() {
        return city;
    }

    public void setState(State state) {
        this.state = state;
    }

    public State getState() {
        return state;
    }

    public MixFilter() {
    }

    public MixFilter(Bundle bundle) {
        load(bundle);
    }

    /**
     * Uses the same keys and the same -1 / null convention as the other filters.
     */
    public void load(Bundle bundle) {
        remote = bundle.getBoolean("f_remote", false);

        text = bundle.getString("f_query", null);

        long id;
        id = bundle.getLong("f_state_id", -1);
        state = id != -1 ? State.load(State.class, id) : null;

        id = bundle.getLong("f_city_id", -1);
        city = id != -1 ? City.load(City.class, id) : null;

        id = bundle.getLong("f_work_id", -1);
        work = id != -1 ? Oficio.load(Oficio.class, id) : null;
    }

    /**
     * The key names here must match the ones OffersFilter and EmployeesFilter read, because query
     * hands them this bundle.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("f_remote", remote);

        if (text != null)
            bundle.putString("f_query", text);

        if (state != null)
            bundle.putLong("f_state_id", state.getId());

        if (city != null)
            bundle.putLong("f_city_id", city.getId());

        if (work != null)
            bundle.putLong("f_work_id", work.getId());
        return bundle;
    }

    public List<Object> query() {
        return query(this);
    }

    public static List<Object> query(MixFilter f) {
        ArrayList<Object> result = new ArrayList<>();

        // The bundle is the only channel to the sub-filters. Each of them reloads state, city and
        // trade from the database by id.
        Bundle  bundle = f.toBundle();
        List<Offer> offers = OffersFilter.query(new OffersFilter(bundle));
        List<User> employees = EmployeesFilter.query(new EmployeesFilter(bundle));

        // min is the shorter length, max the longer, and tail the longer list. On equal sizes tail
        // is offers, with nothing left over.
        int min;
        int max;
        List<?> tail;
        if (offers.size() < employees.size()) {
            min = offers.size();
            max = employees.size();
            tail = employees;
        } else {
            min = employees.size();
            max = offers.size();
            tail = offers;
        }

        // Interleave both lists, alternating which one goes first on each step
        for (int i = 0; i < min; i++) {
            // Even steps put the offer first, odd steps the user. With offers O0,O1,O2 and users
            // E0,E1, the result is O0 E0 E1 O1 O2.
            if (i % 2 == 0) {
                result.add(offers.get(i));
                result.add(employees.get(i));
            } else {
                result.add(employees.get(i));
                result.add(offers.get(i));
            }
        }

        // Appends the unmatched end of the longer list, so no result is dropped.
        if (max - min > 0) {
            result.addAll(tail.subList(min, max));
        }

        return result;
    }
}
