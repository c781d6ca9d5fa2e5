package com.bradania.android.sdk.Public.Model;

/**
 * Body of the server-list request.
 */
public class UserObjectWrapper {
    public UserObject User;

    public UserObjectWrapper(UserObject user) {
        this.User = user;
    }
}
