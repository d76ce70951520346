// Stand-in for a call of the native user agent, a native library this build doesn't have.
// Its media engine fills the counters of the call's live Stats.
package com.twilio.client.impl.useragent;

public class Call {
    private final Stats stats = new Stats();

    public Stats getStats() {
        return stats;
    }

    public static class Stats {
        public long packetsReceived;
        public long packetsLost;
        public long packetsSent;
        public long bytesReceived;
        public long bytesSent;
        public long jitter;
        public long rtt;
        public long audioInputLevel;
        public long audioOutputLevel;

        public long getPacketsReceived() { return packetsReceived; }
        public long getPacketsLost() { return packetsLost; }
        public long getPacketsSent() { return packetsSent; }
        public long getBytesReceived() { return bytesReceived; }
        public long getBytesSent() { return bytesSent; }
        public long getJitter() { return jitter; }
        public long getRtt() { return rtt; }
        public long getAudioInputLevel() { return audioInputLevel; }
        public long getAudioOutputLevel() { return audioOutputLevel; }
    }
}
