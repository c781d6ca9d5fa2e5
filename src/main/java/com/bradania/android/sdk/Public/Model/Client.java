package com.bradania.android.sdk.Public.Model;

/**
 * The SDK client sent with the server-list request.
 */
public class Client {
    public int ConfigId;

    public Client(int configId) {
        this.ConfigId = configId;
    }
}
