/*
 * Takes a timestamped snapshot of a call's statistics and turns it into nested JSON. The copying
 * constructor copies each counter from a Call.Stats and records the current time. toJson wraps
 * toJSonHelper, so a serialization failure is logged and returns null instead of throwing.
 */
package com.twilio.client.impl.useragent;

import android.util.Log;

import org.json.JSONObject;

public class StatsExtended extends Call.Stats {

    /**
     * Seconds since the epoch, set only by the copying constructor. The no-argument constructor
     * leaves it at 0.
     */
    private long timestamp;

    public StatsExtended() {
    }

    public StatsExtended(Call.Stats stat) {
        populateFields(stat);
        // Unix time in seconds
        timestamp = System.currentTimeMillis() / 1000L;
    }

    /**
     * Reads straight from stat's fields, so a null stat throws NullPointerException here, before
     * the timestamp is set.
     */
    private void populateFields(Call.Stats stat) {
        packetsReceived = stat.packetsReceived;
        packetsLost = stat.packetsLost;
        bytesSent = stat.bytesSent;
        bytesReceived = stat.bytesReceived;
        packetsSent = stat.packetsSent;
        jitter = stat.jitter;
        rtt = stat.rtt;
        audioInputLevel = stat.audioInputLevel;
        audioOutputLevel = stat.audioOutputLevel;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Callers must handle a null result, since any exception from the helper is logged and
     * swallowed.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = null;
        try {
           jsonObject = toJSonHelper();
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.toString());
        }
        return jsonObject;
    }

    /**
     * Groups the counters by kind: packets and bytes go under received and sent totals, and audio
     * levels go under "audio". Jitter, rtt and the timestamp stay at the top level.
     */
    public JSONObject toJSonHelper() throws Exception {
        JSONObject toReturn = new JSONObject();
        toReturn.put("timestamp", getTimestamp());

        JSONObject packets = new JSONObject();
        packets.put("recvlost", getPacketsLost());
        packets.put("recvtot", getPacketsReceived());
        packets.put("senttot", getPacketsSent());
        toReturn.put("packets", packets);

        JSONObject bytes = new JSONObject();
        bytes.put("recvtot", getBytesReceived());
        bytes.put("senttot", getBytesSent());
        toReturn.put("bytes", bytes);

        toReturn.put("jitter", getJitter());
        toReturn.put("rtt", getRtt());

        JSONObject audio = new JSONObject();
        audio.put("inlvl", getAudioInputLevel());
        audio.put("outlvl", getAudioOutputLevel());
        toReturn.put("audio", audio);

        return toReturn;
    }

    @Override
    public String toString() {
        return "StatExtended [timestamp=" + timestamp + ", packetsReceived="
                + packetsReceived + ", packetsLost=" + packetsLost
                + ", packetsSent=" + packetsSent + ", bytesReceived="
                + bytesReceived + ", bytesSent=" + bytesSent + ", jitter="
                + jitter + ", rtt=" + rtt + ", audioInputLevel="
                + audioInputLevel + ", audioOutputLevel=" + audioOutputLevel + "]";
    }
}
