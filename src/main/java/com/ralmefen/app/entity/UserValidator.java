/*
 * Hooks into User deserialization as a post-deserialize step, which leaves the User unchanged.
 */
package com.ralmefen.app.entity;

import com.ralmefen.app.service.gson.extras.interceptors.JsonPostDeserializer;

public class UserValidator implements JsonPostDeserializer<User> {
    @Override
    public void postDeserialize(User usr) {
    }
}
