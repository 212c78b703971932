/*
 * ActiveAndroid model for a competition in tb_race whose header, description and ranking arrive as
 * HTML strings from JSON. getAll lists the enabled rows. invitationsOf joins ToInviteEntity rows
 * on fk_race to find one user's invitations to this competition.
 */
package com.ralmefen.app.entity;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.ralmefen.app.service.orm.Entity;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@Table(name = "tb_race")
public class CompetitionEntity extends Entity<CompetitionEntity> {
    @Expose
    @SerializedName("name")
    @Column(name = "name")
    private String name;

    @SerializedName("promo")
    @Expose
    @Column(name = "is_promo")
    private Integer promotion;


    @Expose
    @SerializedName("face")
    @Column(name = "header_html")
    private String headerHTML;

    @Expose
    @SerializedName("details")
    @Column(name = "desc_html")
    private String detailsHTML;

    @Expose
    @SerializedName("ranking")
    @Column(name = "ranking_html")
    private String rankingHTML;

    public CompetitionEntity() {
    }

    @Override
    protected void merge(CompetitionEntity data) {
        // promotion is not copied, so an existing row keeps its old promo flag, while the enable
        // flag is taken from data.
        name = data.name;
        headerHTML = data.headerHTML;
        detailsHTML = data.detailsHTML;
        rankingHTML = data.rankingHTML;
        this.enable = data.enable;
    }

    public String getName() {
        return name;
    }

    public String getDetailsHTML() {
        return detailsHTML;
    }

    public String getRankingHTML() {
        return rankingHTML;
    }

    public String getHeaderHTML() {
        return headerHTML;
    }

    public boolean isPromotion() {
        // Only the value 1 counts as a promotion; null, 0 or any other number give false.
        return promotion != null && promotion == 1;
    }

    public static List<CompetitionEntity> getAll() {
        return new Select().from(CompetitionEntity.class).where("_enable").execute();
    }

    public List<ToInviteEntity> invitationsOf(User user) {
        // Restricted to an enabled competition with this row's id and to the given user, which
        // must be non-null because its id is read.
        From sql = new Select().from(ToInviteEntity.class).as("i")
                .join(CompetitionEntity.class).as("c").on("i.fk_race = c.id")
                .where("c._enable").and("c.id = ?", getId()).and("fk_user = ?", user.getId());
        return sql.execute();
    }

}
