/*
 * Keeps one user account as an ActiveAndroid row in tb_user, which Gson also fills from JSON under
 * the serialized keys. The profile setters compare the new value with the stored one and, only on
 * a change, pass that field's index to on. Whois indices start at WHOIS_SYNC (0) and contact
 * indices at CONTACTS_SYNC (10). clone, whoIsValid, isContactValid and the is...Sync checks read
 * those same indices back from sync. Child lists (languages, careers, history, schedules, offers,
 * invitations) load lazily through getMany on fk_user and are saved or deleted row by row as they
 * change. merge copies a server copy over a stored user, and postDeserialize saves the user before
 * linking and saving each child.
 */
package com.ralmefen.app.entity;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.ralmefen.app.AppActivity;
import com.ralmefen.app.R;
import com.ralmefen.app.service.gson.annotation.Active;
import com.ralmefen.app.service.gson.extras.interceptors.Intercept;
import com.ralmefen.app.service.orm.Entity;
import com.ralmefen.app.ui.util.DateUtils;
import com.ralmefen.app.ui.util.ImageUtils;
import com.ralmefen.app.utils.Security;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.joda.time.Interval;
import org.joda.time.LocalDate;

@Active(id = false)
@Table(name = "tb_user")
@Intercept(postDeserialize = UserValidator.class)
public class User extends Entity<User> {

    /**
     * TextUtils.isEmpty catches null, so no exception is thrown. Pattern.matches tests the whole
     * string, so "ana_1" passes while "ana b" fails on the space.
     */
    public static boolean isUsernameValid(String username) {
        return !TextUtils.isEmpty(username) &&
                Pattern.matches("\\w+", username);
    }

    /**
     * Only null or empty text is rejected; there is no length or content rule.
     */
    public static boolean isPasswordValid(String password) {
        return !TextUtils.isEmpty(password);
    }

    @Deprecated
    public static boolean isDniValid(String dni) {
        // Pattern.matches anchors the whole string, so exactly eleven digits are needed. A
        // ten-digit string fails before DateUtils.isDateValid is ever asked.
        return !TextUtils.isEmpty(dni) &&
                Pattern.matches("\\d{11}", dni) &&
                DateUtils.isDateValid(dni);
    }

    /**
     * Both halves read sync, so a user with any of their sync bits set is reported invalid even
     * when every field is filled.
     */
    public static boolean isValid(final User usr) {
        return whoIsValid(usr) && isContactValid(usr);
    }

    public static boolean whoIsValid(final User user) {
        // 0xBB covers bits 0, 1, 3, 4, 5 and 7. These are the indices that setFirstName,
        // setLastName, setBirthday, setSex, setImage and setState pass to on. Those bits must all
        // be clear, both names non-empty, and state and city set. The user must not be null, since
        // sync is read first.
        return (user.sync & 0xBB) == 0 //whois
                && !TextUtils.isEmpty(user.getFirstName())
                && !TextUtils.isEmpty(user.getLastName())
                && user.getState() != null
                && user.getCity() != null;
    }

    public boolean isContactValid() {
        return isContactValid(this);
    }

    public static boolean isContactValid(final User user) {
        // 0xFC00 covers bits 10 to 15. These are the indices of the mail, phone and cellphone
        // setters and their three show toggles, the same mask isContactsSync builds. Past that,
        // one of the three contacts must pass its ContactString check.
        return (user.sync & 0xFC00) == 0 //contacts
                && (ContactString.isMailValid(user.getMail()) ||
                ContactString.isPhoneValid(user.getPhone()) ||
                ContactString.isMobileValid(user.getCellphone()));
    }

    /**
     * These are bit indices into sync. FRIENDS_SYNC and OFFER_SYNC equal the indices addInvitation
     * and addOffer pass to on (29 and 28). LOCATION_SYNC opens the four bits 6 to 9 used by
     * country, state, city and neighbourhood.
     */
    private static final int FRIENDS_SYNC = 29;
    private static final int OFFER_SYNC = 28;
    private static final int LOCATION_SYNC = 6;
    private static final int WHOIS_SYNC = 0;
    private static final int CONTACTS_SYNC = 10;

    public static User getAccountByName(String username) {
        // SQLite's NOCASE collation makes the match ignore letter case, so "Ana" finds a row
        // stored as "ana".
        return new Select().from(User.class)
                .where("username = ? COLLATE NOCASE", username)
                .executeSingle();
    }

    public static User getLastSession() {
        // Among rows where both is_session_open and sign_in are true, the newest last_sign_in
        // comes first, so the account signed in most recently wins.
        return new Select().from(User.class)
                .where("is_session_open")
                .and("sign_in")
                .orderBy("last_sign_in DESC")
                .executeSingle();
    }

    public static List<User> getLocalAccounts() {
        // Every account with sign_in set is returned, whatever its session state.
        return new Select().from(User.class)
                .where("sign_in")
                .execute();
    }

    @Column(name = "username")
    @SerializedName("user")
    @Expose(serialize = false)
    private String username;
    /**
     * checkPassword compares this against Security.a2md5 of the typed text, so it must hold that
     * form rather than the plain password.
     */
    @Column(name = "password")
    @SerializedName("pwd")
    @Expose(serialize = false)
    private String password;
    /**
     * Starts true, so a new User reports an invalid token until setInvalidToken(false) is called.
     */
    @Column(name = "invalid_token")
    private boolean invalidToken = true;
    /**
     * Changed only by open and close, both of which save the row; getLastSession filters on it.
     */
    @Column(name = "is_session_open")
    private boolean isSessionOpen;
    @Column(name = "token")
    @Expose(serialize = false)
    private String token;
    /**
     * hasCoins is true only for a balance above zero; merge copies it from the server copy.
     */
    @Column(name = "balance")
    @SerializedName("saldo")
    @Expose(serialize = false)
    private double balance;
    @Column(name = "balance_expires")
    @SerializedName("saldo_vence")
    @Expose(serialize = false)
    private Date balanceExpires;
    @Column(name = "first_name")
    @SerializedName("first_name")
    @Expose
    private String firstName;
    @Column(name = "last_name")
    @SerializedName("last_name")
    @Expose
    private String lastName;
    /**
     * superuser, trade and isVerified are Integers where 1 means yes. null or any other value
     * reads as no through their getters.
     */
    @Column(name = "is_superuser")
    @SerializedName("is_superuser")
    @Expose
    private Integer superuser;
    @Column(name = "is_trade")
    @SerializedName("is_commercial")
    @Expose
    private Integer trade;

    /**
     * Starts at 1, so a new User is active. isActive unboxes it, so it must not be null when read.
     */
    @Column(name = "is_enable")
    @SerializedName("is_active")
    @Expose
    private Integer active = 1;
    @Column(name = "is_checked")
    @SerializedName("is_verified")
    @Expose(serialize = false)
    private Integer isVerified;
    @Column(name = "last_sign_in")
    private Date lastSignIn;
    /**
     * 0 means male and 1 female, matching the JSON key is_woman. null or -1 means unknown, which
     * isMale returns as null.
     */
    @Column(name = "sex")
    @SerializedName("is_woman")
    @Expose
    private Integer sex;
    /**
     * Holds the avatar as Base64 text; getImage decodes it into the bitmap cache.
     */
    @Column(name = "image")
    @SerializedName("avatar")
    @Expose
    private String image;
    @Column(name = "sign_in")
    private boolean signIn;
    @Deprecated
    private Integer isEmployee;
    /**
     * A cached value from DateUtils.ageOf(birthday). getAge fills it on first read, and
     * setBirthday, setLastSignIn and merge recompute it.
     */
    @Column(name = "age")
    private Integer age;
    @Column(name = "birthday")
    @SerializedName("nacimiento")
    @Expose
    private Date birthday;

