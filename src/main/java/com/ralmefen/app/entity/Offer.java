/*
 * Models a job offer in tb_offer: the work, time, pay, place, dates and a filter describing wanted
 * candidates. Aspirant and candidate counts arrive from JSON as the online figures. The offline
 * methods count or list matching users from the local tables. Both offline queries rank users by
 * score, level, points and likes. merge and postDeserialize save the filter row so that the
 * offer's fk_filter column can store its id.
 */
package com.ralmefen.app.entity;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.ralmefen.app.AppActivity;
import com.ralmefen.app.service.gson.annotation.Active;
import com.ralmefen.app.service.orm.Entity;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

@Table(name = "tb_offer")
@Active(id = false)
public class Offer extends Entity<Offer> {
    @Expose @SerializedName("fk_job") @Column(name = "fk_work", onDelete = Column.ForeignKeyAction.RESTRICT, onUpdate = Column.ForeignKeyAction.CASCADE) private Oficio work;
    @Expose @SerializedName("fk_time") @Column(name = "fk_time", onDelete = Column.ForeignKeyAction.RESTRICT, onUpdate = Column.ForeignKeyAction.CASCADE) private Time time;
    @Expose @SerializedName("amount") @Column(name = "amount") private Integer amount;
    @Expose @SerializedName("fk_pay_way") @Column(name = "fk_payway", onDelete = Column.ForeignKeyAction.RESTRICT, onUpdate = Column.ForeignKeyAction.CASCADE) private Pay payWay;
    /**
     * Owner of the offer; serialize = false means Gson reads it from JSON but never writes it.
     */
    @Column(name = "fk_user", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE) @Expose(serialize = false) @SerializedName("fk_user") private User usr;
    @Column(name = "fk_employee") @Expose(serialize = false) @SerializedName("fk_employee") private User employee;
    @Column(name = "description") @Expose private String description;
    @Column(name = "offer_date") @Expose(serialize = false) @SerializedName("date") private Date date;
    @Column(name = "fk_city", onDelete = Column.ForeignKeyAction.SET_NULL, onUpdate = Column.ForeignKeyAction.CASCADE) @Expose @SerializedName("fk_Estado") private City city;
    @Column(name = "fk_state", onDelete = Column.ForeignKeyAction.SET_NULL, onUpdate = Column.ForeignKeyAction.CASCADE) @Expose @SerializedName("fk_Provincia") private State state;
    /**
     * Starts as a fresh filter, so a new offer has one; offlineCandidates reads it without a null
     * check.
     */
    @Column(name = "fk_filter", onDelete = Column.ForeignKeyAction.SET_NULL, onUpdate = Column.ForeignKeyAction.CASCADE) @Expose @SerializedName("filter") private OfferFilterEntity filter = new OfferFilterEntity();
    @Column(name = "release_date") @Expose(serialize = false) @SerializedName("release_date") private Date releaseDate;
    @Column(name = "expire_date") @Expose(serialize = false) @SerializedName("expire_date") private Date expireDate;
    @Expose @SerializedName("expire_month") @Column(name = "expire_month") private int expireMonth;
    @Expose @SerializedName("plazas") @Column(name = "posts") private Integer posts;
    @Expose(serialize = false) @SerializedName("aspirantes") @Column(name = "aspirantes") private Integer onlineAspirants;
    @Expose(serialize = false) @SerializedName("candidatos") @Column(name = "candidatos") private Integer onlineCandidates;
    @Expose(serialize = false) @SerializedName("is_aspirant") private int aspirant;

