/*
 * Freezes one batch of quality samples together with the call's identity, and turns it into the
 * JSON object sent to the gateway. The constructor copies the sample list, so later changes to the
 * caller's list never reach a batch already made. toJson writes the call fields first, then a
 * samples array in which each StatsExtended writes its own JSON.
 */
package com.twilio.client.impl.useragent;

import android.util.Log;

import com.twilio.client.Device;
import com.twilio.client.Version;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One batch of a call's quality samples, as posted to the event gateway.
 */
public class Metric {

    private final List<StatsExtended> samples;
    private final String callSid;
    private final boolean isIncoming;
    private final long startTime;
    private final String mediaServerAddr;

    public Metric(List<StatsExtended> samples, Device device, String callSid, boolean isIncoming, long startTime, String mediaServerAddr) {
        // A copy: the publisher clears its own list once the batch is made.
        this.samples = new ArrayList<StatsExtended>(samples);
        this.callSid = callSid;
        this.isIncoming = isIncoming;
        this.startTime = startTime;
        this.mediaServerAddr = mediaServerAddr;
    }

    public JSONObject toJson() {
        JSONObject toReturn = new JSONObject();
        try {
            toReturn.put("callsid", callSid);
            // true gives "incoming" and false gives "outgoing"; no other value is written.
            toReturn.put("direction", isIncoming ? "incoming" : "outgoing");
            toReturn.put("starttime", startTime);
            toReturn.put("mediaserver", mediaServerAddr);
            toReturn.put("sdkversion", Version.SDK_VERSION);
            JSONArray array = new JSONArray();
            for (StatsExtended sample : samples) {
                array.put(sample.toJson());
            }
            toReturn.put("samples", array);
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), e.toString());
        }
        return toReturn;
    }
}
