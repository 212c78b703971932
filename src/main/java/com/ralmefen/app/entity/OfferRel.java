/*
 * Links one user to one offer in tb_offer_rel with three flags: candidate, aspirant and invited. A
 * new link starts as candidate only. The static helpers find the link by user and offer ids,
 * limited to rows where _enable holds. They return null or false without querying when either
 * argument is null. Deleting or re-keying the offer or the user cascades to these rows.
 */
package com.ralmefen.app.entity;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.ralmefen.app.service.orm.Entity;

@Table(name = "tb_offer_rel")
public class OfferRel extends Entity<OfferRel> {
    @Column(name = "fk_offer",
            onDelete = Column.ForeignKeyAction.CASCADE,
            onUpdate = Column.ForeignKeyAction.CASCADE)
    private Offer offer;

    @Column(name = "fk_user",
            onDelete = Column.ForeignKeyAction.CASCADE,
            onUpdate = Column.ForeignKeyAction.CASCADE)
    private User usr;

    @Column(name = "is_candidate")
    private boolean candidate = true;

    @Column(name = "is_aspirant")
    private boolean aspirant;

    @Column(name = "is_invited")
    private boolean invited = false;

    public boolean isInvited() {
        return invited;
    }

    public void setInvited(boolean invited) {
        this.invited = invited;
    }

    @Override
    protected void merge(OfferRel newEntity) {
    }

    public void setOffer(Offer offer) {
        this.offer = offer;
    }

    public void setUser(User usr) {
        this.usr = usr;
    }

    /**
     * Sets candidate and leaves aspirant as it was, since OR-ing with false keeps its value; a
     * link can therefore be candidate and aspirant at once.
     */
    public void candidate() {
        aspirant |= false;
        candidate = true;
    }

    /**
     * Switches the link to aspirant and clears candidate, so isCandidate returns false after this
     * call.
     */
    public void aspirant() {
        aspirant = true;
        candidate = false;
    }

    public boolean isCandidate() {
        return candidate;
    }

    public boolean isAspirant() {
        return aspirant;
    }

    /**
     * Returns the first enabled link for this user and offer whatever its flags, or null when none
     * exists.
     */
    public static OfferRel findRel(User user, Offer offer) {
        if ((user == null) || (offer == null)) {
            return null;
        }

        return new Select()
                .from(OfferRel.class)
                .where("fk_user = ?", user.getId())
                .and("fk_offer = ?", offer.getId())
                .and("_enable")
                .executeSingle();
    }

    /**
     * Works like findRel, but only matches a link whose aspirant flag equals just; passing false
     * finds a link that is a plain candidate or invited.
     */
    public static OfferRel findRel(User user, Offer offer, boolean just) {
        if ((user == null) || (offer == null)) {
            return null;
        }

        return new Select().from(OfferRel.class)
                .where("_enable")
                .and("fk_user = ?", user.getId())
                .and("fk_offer = ?", offer.getId())
                .and("is_aspirant = ?", just)
                .executeSingle();
    }

    public static boolean isAspirant(User user, Offer offer) {
        if ((user == null) || (offer == null)) {
            return false;
        }

        return new Select().from(OfferRel.class)
                .where("_enable")
                .and("fk_user = ?", user.getId())
                .and("fk_offer = ?", offer.getId())
                .and("is_aspirant")
                .exists();
    }

    public static boolean isJustInvite(User user, Offer offer) {
        if ((user == null) || (offer == null)) {
            return false;
        }

        return new Select().from(OfferRel.class)
                .where("_enable")
                .and("fk_user = ?", user.getId())
                .and("fk_offer = ?", offer.getId())
                .and("is_invited")
                .exists();
    }

    /**
     * True when an enabled link has either the invited or the aspirant flag set; a link that is
     * only a candidate does not count.
     */
    public static boolean isMark(User user, Offer offer) {
        if ((user == null) || (offer == null)) {
            return false;
        }

        return new Select().from(OfferRel.class)
                .where("_enable")
                .and("fk_user = ?", user.getId())
                .and("fk_offer = ?", offer.getId())
                .and("(is_invited OR is_aspirant)")
                .exists();
    }
}
