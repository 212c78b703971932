/*
 * Carries a rating summary from "data_obj": the star score and the numbers of evaluators and
 * evaluations.
 */
package com.ralmefen.app.service.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EvaluateResponse extends ApiResponseWithId {
    @Expose
    @SerializedName("data_obj")
    private Data data;

    /**
     * Wrapper types let an absent field come back as null, but data itself must be present,
     * because each getter dereferences it.
     */
    public Float getScore() {
        return data.score;
    }

    public Integer getEvaluators() {
        return data.evaluators;
    }

    public Integer getEvaluations() {
        return data.evaluations;
    }

    public class Data {
        @Expose
        @SerializedName("stars")
        private Float score;
        @Expose
        @SerializedName("total_evaluadores")
        private Integer evaluators;

        @Expose
        @SerializedName("total_evaluaciones")
        private Integer evaluations;
    }
}
