/*
 * Empties every local table listed here, either directly or inside a single database transaction.
 * clear wraps clearWithoutTransaction in ActiveAndroid's begin, mark-successful and end calls, so
 * a failure partway leaves the tables as they were instead of half emptied.
 */
package com.ralmefen.app.service.util;

import com.activeandroid.ActiveAndroid;
import com.ralmefen.app.entity.Career;
import com.ralmefen.app.entity.City;
import com.ralmefen.app.entity.Country;
import com.ralmefen.app.entity.EduLevel;
import com.ralmefen.app.entity.LangLevel;
import com.ralmefen.app.entity.Language;
import com.ralmefen.app.entity.Level;
import com.ralmefen.app.entity.Membership;
import com.ralmefen.app.entity.OccupationEntity;
import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.entity.OfferFilterEntity;
import com.ralmefen.app.entity.Oficio;
import com.ralmefen.app.entity.SchoolLevel;
import com.ralmefen.app.entity.State;
import com.ralmefen.app.entity.Time;
import com.ralmefen.app.entity.User;

public class DatabaseUtils {

    /**
     * Deletes the rows of each entity table one after another without opening a transaction of its
     * own, so it can run inside a transaction the caller has already begun.
     */
    public static void clearWithoutTransaction() {
        User.clear(User.class);
        City.clear(City.class);
        State.clear(State.class);
        Country.clear(Country.class);
        Level.clear(Level.class);
        Membership.clear(Membership.class);
        OfferFilterEntity.clear(OfferFilterEntity.class);
        Offer.clear(Offer.class);
        EduLevel.clear(EduLevel.class);
        Career.clear(Career.class);
        OccupationEntity.clear(OccupationEntity.class);
        SchoolLevel.clear(SchoolLevel.class);
        LangLevel.clear(LangLevel.class);
        Language.clear(Language.class);
        Time.clear(Time.class);
        Oficio.clear(Oficio.class);
    }

    public static void clear() {
        ActiveAndroid.beginTransaction();
        try {
            clearWithoutTransaction();
            // Marking success before the finally block is what makes endTransaction commit; if any
            // clear throws, this step is skipped and the deletions are rolled back.
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

}
