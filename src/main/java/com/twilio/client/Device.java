/*
 * Keeps the capability token given at construction and returns it unchanged; the field never
 * changes afterwards.
 */
package com.twilio.client;

/**
 * A client device, identified to Twilio by its capability token.
 */
public class Device {
    private final String capabilityToken;

    public Device(String capabilityToken) {
        this.capabilityToken = capabilityToken;
    }

    public String getCapabilityToken() {
        return capabilityToken;
    }
}
