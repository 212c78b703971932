/*
 * Holds the criteria for searching offers (text, state, city, time, trade, payment way, minimum
 * amount), carries them in a Bundle, and runs them as a query on Offer. A null field means no
 * constraint. toBundle skips null fields, load reads absent keys as -1 and turns them back into
 * null, and query adds a clause only for non-null getters. Entity criteria travel as database ids
 * and are reloaded from the database by load. The text criterion matches the name of the user who
 * owns the offer, not the offer itself.
 */
package com.ralmefen.app.entity.filter;

import android.os.Bundle;
import android.text.TextUtils;

import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.ralmefen.app.entity.City;
import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.entity.Oficio;
import com.ralmefen.app.entity.Pay;
import com.ralmefen.app.entity.State;
import com.ralmefen.app.entity.Time;
import com.ralmefen.app.entity.User;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OffersFilter {
    @SerializedName("query")
    @Expose
    private String text;

    @SerializedName("fk_Provincia")
    @Expose
    private State state;

    @SerializedName("fk_Estado")
    @Expose
    private City city;

    @SerializedName("fk_pay_way")
    @Expose
    private Pay payWay;

    /**
     * Inclusive minimum amount. In bundles it is stored under f_min_money_value.
     */
    @SerializedName("amount")
    @Expose
    private Integer amount;

    @SerializedName("time")
    @Expose
    private Time time;

    @SerializedName("oficio")
    @Expose
    private Oficio work;

    /**
     * Only copied through bundles. query never reads it.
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
        // A null or empty string becomes null, so no user join or name clause is added.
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

    public void setTime(Time time) {
        this.time = time;
    }

    public Time getTime() {
        return time;
    }

    public void setPayWay(Pay payWay) {
        this.payWay = payWay;
    }

    public Pay getPayWay() {
        return payWay;
    }

    public void setAmount(Integer amount) {
        this.amount = amount;
    }

    public Integer getAmount() {
        return amount;
    }

    public OffersFilter() {
    }

    public OffersFilter(Bundle bundle) {
        load(bundle);
    }

    /**
     * Reads the same state, city, time, trade and text keys that EmployeesFilter and MixFilter
     * use, so a bundle from either carries those criteria over.
     */
    public void load(Bundle bundle) {
        remote = bundle.getBoolean("f_remote", false);

        // Read directly, bypassing setText's empty check.
        text = bundle.getString("f_query", null);

        long id;
        id = bundle.getLong("f_state_id", -1);
        state = id != -1 ? State.load(State.class, id) : null;

        id = bundle.getLong("f_city_id", -1);
        city = id != -1 ? City.load(City.class, id) : null;

        id = bundle.getLong("f_time_id", -1);
        time = id != -1 ? Time.load(Time.class, id) : null;

        id = bundle.getLong("f_work_id", -1);
        work = id != -1 ? Oficio.load(Oficio.class, id) : null;

        id = bundle.getLong("f_pay_way_id", -1);
        payWay = id != -1 ? Pay.load(Pay.class, id) : null;

        // -1 marks an absent key, so -1 can't be carried as a real minimum.
        int minMoney = bundle.getInt("f_min_money_value", -1);
        amount = minMoney != -1 ? minMoney : null;
    }

    /**
     * Writes only non-null fields, entities as ids. remote is always written.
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

        if (time != null)
            bundle.putLong("f_time_id", time.getId());

        if (work != null)
            bundle.putLong("f_work_id", work.getId());

        if (payWay != null)
            bundle.putLong("f_pay_way_id", payWay.getId());

        if (amount != null)
            bundle.putInt("f_min_money_value", amount);
        return bundle;
    }

    public List<Offer> query() {
        return query(this);
    }

    /**
     * Builds one ActiveAndroid SELECT over Offer and runs it synchronously.
     */
    public static List<Offer> query(OffersFilter f) {
        From from = new Select().from(Offer.class).as("o");

        if (f.getText() != null) {
            // User is joined only when there is text, since only the name clause uses alias u.
            // Offers whose owner row is missing then drop out.
            from.join(User.class).as("u").on("o.fk_user = u.id");
            // Same substring match as the user search, so % and _ in the text act as wildcards.
            from.and("u.first_name||' '||u.last_name LIKE ?", "%" + f.getText() + "%");
        }

        if (f.getCity() != null)
            from.and("o.fk_city = ?", f.getCity().getId());

        if (f.getState() != null)
            from.and("o.fk_state = ?", f.getState().getId());

        if (f.getTime() != null)
            from.and("o.fk_time = ?", f.getTime().getId());

        if (f.getWork() != null)
            from.and("o.fk_work = ?", f.getWork().getId());

        if (f.getPayWay() != null)
            from.and("o.fk_payway = ?", f.getPayWay().getId());

        // Inclusive lower bound. An amount of 500 keeps offers of 500 or more.
        if (f.getAmount() != null)
            from.and("o.amount >= ?", f.getAmount());

        // Newest offers come first. Among offers with the same date, the larger amount comes
        // first.
        from.orderBy("offer_date DESC, o.amount DESC");

        return from.execute();
    }

}