    /**
     * Not a column; setDni derives the birthday from it.
     */
    @Deprecated
    private String dni;

    /**
     * Deleting the referenced City row sets fk_city to null, and a changed id cascades into it.
     * The state, country, membership, level and edu-level columns use the same actions.
     */
    @Column(name = "fk_city",
            onDelete = Column.ForeignKeyAction.SET_NULL,
            onUpdate = Column.ForeignKeyAction.CASCADE)
    @SerializedName("fk_Estado")
    @Expose
    private City city;

    @Column(name = "neighbourhood")
    @SerializedName("zone")
    @Expose
    private String neighbourhood;

    @Column(name = "fk_state",
            onDelete = Column.ForeignKeyAction.SET_NULL,
            onUpdate = Column.ForeignKeyAction.CASCADE)
    @SerializedName("fk_Provincia")
    @Expose

    private State state;
    @Column(name = "fk_country",
            onDelete = Column.ForeignKeyAction.SET_NULL,
            onUpdate = Column.ForeignKeyAction.CASCADE)
    @SerializedName("fk_Pais")
    @Expose

    private Country country;
    /**
     * The getters return the wrapper's toString, and the setters build a new ContactString only
     * when the text differs.
     */
    @Column(name = "mail")
    @SerializedName("email")
    @Expose
    private ContactString mail;
    @Deprecated
    private ContactString mail2;
    /**
     * 1 means shown; null or 0 reads as hidden. showProfile is the exception, where null reads as
     * shown.
     */
    @Column(name = "show_mail")
    @SerializedName("show_mail")
    @Expose
    private Integer showMail;

    @Column(name = "phone")
    @SerializedName("fijo_privado")
    @Expose
    private ContactString phone;
    @Deprecated
    private ContactString phone2;
    @Column(name = "show_phone")
    @SerializedName("show_phone")
    @Expose
    private Integer showPhone;

    @Column(name = "cellphone")
    @SerializedName("movil_privado")
    @Expose
    private ContactString cellphone;
    @Deprecated
    private ContactString cellphone2;
    @Column(name = "show_mobile")
    @SerializedName("show_mobile")
    @Expose
    private Integer showMobile;

    @Column(name = "show_profile")
    @SerializedName("show_profile")
    @Expose
    private Integer showProfile;

    /**
     * getHeight reads both null and 0 as unset.
     */
    @Column(name = "height")
    @SerializedName("estatura")
    @Expose
    private Integer height;

    @Column(name = "skin_color")
    @SerializedName("color_piel")
    @Expose
    private SkinColor skinColor;

    @Column(name = "eyes_color")
    @SerializedName("color_ojos")
    @Expose
    private EyesColor eyesColor;

    @Column(name = "physique")
    @SerializedName("complexion")
    @Expose
    private Physique physique;

    @Column(name = "marital_status")
    @SerializedName("estado_social")
    @Expose
    private MaritalStatus maritalStatus;

    /**
     * 1 means yes and 0 no; null or -1 is unknown, which hasChildren returns as null.
     */
    @Column(name = "children")
    @SerializedName("hijos")
    @Expose
    private Integer children;

    @Column(name = "about_me")
    @SerializedName("about")
    @Expose
    private String aboutMe;

    @Column(name = "curriculum_html")
    @SerializedName("profile_pro")
    @Expose(serialize = false)
    private String curriculumHTML;

    @Column(name = "points")
    @SerializedName("booms")
    @Expose(serialize = false)
    private Integer points;

    @Column(name = "likes")
    @SerializedName("likes")
    @Expose(serialize = false)
    private Integer likes;

    @Column(name = "score")
    @SerializedName("stars")
    @Expose(serialize = false)
    private Float score;

    @Column(name = "evaluations")
    @SerializedName("total_evaluaciones")
    @Expose(serialize = false)
    private Integer evaluations;

    @Column(name = "evaluators")
    @SerializedName("total_evaluadores")
    @Expose(serialize = false)
    private Integer evaluators;

    /**
     * Has no JSON key, so only local code sets it, through setLastRequest.
     */
    @Column(name = "last_request")
    private Date lastRequest;

    @Column(name = "access")
    @SerializedName("no_accesos")
    @Expose(serialize = false)
    private Integer access;
    @Column(name = "access_percent")
    @SerializedName("pcnt_acceso")
    @Expose(serialize = false)
    private Float access_percent;
    @Column(name = "fk_membership",
            onDelete = Column.ForeignKeyAction.SET_NULL,
            onUpdate = Column.ForeignKeyAction.CASCADE)
    @SerializedName("fk_Membresia")
    @Expose(serialize = false)

    private Membership membership;
    @Column(name = "fk_level",
            onDelete = Column.ForeignKeyAction.SET_NULL,
            onUpdate = Column.ForeignKeyAction.CASCADE)
    @SerializedName("fk_Nivel")
    @Expose(serialize = false)

    private Level level;
    @Column(name = "account_date")
    @SerializedName("date_joined")
    @Expose(serialize = false)
    private Date accountDate;

    @Column(name = "fk_edu_profile",
            onUpdate = Column.ForeignKeyAction.CASCADE,
            onDelete = Column.ForeignKeyAction.SET_NULL)
    @SerializedName("lvlpro")
    @Expose
    private EduLevel eduLevel;

    @SerializedName("idioms")
    @Expose

    private List<LanguageR> languages;

    @SerializedName("titles")
    @Expose

    private List<CareerR> careerRs;

    @SerializedName("laboral_history")
    @Expose

    private List<Record> history;

    @SerializedName("jobs")
    @Expose

    private List<Schedule> schedules;

    @SerializedName("offers")
    @Expose

    private List<Offer> offers;

    @SerializedName("invitations")
    @Expose

    private List<ToInviteEntity> invitations;

    /**
     * isNewContact and isLock read contact and lock as true only when they equal 1.
     */
    @SerializedName("is_contact")
    @Expose

    private int contact;

    @SerializedName("lock")
    @Expose

    private int lock;

    /**
     * postDeserialize links contacts and messages to this user and saves them; no getter loads
     * them from the table.
     */
    @SerializedName("contacts")
    @Expose(serialize = false)

    private List<MyContact> contacts;

    @SerializedName("notifications")
    @Expose(serialize = false)

    private List<Message> messages;

    @SerializedName("invited")
    @Expose(serialize = false)
    private int isInvited;

    /**
     * These local-only flags are set once by sawMyOffersWizard, sawMyWorksWizard and
     * noShowCurriculumWarning, each of which saves the row at once.
     */
    @Column(name = "offers_wizard")
    private boolean myOffersWizard;

    @Column(name = "works_wizard")
    private boolean myWorksWizard;

    @Column(name = "no_show_curriculum_warning")
    private boolean noShowCurriculumWarning = false;

    /**
     * Decoded cache of image, not stored. merge resets it to null so the next getImage decodes the
     * new text.
     */
    private Bitmap bitmap;

    public User() {
        // A new User starts from these preset sync and esync words. The whois, contact and
        // is...Sync checks read sync, so their answers for a fresh object come from this start
        // value until on changes it.
        sync = -1073741829;
        esync = 3;
    }

