/*
 * Holds the criteria for searching users, carries them between screens in a Bundle, and runs them
 * as a local database query. Setters, load(Bundle) and Gson all fill the same fields, and a null
 * field means no constraint. toBundle writes only non-null fields, load maps absent keys back to
 * null, and query adds a clause only for non-null getters. Entity criteria travel as database ids
 * and are reloaded with load(Class, id). Enum criteria travel as ordinals, both in bundles and in
 * SQL. query joins User with its level and schedule rows, adds the education, career and language
 * joins only when a criterion needs them, and sorts by a fixed chain of ranking columns.
 */
package com.ralmefen.app.entity.filter;

import android.os.Bundle;
import android.text.TextUtils;

import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.ralmefen.app.entity.Career;
import com.ralmefen.app.entity.CareerR;
import com.ralmefen.app.entity.City;
import com.ralmefen.app.entity.EduLevel;
import com.ralmefen.app.entity.Language;
import com.ralmefen.app.entity.LanguageR;
import com.ralmefen.app.entity.Level;
import com.ralmefen.app.entity.OccupationEntity;
import com.ralmefen.app.entity.Oficio;
import com.ralmefen.app.entity.Schedule;
import com.ralmefen.app.entity.SchoolLevel;
import com.ralmefen.app.entity.State;
import com.ralmefen.app.entity.Time;
import com.ralmefen.app.entity.User;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EmployeesFilter {
    /**
     * Ends of the height slider. setMinHeight and setMaxHeight store null for a value at or beyond
     * these, so a range pushed to its edge adds no height clause. For example, setMinHeight(120)
     * stores null, while setMinHeight(150) stores 150 and query adds u.height >= 150.
     */
    public static final int MIN_HEIGHT = 120;
    public static final int MAX_HEIGHT = 200;
    /**
     * Ends of the age range, applied the same way. setMaxAge(80) stores null, while setMaxAge(60)
     * stores 60 and query adds u.age <= 60.
     */
    public static final int MIN_AGE = 16;
    public static final int MAX_AGE = 80;

    @SerializedName("query")
    @Expose
    private String text;

    /**
     * Compared directly with u.sex. Null means either. In a bundle -1 marks the key as absent, so
     * -1 can't be carried as a real value.
     */
    @SerializedName("is_woman")
    @Expose
    private Integer sex;

    @SerializedName("fk_Provincia")
    @Expose
    private State state;

    @SerializedName("fk_Estado")
    @Expose
    private City city;

    @SerializedName("color_piel")
    @Expose
    private User.SkinColor skinColor;

    @SerializedName("color_ojos")
    @Expose
    private User.EyesColor eyesColor;

    @SerializedName("complexion")
    @Expose
    private User.Physique physique;

    @SerializedName("estado_social")
    @Expose
    private User.MaritalStatus maritalStatus;

    @SerializedName("hijos")
    @Expose
    private Integer children;

    @SerializedName("nivel_pro")
    @Expose
    private SchoolLevel pro;

    @SerializedName("especialidad")
    @Expose
    private OccupationEntity occupation;

    @SerializedName("title")
    @Expose
    private Career career;

    @SerializedName("idiom")
    @Expose
    private Language language;

    @SerializedName("time")
    @Expose
    private Time time;

    @SerializedName("oficio")
    @Expose
    private Oficio work;

    @SerializedName("min_height")
    @Expose
    private Integer minHeight;

    @SerializedName("max_height")
    @Expose
    private Integer maxHeight;

    @SerializedName("max_age")
    @Expose
    private Integer maxAge;

    @SerializedName("min_age")
    @Expose
    private Integer minAge;

    /**
     * Only copied into and out of bundles. query never reads it.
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

    public void setMinHeight(Integer minHeight) {
        // The comparison unboxes the argument, so passing null throws NullPointerException instead
        // of clearing the bound.
        this.minHeight = minHeight <= MIN_HEIGHT ? null : minHeight;
    }

    public Integer getMinHeight() {
        return minHeight;
    }

    public void setMaxHeight(Integer maxHeight) {
        // Same unboxing precondition. A value of 200 or more clears the upper bound.
        this.maxHeight = maxHeight >= MAX_HEIGHT ? null : maxHeight;
    }

    public Integer getMaxHeight() {
        return maxHeight;
    }

    public void setMinAge(Integer minAge) {
        // Same unboxing precondition. A value of 16 or less clears the lower age bound.
        this.minAge = minAge <= MIN_AGE ? null : minAge;
    }

    public Integer getMinAge() {
        return minAge;
    }

    public void setMaxAge(Integer maxAge) {
        // Same unboxing precondition. A value of 80 or more clears the upper age bound.
        this.maxAge = maxAge >= MAX_AGE ? null : maxAge;
    }

    public Integer getMaxAge() {
        return maxAge;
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
        // A null or empty string becomes null, so query adds no name clause for blank input.
        this.text = TextUtils.isEmpty(text) ? null : text;
    }

    public void setSex(Integer sex) {
        this.sex = sex;
    }

    public Integer getSex() {
        return sex;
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

    public void setSkinColor(User.SkinColor skinColor) {
        this.skinColor = skinColor;
    }

    public User.SkinColor getSkinColor() {
        return skinColor;
    }

    public User.EyesColor getEyesColor() {
        return eyesColor;
    }

    public void setEyesColor(User.EyesColor eyesColor) {
        this.eyesColor = eyesColor;
    }

    public void setPhysique(User.Physique physique) {
        this.physique = physique;
    }

    public User.Physique getPhysique() {
        return physique;
    }

    public void setMaritalStatus(User.MaritalStatus maritalStatus) {
        this.maritalStatus = maritalStatus;
    }

    public User.MaritalStatus getMaritalStatus() {
        return maritalStatus;
    }

    public void setChildren(Integer children) {
        this.children = children;
    }

    public Integer getChildren() {
        return children;
    }

    public void setPro(SchoolLevel pro) {
        this.pro = pro;
    }

    public SchoolLevel getPro() {
        return pro;
    }

    public void setOccupation(OccupationEntity occupation) {
        this.occupation = occupation;
    }

    public OccupationEntity getOccupation() {
        return occupation;
    }

    public void setCareer(Career career) {
        this.career = career;
    }

    public Career getCareer() {
        return career;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public Language getLanguage() {
        return language;
    }

    public void setTime(Time time) {
        this.time = time;
    }

    public Time getTime() {
        return time;
    }

    public EmployeesFilter() {
    }

    /**
     * Delegates to load, so the bundle must not be null.
     */
    public EmployeesFilter(Bundle bundle) {
        load(bundle);
    }

    public void load(Bundle bundle) {
        // Every key defaults to -1, null or false when absent. -1 is turned back into null,
        // mirroring toBundle, which omits null fields.
        remote = bundle.getBoolean("f_remote", false);

        // Read directly rather than through setText, so an empty string stored in the bundle is
        // kept as is.
        text = bundle.getString("f_query", null);

        int sex = bundle.getInt("f_sex", -1);
        this.sex = sex != -1 ? sex : null;

        long id;
        id = bundle.getLong("f_state_id", -1);
        // The stored id is looked up again in the database, so the filter gets a fresh State model
        // rather than the instance that was saved.
        state = id != -1 ? State.load(State.class, id) : null;

        id = bundle.getLong("f_city_id", -1);
        city = id != -1 ? City.load(City.class, id) : null;

        id = bundle.getLong("f_pro_level_id", -1);
        pro = id != -1 ? SchoolLevel.load(SchoolLevel.class, id) : null;

        id = bundle.getLong("f_occupation_id", -1);
        occupation = id != -1 ? OccupationEntity.load(OccupationEntity.class, id) : null;

        id = bundle.getLong("f_career_id", -1);
        career = id != -1 ? Career.load(Career.class, id) : null;

        id = bundle.getLong("f_language_id", -1);
        language = id != -1 ? Language.load(Language.class, id) : null;

        id = bundle.getLong("f_time_id", -1);
        time = id != -1 ? Time.load(Time.class, id) : null;

        id = bundle.getLong("f_work_id", -1);
        work = id != -1 ? Oficio.load(Oficio.class, id) : null;

        int children = bundle.getInt("f_children", -1);
        this.children = children != -1 ? children : null;

        int skinColor = bundle.getInt("f_skin_color_id", -1);
        // Rebuilds the enum from the ordinal written by toBundle. An index outside values() throws
        // ArrayIndexOutOfBoundsException, and reordering the enum constants changes what saved
        // bundles mean.
        this.skinColor = skinColor != -1 ? User.SkinColor.values()[skinColor] : null;

        int eyesColor = bundle.getInt("f_eyes_color_id", -1);
        this.eyesColor = eyesColor != -1 ? User.EyesColor.values()[eyesColor] : null;

        int physique = bundle.getInt("f_physique_id", -1);
        this.physique = physique != -1 ? User.Physique.values()[physique] : null;

        int maritalStatus = bundle.getInt("f_marital_status_id", -1);
        this.maritalStatus = maritalStatus != -1 ? User.MaritalStatus.values()[maritalStatus] : null;

        int minHeight = bundle.getInt("f_min_height_value", -1);
        // Read raw, not through setMinHeight, so the edge-to-null rule isn't applied again here.
        this.minHeight = minHeight != -1 ? minHeight : null;

        int maxHeight = bundle.getInt("f_max_height_value", -1);
        this.maxHeight = maxHeight != -1 ? maxHeight : null;

        int minAge = bundle.getInt("f_min_age_value", -1);
        this.minAge = minAge != -1 ? minAge : null;

        int maxAge = bundle.getInt("f_max_age_value", -1);
        this.maxAge = maxAge != -1 ? maxAge : null;

    }

    /**
     * Writes entities as ids and enums as ordinals, which lets load rebuild an equal filter.
     * remote is always written. MixFilter relies on the key names shared with the other filters.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("f_remote", remote);

        if (text != null)
            bundle.putString("f_query", text);

        if (sex != null)
            bundle.putInt("f_sex", sex);

        if (state != null)
            bundle.putLong("f_state_id", state.getId());

        if (city != null)
            bundle.putLong("f_city_id", city.getId());

        if (pro != null)
            bundle.putLong("f_pro_level_id", pro.getId());

        if (occupation != null)
            bundle.putLong("f_occupation_id", occupation.getId());

        if (career != null)
            bundle.putLong("f_career_id", career.getId());

        if (language != null)
            bundle.putLong("f_language_id", language.getId());

        if (time != null)
            bundle.putLong("f_time_id", time.getId());

        if (work != null)
            bundle.putLong("f_work_id", work.getId());

        if (children != null)
            bundle.putInt("f_children", children);

        if (skinColor != null)
            bundle.putInt("f_skin_color_id", skinColor.ordinal());

        if (eyesColor != null)
            bundle.putInt("f_eyes_color_id", eyesColor.ordinal());

        if (physique != null)
            bundle.putInt("f_physique_id", physique.ordinal());

        if (maritalStatus != null)
            bundle.putInt("f_marital_status_id", maritalStatus.ordinal());

        if (minHeight != null)
            bundle.putInt("f_min_height_value", minHeight);

        if (maxHeight != null)
            bundle.putInt("f_max_height_value", maxHeight);

        if (minAge != null)
            bundle.putInt("f_min_age_value", minAge);

        if (maxAge != null)
            bundle.putInt("f_max_age_value", maxAge);
        return bundle;
    }

    /**
     * Shortcut for query(this).
     */
    public List<User> query() {
        return query(this);
    }

    /**
     * Builds one ActiveAndroid SELECT over User and runs it synchronously on the calling thread.
     */
    public static List<User> query(EmployeesFilter f) {
        From from = new Select().from(User.class).as("u");
        // Joined unconditionally because the ORDER BY uses lv.level. Users with no matching level
        // row drop out.
        from.join(Level.class).as("lv").on("u.fk_level = lv.id");

        // Joined only when a clause below uses alias e. Joining it always would drop users with no
        // education profile.
        if (f.getPro() != null || f.getOccupation() != null)
            from.join(EduLevel.class).as("e").on("u.fk_edu_profile = e.id");

        // Link table from users to careers, matched on c.fk_course further down.
        if (f.getCareer() != null)
            from.join(CareerR.class).as("c").on("c.fk_user = u.id");

        // Link table from users to languages, matched on l.fk_language further down.
        if (f.getLanguage() != null)
            from.join(LanguageR.class).as("l").on("l.fk_user = u.id");

        // Always joined because the final work or main clause always refers to alias s.
        from.join(Schedule.class).as("s").on("s.fk_user = u.id");

        // Matches the text as a substring of "first last", built with SQLite's || operator. The
        // value is bound as a parameter, but % and _ inside it still act as LIKE wildcards. For
        // example, "Ana P" matches "Ana Perez".
        if (f.getText() != null)
            from.and("u.first_name||' '||u.last_name LIKE ?", "%" + f.getText() + "%");

        if (f.getSex() != null)
            from.and("u.sex = ?", f.getSex());

        if (f.getCity() != null)
            from.and("u.fk_city = ?", f.getCity().getId());

        if (f.getState() != null)
            from.and("u.fk_state = ?", f.getState().getId());

        if (f.getChildren() != null)
            from.and("u.children = ?", f.getChildren());

        // Enums are compared by ordinal, the same encoding used in bundles. A row matches only if
        // the column stores that ordinal.
        if (f.getSkinColor() != null)
            from.and("u.skin_color = ?", f.getSkinColor().ordinal());

        if (f.getEyesColor() != null)
            from.and("u.eyes_color = ?", f.getEyesColor().ordinal());

        if (f.getPhysique() != null)
            from.and("u.physique = ?", f.getPhysique().ordinal());

        if (f.getMaritalStatus() != null)
            from.and("u.marital_status = ?", f.getMaritalStatus().ordinal());

        // Age and height bounds are inclusive. An edge value was already turned into null by the
        // setters, so it adds no clause.
        if (f.getMinAge() != null)
            from.and("u.age >= ?", f.getMinAge());
        if (f.getMaxAge() != null)
            from = from.and("u.age <= ?", f.getMaxAge());
        if (f.getMinHeight() != null)
            from.and("u.height >= ?", f.getMinHeight());
        if (f.getMaxHeight() != null)
            from.and("u.height <= ?", f.getMaxHeight());
        // Education criteria filter the joined profile row e, not the user row.
        if (f.getPro() != null)
            from.and("e.fk_pro_level = ?", f.getPro().getId());
        if (f.getOccupation() != null)
            from.and("e.fk_occupation = ?", f.getOccupation().getId());
        if (f.getCareer() != null)
            from.and("c.fk_course = ?", f.getCareer().getId());
        if (f.getLanguage() != null)
            from.and("l.fk_language = ?", f.getLanguage().getId());
        // Time and work are both checked on the same joined schedule row s.
        if (f.getTime() != null)
            from.and("s.fk_time = ?", f.getTime().getId());
        // With a trade, any of the user's schedule rows with that fk_work qualifies. Without one,
        // only rows flagged main are kept.
        if (f.getWork() != null)
            from.and("s.fk_work = ?", f.getWork().getId());
        else
            from.and("s.main = 1");

        // Applied to every search, so users with show_profile other than 1 never appear.
        from.and("u.show_profile = 1");

        // Sorts by balance first. is_checked, score, evaluators, level and points each only break
        // ties left by the columns before them.
        from.orderBy("u.balance DESC, u.is_checked DESC, u.score DESC, u.evaluators DESC, lv.level DESC, u.points DESC");

        return from.execute();
    }

}