    public Integer onlineCandidatesCount() { return onlineCandidates; }
    public void setOnlineCandidates(Integer candidates) { onlineCandidates = candidates; }
    public Integer onlineAspirantsCount() { return onlineAspirants; }
    public void setOnlineAspirants(Integer aspirants) {  onlineAspirants = aspirants; }
    public Date getDate() { return date; }
    public void setUser(User user) { this.usr = user; }
    public User getUser() { return usr; }
    public User getEmployee() { return employee; }
    /**
     * Besides storing the employee, passes this offer to the owner's justUpdate when an owner is
     * set.
     */
    public void setEmployee(User employee) { this.employee = employee; if (usr != null) usr.justUpdate(this); }
    /**
     * Depends on the owner's offer sync state rather than on this row, and is false when there is
     * no owner.
     */
    @Override public boolean isSync() { return usr != null && usr.isOffersSync(); }
    public OfferFilterEntity getFilter() { return filter; }
    public void setFilter(OfferFilterEntity filter) {  this.filter = filter; }
    public Oficio getWork() { return work; }
    public void setWork(Oficio work) { this.work = work; }
    public Time getTime() { return time; }
    public void setTime(Time time) { this.time = time; }

    public Pay getPayWay() {
        return payWay;
    }

    public void setPayway(Pay payway) {
        this.payWay = payway;
    }

    public Integer getAmount() { return amount; }
    public void setAmount(Integer amount) { this.amount = amount; }
    public Integer getExpireMonth() { return expireMonth; }
    public void setExpireMonth(Integer expireMonth) { this.expireMonth = expireMonth; }
    public void setReleaseDate(Date releaseDate) { this.releaseDate = releaseDate; }
    public void setExpireDate(Date expireDate) { this.expireDate = expireDate; }
    public Integer getPosts() { return posts; }
    public void setPosts(Integer posts) { this.posts = posts; }

    public String getDescription() {
        return description;
    }

    public void setDescription(String sms) {
        this.description = sms;
    }

    public City getCity() { return city; }
    public void setCity(City city) { this.city = city; }
    public State getState() { return state; }
    public void setDate(Date date) { this.date = date; }
    public void setState(State state) { this.state = state; }

    /**
     * Both offline methods query the local database, unlike the online counts, which are plain
     * fields.
     */
    public List<User> offlineCandidates() { return offlineCandidates(filter).execute(); }
    public List<User> offlineAspirants() { return offlineAspirants(this).execute(); }

    public int offlineCandidatesCount() {
        return offlineCandidates(filter).count();
    }

    public int offlineAspirantsCount() {
        return offlineAspirants(this).count();
    }

    public void setSelfAspirant(int selfAspirant) { this.aspirant = selfAspirant; }
    public boolean isSelfAspirant() { return aspirant == 1; }

    /**
     * Users linked to this offer through an OfferRel row with is_aspirant set, joined to their
     * level for ranking.
     */
    private From offlineAspirants(Offer offer) {
        From aspirants = new Select().from(User.class).as("u");
        aspirants.join(Level.class).as("l").on("u.fk_level = l.id");
        aspirants.join(OfferRel.class).as("r").on("r.fk_user = u.id");
        aspirants.where("r.fk_offer = ?", offer.getId()).and("is_aspirant");
        aspirants.orderBy("u.score DESC, l.level DESC, u.points DESC, u.likes DESC");
        return aspirants;
    }

