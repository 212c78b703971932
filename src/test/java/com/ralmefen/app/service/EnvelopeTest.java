package com.ralmefen.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralmefen.app.service.request.AddContactsRequest;
import com.ralmefen.app.service.request.JoinRequest;
import com.ralmefen.app.service.request.RequestList;
import com.ralmefen.app.service.response.AddContactsResponse;
import com.ralmefen.app.service.response.JoinResponse;
import com.ralmefen.app.service.response.ResponseList;
import com.ralmefen.backend.Codec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The hex/xor/gzip envelope of GsonRequest and the delivery of a sync_up batch. */
@RunWith(RobolectricTestRunner.class)
public class EnvelopeTest {

    private final List<Object> received = new ArrayList<>();

    /** A batch of two requests, each adding what it is handed to received. */
    private class Batch extends RequestList {
        Batch() {
            super(null, null, null);
            addRequest(new AddContactsRequest(received::add));
            addRequest(new JoinRequest(received::add));
        }

        Response<ResponseList> parse(NetworkResponse response) {
            return parseNetworkResponse(response);
        }
    }

    @Test
    public void requestBodyDecodesToItsJson() throws Exception {
        String body = new String(new Batch().getBody(), StandardCharsets.US_ASCII);

        assertTrue(body, body.startsWith("1E8A09"));
        JsonObject json = JsonParser.parseString(Codec.decode(body)).getAsJsonObject();
        assertEquals("sync_up", json.get("func").getAsString());
        JsonArray items = json.getAsJsonArray("data_array");
        assertEquals("add_contacts", items.get(0).getAsJsonObject().get("func").getAsString());
        assertEquals(1, items.get(1).getAsJsonObject().get("id").getAsInt());
        assertEquals("join_to_offer", items.get(1).getAsJsonObject().get("func").getAsString());
    }

    @Test
    public void batchResponseReachesEachRequestAsItsOwnType() throws Exception {
        String json = "{\"func\":\"sync_up\",\"error\":0,\"error_message\":\"\",\"data_array\":["
                + "{\"id\":0,\"func\":\"add_contacts\",\"error\":0,\"error_message\":\"\"},"
                + "{\"id\":1,\"func\":\"join_to_offer\",\"error\":0,\"error_message\":\"\","
                + "\"data_obj\":{\"start_date\":\"2016-03-01 10:00:00\"}}]}";
        NetworkResponse raw = new NetworkResponse(Codec.encode(json).getBytes(StandardCharsets.US_ASCII),
                Collections.singletonMap("Content-Type", "text/plain; charset=utf-8"));
        Batch list = new Batch();

        list.deliverResponse(list.parse(raw).result);

        assertEquals(2, received.size());
        assertTrue(received.get(0) instanceof AddContactsResponse);
        assertEquals(1, ((JoinResponse) received.get(1)).getMyId());
        assertNotNull(((JoinResponse) received.get(1)).getStartDate());
    }
}
