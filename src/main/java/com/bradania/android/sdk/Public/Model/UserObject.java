package com.bradania.android.sdk.Public.Model;

/**
 * Who asks for the server list: the user id, the SDK client and the device's location.
 */
public class UserObject {
    public Integer UserId;
    public Client Client;
    public Location Location;

    public UserObject(Integer userId, Client client, Location location) {
        this.UserId = userId;
        this.Client = client;
        this.Location = location;
    }
}