    private From offlineCandidates(OfferFilterEntity f) {
        // The current user's id is read first so the query can exclude them from their own
        // results.
        long uid = AppActivity.getContext().getCurrentUser().getId();

        From candidates = new Select().from(User.class).as("u");
        candidates.join(Level.class).as("l").on("u.fk_level = l.id");
        // A plain JOIN drops users without a matching row, so these tables are joined only when a
        // criterion uses them; Schedule is always joined, so users without a schedule row never
        // match.
        if (f.getProLevel() != null || f.getOccupation() != null)
            candidates.join(EduLevel.class).as("e").on("u.fk_edu_profile = e.id");
        if (f.getCource() != null)
            candidates.join(CareerR.class).as("c").on("c.fk_user = u.id");
        if (f.getLanguage() != null)
            candidates.join(LanguageR.class).as("lang").on("lang.fk_user = u.id");
        candidates.join(Schedule.class).as("s").on("s.fk_user = u.id");

        candidates.where("u.id <> ?", uid);
        if (f.getSex() != null) candidates.and("u.sex = ?", f.getSex());
        if (f.getChildren() != null) candidates.and("u.children = ?", f.getChildren());
        // These enums are compared by ordinal, so reordering their constants changes which users
        // match.
        if (f.getSkinColor() != null) candidates.and("u.skin_color = ?", f.getSkinColor().ordinal());
        if (f.getEyesColor() != null) candidates.and("u.eyes_color = ?", f.getEyesColor().ordinal());
        if (f.getPhysique() != null) candidates.and("u.physique = ?", f.getPhysique().ordinal());
        if (f.getMinAge() != null) candidates.and("u.age >= ?", f.getMinAge());
        if (f.getMaxAge() != null) candidates = candidates.and("u.age <= ?", f.getMaxAge());
        if (f.getMinHeight() != null) candidates.and("u.height >= ?", f.getMinHeight());
        if (f.getMaxHeight() != null) candidates.and("u.height <= ?", f.getMaxHeight());
        if (f.getProLevel() != null) candidates.and("e.fk_pro_level = ?", f.getProLevel().getId());
        if (f.getOccupation() != null) candidates.and("e.fk_occupation = ?", f.getOccupation().getId());
        if (f.getCource() != null) candidates.and("c.fk_course = ?", f.getCource().getId());

        if (f.getLanguage() != null) candidates.and("lang.fk_language = ?", f.getLanguage().getId());
        // Time narrows the schedule only when set; the work condition applies to every query.
        if (time != null) candidates.and("s.fk_time = ?", time.getId());
        candidates.and("s.fk_work = ?", work.getId());

        // State and city come from the offer itself, not from the filter.
        if (state != null) candidates.and("u.fk_state = ?", state.getId());
        if (city != null) candidates.and("u.fk_city = ?", city.getId());
        candidates.orderBy("u.score DESC, l.level DESC, u.points DESC, u.likes DESC");

        return candidates;
    }

    /**
     * Copies the offer's definition and a separate copy of the filter; id, owner, employee, dates,
     * expireMonth, posts and counts are left at their defaults.
     */
    @Override
    public Offer clone() {
        Offer offer = new Offer();
        offer.work = work;
        offer.time = time;
        offer.amount = amount;
        offer.payWay = payWay;
        offer.description = description;
        offer.city = city;
        offer.state = state;
        if (filter != null) offer.filter = filter.clone();
        return offer;
    }


    /**
     * Takes the incoming values but keeps the local owner, date, posts and online counts.
     */
    @Override protected void merge(Offer newEntity) {
        this.work = newEntity.work;
        this.time = newEntity.time;
        this.amount = newEntity.amount;
        this.releaseDate = newEntity.releaseDate;
        this.expireDate = newEntity.expireDate;
        this.expireMonth = newEntity.getExpireMonth();
        this.payWay = newEntity.payWay;
        this.description = newEntity.description;
        // Must run before the employee is overwritten: when an employee was set locally and the
        // incoming offer has none, that employee's OfferRel and Business rows for this offer are
        // deleted.
        if (employee != null && newEntity.employee == null) {
            OfferRel rel = OfferRel.findRel(employee, this);
            if (rel != null) rel.delete();
            Business deal = Business.findRel(employee, this);
            if (deal != null) deal.delete();
        }
        this.employee = newEntity.employee;
        // An existing filter is merged in place so that it keeps its row id; a new one is adopted
        // as is.
        if (filter == null) filter = newEntity.filter;
        else filter.merge(newEntity.filter);
        // Saving here gives a new filter an id before the offer row is saved.
        if (filter != null) filter.save();
        this.city = newEntity.city;
        this.state = newEntity.state;
        this.aspirant = newEntity.aspirant;
    }

    @Override
    public void postDeserialize() {
        // The filter is saved first, and an offer saved before its filter had an id is saved
        // again, so the offer's row stores the filter's id.
        boolean newFilter = filter != null && filter.getId() == null;
        // For a new offer with a new filter, the filter is saved and gets an id, then the offer is
        // saved; for an offer and filter that both already have ids, only the filter is saved.
        if (filter != null) filter.save();
        if (getId() == null || newFilter) save();
    }
}
