/*
 * Turns a statistics reply into a UserStatsResponse and, when the reply reports no error, copies
 * the figures onto the embedded User and saves it. The error code and message are read by hand.
 * The "data_obj" payload goes to a separately built Gson, which fills the nested UserStats, and
 * then the user record is updated and saved.
 */
package com.ralmefen.app.service.response;

import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.gson.GsonFactory;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class UserStatsDeserializer implements JsonDeserializer<UserStatsResponse> {

    @Override
    public UserStatsResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        UserStatsResponse response = new UserStatsResponse();
        JsonObject object = json.getAsJsonObject();

        // Both "error" and "error_message" are read unconditionally, so a reply lacking either key
        // fails here before any payload is examined.
        response.error = object.get("error").getAsInt();
        response.errorMessage = object.get("error_message").getAsString();
        // Only an error code of 0 leads to the payload being parsed; for any other code,
        // statistics stays unset.
        if (response.error == 0) {
            // The payload is parsed with a Gson from GsonFactory rather than through the supplied
            // context, so the adapters and naming rules that factory sets apply to UserStats.
            Gson gson = GsonFactory.create();
            UserStatsResponse.UserStats statistics = gson.fromJson(object.get("data_obj"),
                    new TypeToken<UserStatsResponse.UserStats>() {
                    }.getType());
            response.statistics = statistics;
            // A payload without "pk_user" leaves user null; then nothing is saved and only the raw
            // statistics are returned.
            if (statistics.user != null) {
                User usr = statistics.user;
                // The JSON "booms" count is stored as points, and the integer is_verified becomes
                // true only when it equals 1, so 0 or 2 both give false.
                usr.setScore(statistics.score);
                usr.setPoints(statistics.booms);
                usr.setLikes(statistics.likes);
                usr.setVerified(statistics.isVerified == 1);
                usr.setEvaluations(statistics.evaluations);
                usr.setEvaluators(statistics.evaluators);
                usr.setBalance(statistics.balance);
                usr.setBalanceExpires(statistics.balanceExpires);
                usr.setMembership(statistics.membership);
                usr.setLevel(statistics.level);
                // Saving here persists the updated user as a side effect of parsing, before any
                // caller sees the response.
                usr.save();
            }
        }

        return response;
    }
}
