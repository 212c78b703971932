/*
 * Links a user to a language in tb_language_rel, with a proficiency level and a year. All three
 * foreign keys cascade, so deleting the user, language or level row also deletes the link. The
 * user link is not exposed to JSON and is set through setUser.
 */
package com.ralmefen.app.entity;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Column.ForeignKeyAction;
import com.activeandroid.annotation.Table;
import com.ralmefen.app.service.gson.annotation.Active;
import com.ralmefen.app.service.orm.Entity;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Table(name = "tb_language_rel")
@Active(id = false)
public class LanguageR extends Entity<LanguageR> {

    @Column(name = "fk_user", onDelete = ForeignKeyAction.CASCADE, onUpdate = ForeignKeyAction.CASCADE)
    private User usr;

    @Column(name = "fk_language", onDelete = ForeignKeyAction.CASCADE, onUpdate = ForeignKeyAction.CASCADE)
    @Expose
    @SerializedName("fk_idiomas")
    private Language lang;

    @Column(name = "level", onDelete = ForeignKeyAction.CASCADE, onUpdate = ForeignKeyAction.CASCADE)
    @Expose
    @SerializedName("fk_idiomasnivel")
    private LangLevel level;

    @Column(name = "year")
    @Expose
    @SerializedName("anio")
    private Integer year = 0; // valor a partir del que se puede hablar el idioma

    public LangLevel getLevel() {
        return level;
    }

    public void setLevel(LangLevel level) {
        this.level = level;
    }

    public Language getLang() {
        return lang;
    }

    public void setLang(Language lang) {
        this.lang = lang;
    }

    public Integer getYear() {
        // Both 0, the default, and null mean unset and come back as null, so setYear(0) clears the
        // year.
        return year == null || year == 0 ? null : year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public LanguageR() {
    }

    public User getUser() {
        return usr;
    }

    public void setUser(User usr) {
        this.usr = usr;
    }

    @Override
    protected void merge(LanguageR data) {
        // Language, level and year are copied; the user link is left unchanged.
        lang = data.lang;
        level = data.level;
        year = data.year;
    }

}
