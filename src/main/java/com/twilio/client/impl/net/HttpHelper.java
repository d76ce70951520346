/*
 * Returns a new Apache HttpClient with default settings on each call; nothing here is shared or
 * cached.
 */
package com.twilio.client.impl.net;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;

public class HttpHelper {
    public static HttpClient getDefaultHttpClient() {
        return HttpClients.createDefault();
    }
}