    public boolean isFriendsSync() {
        // Tests index 29, the one addInvitation passes to on.
        return !bit(FRIENDS_SYNC);
    }

    public boolean isLocationSync() {
        // Shift binds looser than +, so 1 << LOCATION_SYNC + 1 is 1 << 7. The mask is bits 6 to 9
        // (0x3C0), covering country, state, city and neighbourhood, and the result is true only
        // when all four are clear.
        return (sync & ((1 << LOCATION_SYNC) | (1 << LOCATION_SYNC + 1) | (1 << LOCATION_SYNC + 2) | (1 << LOCATION_SYNC + 3))) == 0;
    }

    @Override
    public User clone() {
        // Builds a partial copy: a fresh User carrying this _id plus each field for which bit(...)
        // is true. The index tested is the one that field's setter passes to on; other fields keep
        // a new User's defaults. References, lists included, are shared rather than copied.
        final User usr = new User();
        usr._id = _id;
        if (bit(WHOIS_SYNC + 0)) usr.firstName = firstName;
        if (bit(WHOIS_SYNC + 1)) usr.lastName = lastName;
        if (bit(WHOIS_SYNC + 2)) usr.dni = dni;
        if (bit(WHOIS_SYNC + 3)) usr.birthday = birthday;
        if (bit(WHOIS_SYNC + 4)) usr.sex = sex;
        if (bit(WHOIS_SYNC + 5)) usr.image = image;
        if (bit(WHOIS_SYNC + 6)) usr.country = country;
        if (bit(WHOIS_SYNC + 7)) usr.state = state;
        if (bit(WHOIS_SYNC + 8)) usr.city = city;
        if (bit(WHOIS_SYNC + 9)) usr.neighbourhood = neighbourhood;
        if (bit(WHOIS_SYNC + 10)) usr.mail = mail;
        if (bit(WHOIS_SYNC + 11)) usr.showMail = showMail;
        if (bit(WHOIS_SYNC + 12)) usr.phone = phone;
        if (bit(WHOIS_SYNC + 13)) usr.showPhone = showPhone;
        if (bit(WHOIS_SYNC + 14)) usr.cellphone = cellphone;
        if (bit(WHOIS_SYNC + 15)) usr.showMobile = showMobile;
        if (bit(WHOIS_SYNC + 16)) usr.height = height;
        if (bit(WHOIS_SYNC + 17)) usr.skinColor = skinColor;
        if (bit(WHOIS_SYNC + 18)) usr.eyesColor = eyesColor;
        if (bit(WHOIS_SYNC + 19)) usr.physique = physique;
        if (bit(WHOIS_SYNC + 20)) usr.maritalStatus = maritalStatus;
        if (bit(WHOIS_SYNC + 21)) usr.children = children;
        if (bit(WHOIS_SYNC + 22)) usr.aboutMe = aboutMe;

        // Indices 23 to 29 match setEduLevel and the add, remove and update methods for careers,
        // languages, history, schedules, offers and invitations.
        if (bit(WHOIS_SYNC + 23)) usr.eduLevel = eduLevel;
        if (bit(WHOIS_SYNC + 24)) usr.careerRs = careerRs;
        if (bit(WHOIS_SYNC + 25)) usr.languages = languages;
        if (bit(WHOIS_SYNC + 26)) usr.history = history;
        if (bit(WHOIS_SYNC + 27)) usr.schedules = schedules;
        if (bit(WHOIS_SYNC + 28)) usr.offers = offers;
        if (bit(WHOIS_SYNC + 29)) usr.invitations = invitations;

        if (bit(WHOIS_SYNC + 30)) usr.showProfile = showProfile;

        // Indices 31, 32 and 33 are the ones setSuperuser, setTrade and setActive pass to on.
        if (bit(WHOIS_SYNC + 31)) usr.superuser = superuser;
        if (bit(WHOIS_SYNC + 32)) usr.trade = trade;
        if (bit(WHOIS_SYNC + 33)) usr.active = active;
        return usr;
    }

    @Override
    public String toString() {
        // A null name prints as the text null.
        return getFirstName() + " " + getLastName();
    }

    public String getContactsString() {
        final StringBuilder text = new StringBuilder();
        // isContactValid also fails while any contact sync bit is set, so a user with a filled
        // mail can still get this error line.
        if (!isContactValid(this)) {
            text.append("Error! Account without contacts");
        } else {
            if (ContactString.isMailValid(getMail())) {
                text.append("Mail: ");
                text.append(concat(getMail()));
                text.append("\n");
            }
            // Both numbers share one line, cellphone first. With cellphone "555" and phone "777"
            // the line reads "Phone: 555; 777"; an empty phone gives "Phone: 555".
            if (ContactString.isMobileValid(getCellphone()) ||
                    ContactString.isPhoneValid(getPhone())) {
                text.append("Phone: ");
                text.append(concat(cellphone, phone));
                text.append("\n");
            }
        }
        return text.toString();
    }

