package com.ralmefen.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.android.volley.Request;
import com.ralmefen.app.JobTestBase;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.err.ApiError;
import com.ralmefen.app.service.request.CreateAccountRequest;
import com.ralmefen.app.service.request.SignInRequest;
import com.ralmefen.app.service.response.SignInResponse;

import org.junit.Test;

/** The app's own sign-up and sign-in requests over HTTP against the backend stand-in. */
public class BackendTest extends JobTestBase {

    private SignInResponse answer;

    @Test
    public void createdAccountSignsInAndAWrongPasswordIsRefused() {
        String name = newName("pepe");
        CreateAccountRequest create = new CreateAccountRequest(r -> answer = r, e -> fail(e.toString()));
        create.setUsername(name);
        create.setPassword("secret");
        assertEquals(0, send(create).getError());
        assertNotNull(User.getAccountByName(name).getToken());

        assertEquals(0, send(signIn(name, "secret")).getError());
        assertEquals(ApiError.INCORRECT_PASSWORD_ERROR, send(signIn(name, "wrong")).getError());
    }

    private SignInRequest signIn(String name, String password) {
        SignInRequest request = new SignInRequest(r -> answer = r, e -> fail(e.toString()), null);
        request.setUsername(name);
        request.setPassword(password);
        return request;
    }

    private SignInResponse send(Request<SignInResponse> request) {
        answer = null;
        Service.getNetworkService().addRequest(request);
        waitFor(() -> answer != null);
        return answer;
    }
}
