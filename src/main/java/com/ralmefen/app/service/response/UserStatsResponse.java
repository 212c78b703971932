/*
 * Describes the statistics reply: the inherited status fields plus a "data_obj" block that maps
 * the server's keys onto typed user, score, count, balance, membership and level fields. The
 * fields are package-private, so the deserializer in the same package reads and assigns them
 * directly.
 */
package com.ralmefen.app.service.response;

import com.ralmefen.app.entity.Level;
import com.ralmefen.app.entity.Membership;
import com.ralmefen.app.entity.User;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class UserStatsResponse extends ApiResponseWithId {

    @Expose
    @SerializedName("data_obj")
    UserStats statistics;

    /**
     * UserStats is an inner, non-static class, so each instance belongs to an enclosing
     * UserStatsResponse.
     */
    public class UserStats {

        @Expose
        @SerializedName("pk_user")
        User user;

        @Expose
        @SerializedName("stars")
        float score;

        @Expose
        @SerializedName("booms")
        int booms;

        @Expose
        @SerializedName("likes")
        int likes;

        /**
         * Kept as an int flag; the deserializer treats only the value 1 as verified.
         */
        @Expose
        @SerializedName("is_verified")
        int isVerified;

        @Expose
        @SerializedName("total_evaluaciones")
        int evaluations;

        @Expose
        @SerializedName("total_evaluadores")
        int evaluators;

        @Expose
        @SerializedName("saldo")
        double balance;

        @Expose
        @SerializedName("saldo_vence")
        Date balanceExpires;

        @Expose
        @SerializedName("fk_Membresia")
        Membership membership;

        @Expose
        @SerializedName("fk_Nivel")
        Level level;

    }

}
