/*
 * Fetches the list of races and makes the stored CompetitionEntity rows follow it. On success,
 * disableAll runs first, and then each returned item is enabled and saved, so races the server no
 * longer sends stay stored but disabled.
 */
package com.ralmefen.app.service.request;

import com.android.volley.Response;
import com.ralmefen.app.entity.CompetitionEntity;
import com.ralmefen.app.service.response.RacesResponse;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class RacesRequest extends AbstractRequestWithId<RacesResponse> {

    @SerializedName("func") @Expose
    private String type = "get_races";

    @SerializedName("data_obj") @Expose
    private Data data = new Data();

    class Data{
    }

    @SerializedName("data_array") @Expose
    private List array = new ArrayList();

    public RacesRequest(Response.Listener<RacesResponse> listener){
        super(null, RacesResponse.class, listener, null);
    }

    @Override
    public void deliverResponse(RacesResponse response) {
        if(response.getError() == 0){
            // This must run before the loop; in the reverse order, the freshly enabled races would
            // be disabled again.
            CompetitionEntity.disableAll(CompetitionEntity.class);
            for(int i=0;i<response.getItems().size();i++) {
                CompetitionEntity pro = response.getItems().get(i);
                pro.setEnable(true);
                pro.save();
            }
        }
        super.deliverResponse(response);
    }
}
