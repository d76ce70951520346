package com.twilio.client;

/**
 * Lists the version of the Device SDK.
 */
abstract public class Version {
    /**
     * SDK version information
     */
    public static final String SDK_VERSION = "1.2.12";
}