    /**
     * Only arguments that are non-null and whose toString is non-empty are joined with "; ", so
     * blanks leave no stray separator. With none left, the result is "".
     */
    private String concat(final Object... params) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < params.length; i++) {
            if (params[i] != null && !params[i].toString().isEmpty()) {
                if (sb.length() > 0) sb.append("; ");
                sb.append(params[i]);
            }
        }
        return sb.toString();
    }

    public boolean hasMails() {
        return ContactString.isMailValid(getMail());
    }

    public boolean isValid() {
        return isValid(this);
    }

    public boolean isContactsSync() {
        // The mask is bits 10 to 15 (0xFC00), the same one isContactValid tests.
        return (sync & ((1 << CONTACTS_SYNC + 0)
                | (1 << CONTACTS_SYNC + 1)
                | (1 << CONTACTS_SYNC + 2)
                | (1 << CONTACTS_SYNC + 3)
                | (1 << CONTACTS_SYNC + 4)
                | (1 << CONTACTS_SYNC + 5))) == 0;
    }

    public boolean isInvalidToken() {
        return invalidToken;
    }

    public void setInvalidToken(final boolean invalidToken) {
        this.invalidToken = invalidToken;
    }

    public boolean isSignIn() {
        return signIn;
    }

    public void setSignIn(final boolean signIn) {
        this.signIn = signIn;
    }

    public void open() {
        // A single SQL update clears is_session_open on every other row before this one is marked
        // and saved. Afterwards getLastSession can find no open session but this one.
        new Update(User.class).set("is_session_open = 0").where("id <> ?", getId()).execute();
        isSessionOpen = true;
        save();
    }

    public void close() {
        isSessionOpen = false;
        save();
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(final String usr) {
        username = usr;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Date getLastSignIn() {
        return lastSignIn;
    }

    public int getOfflineDays() {
        int offline = -1;
        // A null lastSignIn throws in getTime. A sign-in after today's local midnight makes
        // Interval reject an end before its start. In both cases the catch leaves -1.
        try {
            // LocalDate.now().toDate() is today's local midnight, so the count runs to the start
            // of today. A sign-in three days ago at 18:00 gives 2 days 6 hours, which
            // getStandardDays cuts to 2.
            Date now = LocalDate.now().toDate();
            Interval interval = new Interval(lastSignIn.getTime(), now.getTime());
            offline = (int) interval.toDuration().getStandardDays();
        } catch (Exception e) {
            // no valid last sign in: keep -1
        }
        return offline;
    }

    public void setLastSignIn(final Date lastSignIn) {
        this.lastSignIn = lastSignIn;
        // The age is recomputed from birthday; when birthday is null, age keeps its old value.
        updateAge();
    }

    @Deprecated
    public boolean isEmployee() {
        // Unboxes isEmployee, so it must have been set through setEmployee first.
        return isEmployee == 1;
    }

    @Deprecated
    public void setEmployee(boolean isEmployee) {
        this.isEmployee = isEmployee ? 1 : 0;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        // TextUtils.equals handles null, so null can be stored as a new name, and setting the same
        // name again does not call on.
        if (!TextUtils.equals(this.firstName, firstName)) {
            this.firstName = firstName;
            on(WHOIS_SYNC + 0);
        }
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        if (!TextUtils.equals(this.lastName, lastName)) {
            this.lastName = lastName;
            on(WHOIS_SYNC + 1);
        }
    }

    public Date getAccountDate() {
        return accountDate;
    }

    public Date getLastRequest() {
        return lastRequest;
    }

    public void setLastRequest(final Date requestDate) {
        lastRequest = requestDate;
    }

    public boolean hasCoins() {
        return balance > 0;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(final double balance) {
        this.balance = balance;
    }

    public Date getExpiresDate() {
        return balanceExpires;
    }

    public void setBalanceExpires(Date balanceExpires) {
        this.balanceExpires = balanceExpires;
    }

    public Boolean isMale() {
        // Reads 0 as male, null or -1 as unknown, and any other value, such as 1, as female.
        return sex == null || sex == -1 ? null : sex == 0;
    }

    public void setSex(boolean isMale) {
        int sex_ = isMale ? 0 : 1;
        // true maps to 0 and false to 1. On a null sex the first call always counts as a change.
        if (sex == null || sex != sex_) {
            sex = sex_;
            on(WHOIS_SYNC + 4);
        }
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(final Date birthday) {
        // On a null birthday the first call always counts as a change, even when the new value is
        // null too. The age is then recomputed.
        if (this.birthday == null || !this.birthday.equals(birthday)) {
            this.birthday = birthday;
            on(WHOIS_SYNC + 3);
            updateAge();
        }
    }

    public Bitmap getImage() {
        // The image is decoded once and the Bitmap cached. Later calls return that cache until
        // merge clears it or setImage(Bitmap) replaces it.
        if (bitmap == null) bitmap = ImageUtils.base64ToBitmap(image);
        return bitmap;
    }

    public void setImage(final Bitmap picture) {
        // Both forms are kept: Base64 is what the column and JSON hold, and the Bitmap spares
        // getImage a decode.
        image = ImageUtils.bitmapToBase64(picture);
        bitmap = picture;
        on(WHOIS_SYNC + 5);
    }

    public void setImage(final String base64) {
        image = base64;
        on(WHOIS_SYNC + 5);
    }

    public boolean hasImage() {
        // Empty Base64 text counts as no image, the same as null.
        return image != null && !image.isEmpty();
    }

    public Integer getAge() {
        // The age is computed lazily; it stays null while birthday is null.
        if (age == null) updateAge();
        return age;
    }

    private void updateAge() {
        if (birthday != null)
            age = DateUtils.ageOf(birthday);
    }

    @Deprecated
    public String getDni() {
        return dni;
    }

    @Deprecated
    public void setDni(final String dni) {
        // null and unchanged values are ignored. A non-empty value first sets the birthday from
        // DateUtils.dniToDate, which marks index 3 through setBirthday, and index 2 is marked
        // after that.
        if (dni != null && !dni.equals(this.dni)) {
            this.dni = dni;
            if (!dni.isEmpty()) {
                setBirthday(DateUtils.dniToDate(dni));
            }
            on(WHOIS_SYNC + 2);
        }
    }

    public String getMail() {
        // A missing mail gives null rather than an empty string.
        return mail == null ? null : mail.toString();
    }

    public void setMail(final String mail) {
        // A null current mail counts as a change, so the first call always wraps the text, even
        // null, in a new ContactString and marks index 10.
        if (this.mail == null || !this.mail.toString().equals(mail)) {
            this.mail = new ContactString(mail);
            on(CONTACTS_SYNC + 0);
        }
    }

    public boolean isShowMail() {
        return showMail != null && showMail == 1;
    }

    public void setShowMail(boolean showMail) {
        // XOR fires only when the stored reading differs from the request. With showMail null
        // (read as false), setShowMail(false) changes nothing and leaves it null, while true
        // stores 1 and marks index 11.
        if (isShowMail() ^ showMail) {
            this.showMail = showMail ? 1 : 0;
            on(CONTACTS_SYNC + 1);
        }
    }

    public String getPhone() {
        return phone == null ? null : phone.toString();
    }

    public void setPhone(final String phone) {
        if (this.phone == null || !this.phone.toString().equals(phone)) {
            this.phone = new ContactString(phone);
            on(CONTACTS_SYNC + 2);
        }
    }

    public boolean isShowPhone() {
        return showPhone != null && showPhone == 1;
    }

    public void setShowPhone(boolean showPhone) {
        if (isShowPhone() ^ showPhone) {
            this.showPhone = showPhone ? 1 : 0;
            on(CONTACTS_SYNC + 3);
        }
    }

    public String getCellphone() {
        return cellphone == null ? null : cellphone.toString();
    }

    public void setCellphone(final String cellphone) {
        if (this.cellphone == null || !this.cellphone.toString().equals(cellphone)) {
            this.cellphone = new ContactString(cellphone);
            on(CONTACTS_SYNC + 4);
        }
    }

    public boolean isShowMobile() {
        return showMobile != null && showMobile == 1;
    }

    public void setShowMobile(boolean showMobile) {
        if (isShowMobile() ^ showMobile) {
            this.showMobile = showMobile ? 1 : 0;
            on(CONTACTS_SYNC + 5);
        }
    }

    public boolean isShowProfile() {
        // Unlike the other show flags, null reads as shown, so setShowProfile(true) on a null
        // value changes nothing.
        return showProfile == null || showProfile == 1;
    }

    public void setShowProfile(boolean showProfile) {
        if (isShowProfile() ^ showProfile) {
            this.showProfile = showProfile ? 1 : 0;
            on(WHOIS_SYNC + 30);
        }
    }

    public void showProfile() {
        // Sets the flag directly, without passing index 30 to on as setShowProfile does;
        // hideProfile works the same way.
        showProfile = 1;
    }

    public void hideProfile() {
        showProfile = 0;
    }

    public Integer getHeight() {
        // 0 is treated like null, so callers never see a zero height.
        return height == null || height == 0 ? null : height;
    }

    public void setHeight(Integer height) {
        // The comparison handles null on both sides, so a height can be cleared to null, and index
        // 16 is marked only on a real change.
        if (this.height == null ? height != null : !this.height.equals(height)) {
            this.height = height;
            on(WHOIS_SYNC + 16);
        }
    }

    public SkinColor getSkinColor() {
        return skinColor;
    }

    public void setSkinColor(SkinColor skinColor) {
        // null is ignored here and in the eye, physique and marital setters, so those values can
        // be changed but never cleared this way.
        if (skinColor != null && !skinColor.equals(this.skinColor)) {
            this.skinColor = skinColor;
            on(WHOIS_SYNC + 17);
        }
    }

    public EyesColor getEyesColor() {
        return eyesColor;
    }

    public void setEyesColor(EyesColor eyesColor) {
        if (eyesColor != null && !eyesColor.equals(this.eyesColor)) {
            this.eyesColor = eyesColor;
            on(WHOIS_SYNC + 18);
        }
    }

    public Physique getPhysique() {
        return physique;
    }

    public void setPhysique(Physique physique) {
        if (physique != null && !physique.equals(this.physique)) {
            this.physique = physique;
            on(WHOIS_SYNC + 19);
        }
    }

    public MaritalStatus getMaritalStatus() {
        return maritalStatus;
    }

    public void setMaritalStatus(MaritalStatus maritalStatus) {
        if (maritalStatus != null && !maritalStatus.equals(this.maritalStatus)) {
            this.maritalStatus = maritalStatus;
            on(WHOIS_SYNC + 20);
        }
    }

    public String getAboutMe() {
        // Empty text reads as null, so callers only need a null check.
        return (aboutMe == null || aboutMe.isEmpty()) ? null : aboutMe;
    }

    public void setAboutMe(String about) {
        // null is ignored but an empty string is stored, which getAboutMe then reads back as null.
        if (about != null && !about.equals(aboutMe)) {
            aboutMe = about;
            on(WHOIS_SYNC + 22);
        }
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public String getCurriculumHTML() {
        return curriculumHTML;
    }

    public Boolean hasChildren() {
        // null and -1 both read as unknown, so only 1 gives true.
        return children == null || children == -1 ? null : children == 1;
    }

    public void setChildren(Boolean hasChildren) {
        // null input is ignored. true stores 1 and false 0, and index 21 is marked only when the
        // reading changes, for example from unknown to false.
        if (hasChildren != null && !hasChildren.equals(hasChildren())) {
            children = hasChildren ? 1 : 0;
            on(WHOIS_SYNC + 21);
        }
    }

    public float getAccess_percent() {
        // Unboxes the Float, so access_percent must be set before it is read.
        return access_percent;
    }

    public void setAccess_percent(float access_percent) {
        this.access_percent = access_percent;
    }

    public boolean isSuperuser() {
        // Only 1 reads as a superuser; null and 0 read as not.
        return superuser != null && superuser == 1;
    }

    public void setSuperuser(boolean superuser) {
        // The flag and index 31 change only when the stored reading differs; setTrade and
        // setActive follow the same rule with 32 and 33.
        if (isSuperuser() ^ superuser) {
            this.superuser = superuser ? 1 : 0;
            on(WHOIS_SYNC + 31);
        }
    }

    public boolean isTrade() {
        return trade != null && trade == 1;
    }

    public void setTrade(boolean trade) {
        if (isTrade() ^ trade) {
            this.trade = trade ? 1 : 0;
            on(WHOIS_SYNC + 32);
        }
    }

    public boolean isActive() {
        // Unboxes active directly, so only 1 reads as active.
        return active == 1;
    }

    public void setActive(boolean isActive) {
        if (isActive() ^ isActive) {
            this.active = isActive ? 1 : 0;
            on(WHOIS_SYNC + 33);
        }
    }

    public boolean isVerified() {
        return isVerified != null && isVerified == 1;
    }

    public void setVerified(boolean isChecked) {
        // The flag changes without calling on, so sync is left untouched, unlike setSuperuser and
        // setTrade.
        if (isVerified() ^ isChecked) {
            this.isVerified = isChecked ? 1 : 0;
        }
    }

    public void setLevel(Level level) {
        // Only the reference is replaced; no index is marked, and setMembership behaves the same.
        if (this.level == null || !this.level.equals(level)) {
            this.level = level;
        }
    }

    public void setMembership(Membership membership) {
        if (this.membership == null || !this.membership.equals(membership)) {
            this.membership = membership;
        }
    }

    public Membership getMembership() {
        return this.membership;
    }

    public Level getLevel() {
        return this.level;
    }

    public int getPoints() {
        // These counters are Integers unboxed to primitives, so each one must be set, from JSON or
        // its setter, before it is read.
        return points;
    }

    public void setPoints(final int points) {
        this.points = points;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public float getScore() {
        return score;
    }

    public void setScore(final float score) {
        this.score = score;
    }

    public int getEvaluations() {
        return evaluations;
    }

    public void setEvaluations(final int evaluations) {
        this.evaluations = evaluations;
    }

    public int getEvaluators() {
        return evaluators;
    }

    public void setEvaluators(final int evaluators) {
        this.evaluators = evaluators;
    }

    public String getToken() {
        return token;
    }

    public State getState() {
        return state;
    }

    public void sawMyOffersWizard() {
        // The flag is saved at once, so the choice is kept in the table past this object's
        // lifetime.
        myOffersWizard = true;
        save();
    }

    public boolean isMyOffersWizard() {
        return myOffersWizard;
    }

    public void sawMyWorksWizard() {
        myWorksWizard = true;
        save();
    }

    public boolean isMyWorksWizard() {
        return myWorksWizard;
    }

    public void noShowCurriculumWarning() {
        noShowCurriculumWarning = true;
        save();
    }

    public boolean showCurriculumWarning() {
        return !noShowCurriculumWarning;
    }

    public boolean curriculumIsFilled() {
        // getEduLevel creates an empty EduLevel when none is set, so this never sees null.
        return getEduLevel().isFill();
    }

    public void setState(State state) {
        // null is ignored and index 7 is marked only for a different state; setCity uses 8 and
        // setNeighbourhood 9.
        if (state != null && !state.equals(this.state)) {
            this.state = state;
            on(WHOIS_SYNC + 7);
        }
    }

    public EduLevel getEduLevel() {
        // On first read with none set, a new EduLevel is created and cached; nothing is saved
        // here.
        return eduLevel == null ? (eduLevel = new EduLevel()) : eduLevel;
    }

    public void setEduLevel(EduLevel eduLevel) {
        // null is ignored, but any other value marks index 23 even when it equals the current one.
        if (eduLevel != null) {
            this.eduLevel = eduLevel;
            on(WHOIS_SYNC + 23);
        }
    }

    public boolean isLock() {
        return lock == 1;
    }

    public boolean isNewContact() {
        return contact == 1;
    }

    public List<User> getContacts() {
        // Joins the MyContact rows owned by this user's id and returns the linked users whose
        // entry has is_lock 0. getBlacklist runs the same query with is_lock 1.
        return new Select().from(User.class).as("u").join(MyContact.class).as("c").on("u.id = c.fk_contact").where("c.fk_user = ?", getId()).and("c.is_lock = 0").execute();
    }

    public List<User> getBlacklist() {
        return new Select().from(User.class).as("u").join(MyContact.class).as("c").on("u.id = c.fk_contact").where("c.fk_user = ?", getId()).and("c.is_lock = 1").execute();
    }

    public List<Language> getUnknownLanguages() {
        // Starts from a copy of every Language and removes each one this user already knows.
        // List.remove(Object) drops the first equal entry, so the result depends on
        // Language.equals.
        final List<Language> unknowns = new ArrayList<>(Language.getAll());
        for (LanguageR language : getLanguages())
            unknowns.remove(language.getLang());
        return unknowns;
    }

    public List<LanguageR> getLanguages() {
        // Loaded once from the LanguageR rows whose fk_user points at this user, then cached.
        // Edits go through the cached list, so it stays in step with the table.
        return languages == null ? (languages = getMany(LanguageR.class, "fk_user")) : languages;
    }

    public void addLanguage(final LanguageR language) {
        // Entries equal to one already cached are skipped. A new one gets this user as owner and
        // is saved before index 25 is marked.
        if (!getLanguages().contains(language)) {
            getLanguages().add(language);
            language.setUser(this);
            language.save();
            on(WHOIS_SYNC + 25);
        }
    }

    public void removeLanguage(final LanguageR language) {
        final int i = getLanguages().indexOf(language);
        if (i != -1) removeLanguage(i);
    }

    public void removeLanguage(final int i) {
        // Removes by position from the cached list and deletes the row; a position outside the
        // list throws from List.remove.
        final LanguageR language = getLanguages().remove(i);
        language.delete();
        on(WHOIS_SYNC + 25);
    }

    public void update(final LanguageR language) {
        // The entry is saved and replaced only when an equal one is cached, yet index 25 is marked
        // either way. languages is non-null here because getLanguages has just filled it.
        final int i = getLanguages().indexOf(language);
        if (i != -1) {
            language.save();
            languages.set(i, language);
        }
        on(WHOIS_SYNC + 25);
    }

    public List<Career> getUnknownCareers() {
        // Lists every Career the user has no CareerR for, relying on Career.equals.
        final List<Career> unknowns = new ArrayList<>(Career.getAll());
        for (CareerR careerR : getCareerRs())
            unknowns.remove(careerR.getCareer());
        return unknowns;
    }

    public List<CareerR> getCareerRs() {
        return careerRs == null ? (careerRs = getMany(CareerR.class, "fk_user")) : careerRs;
    }

    public void addCareer(final CareerR careerR) {
        // Careers follow the language pattern, with index 24.
        if (!getCareerRs().contains(careerR)) {
            getCareerRs().add(careerR);
            careerR.setUser(this);
            careerR.save();
            on(WHOIS_SYNC + 24);
        }
    }

    public void removeCareer(final CareerR careerR) {
        final int i = getCareerRs().indexOf(careerR);
        if (i != -1) {
            removeCareer(i);
        }
    }

    public void removeCareer(final int i) {
        final CareerR careerR = getCareerRs().remove(i);
        careerR.delete();
        on(WHOIS_SYNC + 24);
    }

    public void update(final CareerR careerR) {
        // As with languages, index 24 is marked even when the career is not cached.
        final int i = getCareerRs().indexOf(careerR);
        if (i != -1) {
            careerR.save();
            careerRs.set(i, careerR);
        }
        on(WHOIS_SYNC + 24);
    }

    public List<Record> getHistory() {
        return history == null ? (history = getMany(Record.class, "fk_user")) : history;
    }

    public void addRecord(final Record record) {
        // History records follow the same add, remove and update pattern, with index 26.
        if (!getHistory().contains(record)) {
            getHistory().add(record);
            record.setUser(this);
            record.save();
            on(WHOIS_SYNC + 26);
        }
    }

    public void removeRecord(final Record record) {
        final int i = getHistory().indexOf(record);
        if (i != -1) removeRecord(i);
    }

    public void removeRecord(final int i) {
        final Record record = getHistory().remove(i);
        record.delete();
        on(WHOIS_SYNC + 26);
    }

    public void update(final Record record) {
        final int i = getHistory().indexOf(record);
        if (i != -1) {
            record.save();
            history.set(i, record);
        }
        on(WHOIS_SYNC + 26);
    }

    public List<Oficio> getUnknownWork() {
        // Lists every Oficio that is not the work of any of this user's schedules.
        final List<Oficio> unknowns = new ArrayList<>(Oficio.getAll());
        for (Schedule schedule : getSchedules())
            unknowns.remove(schedule.getWork());
        return unknowns;
    }

    public void setSchedules(final List<Schedule> schedules) {
        // This user is saved first when it has no id, so the schedules saved below can point at
        // it. Rows cached but missing from the new list are deleted, each new entry is given this
        // owner and saved, and index 27 is not marked.
        if (getId() == null) save();
        for (int i = 0; i < getSchedules().size(); i++) {
            final Schedule schedule = getSchedules().get(i);
            if (!schedules.contains(schedule)) {
                schedule.delete();
            }
        }
        for (int i = 0; i < schedules.size(); i++) {
            final Schedule schedule = schedules.get(i);
            schedule.setUser(this);
            schedule.save();
        }
        // this.schedules is non-null here, because getSchedules was called in the first loop's
        // condition.
        this.schedules.clear();
        this.schedules.addAll(schedules);
    }

    public List<Schedule> getSchedules() {
        return schedules == null ? (schedules = getMany(Schedule.class, "fk_user")) : schedules;
    }

    public void addSchedule(final Schedule schedule) {
        if (!getSchedules().contains(schedule)) {
            getSchedules().add(schedule);
            schedule.setUser(this);
            schedule.save();
            // The first schedule added becomes main when none is marked. setMainSchedule saves it
            // again through update.
            if (getSchedules().size() == 1 && getMainSchedule() == null) {
                setMainSchedule(schedule);
            }
            on(WHOIS_SYNC + 27);
        }
    }

    public void removeSchedule(final Schedule schedule) {
        final int i = getSchedules().indexOf(schedule);
        if (i != -1) removeSchedule(i);
    }

    public void removeSchedule(final int i) {
        final Schedule schedule = getSchedules().remove(i);
        schedule.delete();
        on(WHOIS_SYNC + 27);
    }

    public void update(final Schedule schedule) {
        // Unlike the other update methods, index 27 is marked only when the schedule was found.
        final int i = getSchedules().indexOf(schedule);
        if (i != -1) {
            schedule.save();
            schedules.set(i, schedule);
            on(WHOIS_SYNC + 27);
        }
    }

    public Schedule getMainSchedule() {
        // Returns the first schedule flagged main, or null when none is or the list is empty.
        for (int i = 0; i < getSchedules().size(); i++) {
            if (getSchedules().get(i).isMain()) {
                return getSchedules().get(i);
            }
        }
        return null;
    }

    public void setMainSchedule(final Schedule schedule) {
        final Schedule old = getMainSchedule();
        // Any other main schedule is cleared and saved before the new one is marked, leaving a
        // single main. update saves only a schedule already in the list, so one not yet added gets
        // the flag in memory only.
        if (old != null && !old.equals(schedule)) {
            old.setMain(false);
            update(old);
        }
        schedule.setMain(true);
        update(schedule);
    }

    public boolean isOffersSync() {
        // Tests index 28, the one addOffer, removeOffer and update(Offer) pass to on.
        return !bit(OFFER_SYNC);
    }

    public Oficio getWork() {
        final Schedule schedule = getMainSchedule();
        // The work comes from the main schedule only, or is null when no schedule is main.
        return schedule == null ? null : schedule.getWork();
    }

    public void setOffers(final List<Offer> offers) {
        if (getId() == null) save();
        for (int i = 0; i < getOffers().size(); i++) {
            final Offer offer = getOffers().get(i);
            if (!offers.contains(offer)) {
                // A dropped offer's filter is deleted before the offer, and only when it has an
                // id, so an unsaved filter is left alone.
                final OfferFilterEntity filter = offer.getFilter();
                if (filter != null && filter.getId() != null)
                    filter.delete();
                offer.delete();
            }
        }
        for (int i = 0; i < offers.size(); i++) {
            final Offer offer = offers.get(i);
            offer.setUser(this);
            offer.save();
        }
        this.offers.clear();
        this.offers.addAll(offers);
    }

    public boolean isOfferEmpty() {
        return getOffers().size() == 0;
    }

    public List<Offer> getOffers() {
        return offers == null ? (offers = getMany(Offer.class, "fk_user")) : offers;
    }

    public void addOffer(final Offer offer) {
        if (!getOffers().contains(offer)) {
            // New offers are inserted at the front, so the list runs newest first.
            getOffers().add(0, offer);
            offer.setUser(this);
            offer.save();
            on(WHOIS_SYNC + 28);
        }
    }

    public void removeOffer(final Offer offer) {
        final int i = getOffers().indexOf(offer);
        if (i != -1) removeOffer(i);
    }

    private void removeOffer(final int i) {
        final Offer offer = getOffers().remove(i);
        offer.delete();
        on(WHOIS_SYNC + 28);
    }

    public void update(final Offer offer) {
        final int i = getOffers().indexOf(offer);
        if (i != -1) {
            offer.save();
            offers.set(i, offer);
        }
        on(WHOIS_SYNC + 28);
    }

    public void justUpdate(final Offer offer) {
        // Does the same as update(Offer) but leaves index 28 unmarked.
        final int i = getOffers().indexOf(offer);
        if (i != -1) {
            offer.save();
            offers.set(i, offer);
        }
    }

    public void setInvitations(final List<ToInviteEntity> invitations) {
        // Replaces the reference without saving rows or marking index 29.
        this.invitations = invitations;
    }

    public List<ToInviteEntity> getInvitations() {
        if (invitations == null) {
            invitations = getMany(ToInviteEntity.class, "fk_user");
        }
        return invitations;
    }

    public boolean addInvitation(final ToInviteEntity invitation) {
        // The owner is set before the duplicate check, so even a rejected invitation points at
        // this user. It is refused when an equal one exists or one shares its guest phone and
        // race. Otherwise it goes to the front, is saved, marks index 29 and returns true.
        invitation.setUser(this);
        for (int i = 0; i < getInvitations().size(); i++) {
            final ToInviteEntity e = getInvitations().get(i);
            if (e.equals(invitation) || (e.getGuestPhone().equals(invitation.getGuestPhone())
                    && e.getRace().equals(invitation.getRace()))) {
                return false;
            }
        }
        getInvitations().add(0, invitation);
        invitation.save();
        on(WHOIS_SYNC + 29);
        return true;
    }

    public void addMessages(final List<Message> messages) {
        if (messages != null && !messages.isEmpty()) {
            // This user is saved first when it has no id, so each message can point at it; a null
            // or empty list does nothing.
            if (getId() == null) save();
            for (int i = 0; i < messages.size(); i++) {
                final Message msg = messages.get(i);
                msg.setTo(this);
                msg.save();
            }
        }
    }

    public City getCity() {
        return city;
    }

    public void setCity(City city) {
        if (city != null && !city.equals(this.city)) {
            this.city = city;
            on(WHOIS_SYNC + 8);
        }
    }

    public String getNeighbourhood() {
        return neighbourhood;
    }

    public void setNeighbourhood(String zone) {
        if (zone != null && !zone.equals(neighbourhood)) {
            neighbourhood = zone;
            on(WHOIS_SYNC + 9);
        }
    }

    public boolean isInvited() {
        return isInvited == 1;
    }

    public void setInvited(boolean isInvited) {
        this.isInvited = isInvited ? 1 : 0;
    }

    public void setInvited(int val) {
        this.isInvited = val;
    }

    public boolean checkPassword(final String plainPassword) {
        // The stored password must not be null, since equals is called on it.
        return password.equals(Security.a2md5(plainPassword));
    }

    public static Employee getEmployee(User u) {
        final Schedule main = u.getMainSchedule();
        // The employee gets the main schedule's work, or a null work when no schedule is main.
        return new Employee(u, main == null ? null : main.getWork());
    }

    public Employee getEmployee() {
        return getEmployee(this);
    }

    @Override
    public void merge(final User e) {
        // Copies the server copy e into this stored user without calling on, so sync is left as it
        // was. username, password, sign-in and session flags, lastSignIn, lastRequest, dni and the
        // wizard flags are untouched.
        this.token = e.token;

        this.firstName = e.firstName;
        this.lastName = e.lastName;
        this.sex = e.sex;
        this.birthday = e.birthday;
        updateAge();
        // An empty incoming image keeps the local one. The bitmap cache is cleared either way, so
        // getImage decodes whatever text remains.
        if (!TextUtils.isEmpty(e.image))
            this.image = e.image;
        this.bitmap = null;
        this.neighbourhood = e.neighbourhood;
        this.city = e.city;
        this.state = e.state;
        this.country = e.country;

        this.mail = e.mail;
        this.showMail = e.showMail;
        this.phone = e.phone;
        this.showPhone = e.showPhone;
        this.cellphone = e.cellphone;
        this.showMobile = e.showMobile;
        this.showProfile = e.showProfile;

        balance = e.balance;
        balanceExpires = e.balanceExpires;

        height = e.height;
        skinColor = e.skinColor;
        eyesColor = e.eyesColor;
        physique = e.physique;
        maritalStatus = e.maritalStatus;
        children = e.children;
        aboutMe = e.aboutMe;

        // These loops must run before the lists are replaced below. Each reads this user's current
        // list, loading it from the table when unset, and deletes every row e lacks, or every row
        // when e's list is null.
        for (int i = 0; i < getLanguages().size(); i++) {
            LanguageR language = getLanguages().get(i);
            if (e.languages == null || !e.languages.contains(language))
                language.delete();
        }

        for (int i = 0; i < getCareerRs().size(); i++) {
            CareerR careerR = getCareerRs().get(i);
            if (e.careerRs == null || !e.careerRs.contains(careerR))
                careerR.delete();
        }

        for (int i = 0; i < getHistory().size(); i++) {
            Record record = getHistory().get(i);
            if (e.history == null || !e.history.contains(record))
                record.delete();
        }

        for (int i = 0; i < getSchedules().size(); i++) {
            Schedule schedule = getSchedules().get(i);
            if (e.schedules == null || !e.schedules.contains(schedule))
                schedule.delete();
        }

        for (int i = 0; i < getOffers().size(); i++) {
            Offer offer = getOffers().get(i);
            if (e.offers == null || !e.offers.contains(offer))
                offer.delete();
        }
        for (int i = 0; i < getInvitations().size(); i++) {
            ToInviteEntity invitation = getInvitations().get(i);
            // Invitations are also deleted when their _id is null or 0, even if e lists them.
            if (invitation._id == null ||
                    (invitation._id != null && invitation._id == 0) ||
                    (e.invitations == null || !e.invitations.contains(invitation)))
                invitation.delete();
        }

        // e's lists are adopted only now; merge itself saves none of their rows.
        this.eduLevel = e.eduLevel;
        this.languages = e.languages;
        this.careerRs = e.careerRs;
        this.history = e.history;
        this.schedules = e.schedules;
        this.contact = e.contact;
        this.lock = e.lock;
        this.contacts = e.contacts;
        this.curriculumHTML = e.curriculumHTML;
        this.offers = e.offers;
        this.invitations = e.invitations;
        this.messages = e.messages;
        this.points = e.points;
        this.likes = e.likes;
        this.score = e.score;
        this.evaluations = e.evaluations;
        this.evaluators = e.evaluators;
        this.access = e.access;
        this.access_percent = e.access_percent;
        this.membership = e.membership;
        this.level = e.level;
        this.accountDate = e.accountDate;
        this.trade = e.trade;
        this.superuser = e.superuser;
        this.active = e.active;
        this.isVerified = e.isVerified;

        this.isInvited = e.isInvited;
    }

    @Override
    public void postDeserialize() {
        // As with an offer's filter: a new education level is saved first and the user again
        // after it, so the user's row stores its id.
        boolean newEduLevel = getEduLevel().getId() == null;
        if (getEduLevel() != null)
            getEduLevel().save();
        // A user without an id is saved here too, so every child saved below has an id to point
        // at.
        if (getId() == null || newEduLevel)
            save();
        int i;

        // Each child list gets this user as owner and is saved. A list the JSON left null is
        // loaded from the table by its getter first.
        for (i = 0; i < getLanguages().size(); i++) {
            LanguageR language = getLanguages().get(i);
            language.setUser(this);
            language.save();
        }

        for (i = 0; i < getCareerRs().size(); i++) {
            CareerR career = getCareerRs().get(i);
            career.setUser(this);
            career.save();
        }

        for (i = 0; i < getHistory().size(); i++) {
            Record record = getHistory().get(i);
            record.setUser(this);
            record.save();
        }

        for (i = 0; i < getSchedules().size(); i++) {
            Schedule to = getSchedules().get(i);
            to.setUser(this);
            to.save();
        }

        for (i = 0; i < getOffers().size(); i++) {
            Offer offer = getOffers().get(i);
            offer.setUser(this);
            offer.save();
        }
        for (i = 0; i < getInvitations().size(); i++) {
            ToInviteEntity invitation = getInvitations().get(i);
            invitation.setUser(this);
            invitation.save();
        }

        if (messages != null && !messages.isEmpty()) {
            for (i = 0; i < messages.size(); i++) {
                final Message msg = messages.get(i);
                msg.setTo(this);
                msg.save();
            }
        }

        if (contacts != null && !contacts.isEmpty()) {
            for (i = 0; i < contacts.size(); i++) {
                final MyContact e = contacts.get(i);
                e.setUser(this);
                e.save();
                // After each incoming contact link is saved, any entry MyContact.unsync returns
                // for this user and that contact is deleted.
                final MyContact unsynced = MyContact.unsync(this, e.getContact());
                if (unsynced != null) unsynced.delete();
            }
        }
    }

    /**
     * Each constant pairs a string resource for display with a one-letter mnemonic.
     */
    public enum MaritalStatus {
        SINGLE(R.string.abc_single, "s"),
        MARRIED(R.string.abc_married, "c"),
        DIVORCED(R.string.abc_divorced, "d"),
        WIDOWED(R.string.abc_widowed, "v");

        public static MaritalStatus getValueOf(final String mnemonic) {
            // Maps a mnemonic letter back to its constant; an unknown letter or null yields null.
            return SINGLE.mnemonic.equals(mnemonic) ? SINGLE :
                    MARRIED.mnemonic.equals(mnemonic) ? MARRIED :
                            DIVORCED.mnemonic.equals(mnemonic) ? DIVORCED :
                                    WIDOWED.mnemonic.equals(mnemonic) ? WIDOWED :
                                            null;
        }

        public final Integer resId;
        public final String mnemonic;

        private MaritalStatus(final int resId, final String mnemonic) {
            this.resId = resId;
            this.mnemonic = mnemonic;
        }

        @Override
        public String toString() {
            // The display text comes from the resource through AppActivity's context, so it
            // follows the app's locale and needs that context to be set.
            return AppActivity.getContext().getResources().getString(resId);
        }

    }

    public enum Physique {
        PHYSIQUE_0(R.string.abc_physique_0, "a"),
        PHYSIQUE_1(R.string.abc_physique_1, "d"),
        PHYSIQUE_2(R.string.abc_physique_2, "l"),
        PHYSIQUE_3(R.string.abc_physique_3, "s"),
        PHYSIQUE_4(R.string.abc_physique_4, "o");

        public static Physique getValueOf(final String mnemonic) {
            // Letters a, d, l, s and o map to PHYSIQUE_0 through PHYSIQUE_4 in order; anything
            // else gives null.
            return PHYSIQUE_0.mnemonic.equals(mnemonic) ? PHYSIQUE_0 :
                    PHYSIQUE_1.mnemonic.equals(mnemonic) ? PHYSIQUE_1 :
                            PHYSIQUE_2.mnemonic.equals(mnemonic) ? PHYSIQUE_2 :
                                    PHYSIQUE_3.mnemonic.equals(mnemonic) ? PHYSIQUE_3 :
                                            PHYSIQUE_4.mnemonic.equals(mnemonic) ? PHYSIQUE_4 :
                                                    null;
        }

        public final Integer resId;
        public final String mnemonic;

        private Physique(final int resId, final String mnemonic) {
            this.resId = resId;
            this.mnemonic = mnemonic;
        }

        @Override
        public String toString() {
            return AppActivity.getContext().getResources().getString(resId);
        }
    }

    public enum EyesColor {
        /**
         * Each constant carries fixed display text next to its resource and mnemonic.
         */
        BROWN(R.string.abc_brown_eyes, "m", "Marrones"),
        BLACK(R.string.abc_black_eyes, "n", "Negros"),
        GREEN(R.string.abc_green_eyes, "v", "Verdes"),
        BLUE(R.string.abc_blue_eyes, "a", "Azules"),
        OTHER(R.string.abc_other_eyes, "o", "Otro");

        public static EyesColor getValueOf(final String mnemonic) {
            return BROWN.mnemonic.equals(mnemonic) ? BROWN :
                    BLACK.mnemonic.equals(mnemonic) ? BLACK :
                            GREEN.mnemonic.equals(mnemonic) ? GREEN :
                                    BLUE.mnemonic.equals(mnemonic) ? BLUE :
                                            OTHER.mnemonic.equals(mnemonic) ? OTHER :
                                                    null;
        }

        public final Integer resId;
        public final String mnemonic;
        public final String text;

        private EyesColor(final int resId, final String mnemonic, final String text) {
            this.resId = resId;
            this.mnemonic = mnemonic;
            this.text = text;
        }

        @Override
        public String toString() {
            // Returns the fixed text field rather than reading resId as the other enums do.
            return text;
        }
    }

    public enum SkinColor {
        /**
         * BLACK and OTHER also exist in EyesColor but are separate constants; "m" here means MIX,
         * while in EyesColor it means BROWN.
         */
        WHITE(R.string.abc_white_skin, "b"),
        MIX(R.string.abc_mix_skin, "m"),
        BLACK(R.string.abc_black_skin, "n"),
        OTHER(R.string.abc_other_skin, "o");

        public static SkinColor getValueOf(final String mnemonic) {
            // Returns null for a letter outside b, m, n and o, and for null.
            return WHITE.mnemonic.equals(mnemonic) ? WHITE :
                    MIX.mnemonic.equals(mnemonic) ? MIX :
                            BLACK.mnemonic.equals(mnemonic) ? BLACK :
                                    OTHER.mnemonic.equals(mnemonic) ? OTHER :
                                            null;
        }

        public final Integer resId;
        public final String mnemonic;

        private SkinColor(final int resId, final String mnemonic) {
            this.resId = resId;
            this.mnemonic = mnemonic;
        }

        public String getMnemonic() {
            return mnemonic;
        }

        @Override
        public String toString() {
            return AppActivity.getContext().getResources().getString(resId);
        }
    }
}
