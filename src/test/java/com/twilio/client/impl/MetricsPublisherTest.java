/*
 * Tests the MetricsPublisher singleton against a local EventGateway whose URL goes into the
 * twilio.eventgw property before each test. The tests cover batching (ten samples per post and the
 * remainder on stop), the token header and call fields of each batch, and that nothing records
 * while disabled or without a call. They also cover that a refused post ends the recording, and
 * how StatsExtended copies a Call.Stats into JSON. The publisher is shared, so tearDown stops it
 * and re-enables metrics, which keeps one test's state out of the next.
 */
package com.twilio.client.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.twilio.client.Device;
import com.twilio.client.impl.useragent.Call;
import com.twilio.client.impl.useragent.StatsExtended;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetricsPublisherTest {

    /**
     * Upper bound for every wait on the gateway or the publisher; a passing run returns well
     * before it.
     */
    private static final long DEADLINE = 60000;

    private final MetricsPublisher publisher = MetricsPublisher.getInstance();
    private EventGateway gateway;

    @Before
    public void setUp() throws Exception {
        gateway = new EventGateway();
        System.setProperty("twilio.eventgw", gateway.url());
    }

    @After
    public void tearDown() {
        // Runs after every test, even a failed one, so a recording left running or metrics left
        // off can't affect the next test.
        publisher.stopRecording();
        publisher.setMetrics(true);
        gateway.stop();
    }

    @Test
    public void postsEveryTenSamplesAndTheRestOnStop() throws Exception {
        // Slow answers: samples are taken while the first batch is still being posted.
        gateway.delay = 2500;
        final AtomicInteger taken = new AtomicInteger();
        // Counts every getStats call, so the number of samples taken can be checked against the
        // number posted.
        Call call = new Call() {
            @Override
            public Stats getStats() {
                taken.incrementAndGet();
                return super.getStats();
            }
        };
        // Set before recording, so every sample carries 42.
        call.getStats().packetsSent = 42;
        // Drops the count from the setup call just above, so only the publisher's reads are
        // counted.
        taken.set(0);
        publisher.startRecording(call, new Device("token-1"), "CA123", true, "media.local");
        assertTrue(publisher.isRecording());

        List<EventGateway.Post> posts = gateway.await(1, DEADLINE);
        assertEquals(1, posts.size());
        assertEquals("token-1", posts.get(0).token);
        JSONObject batch = new JSONObject(posts.get(0).body);
        assertEquals("CA123", batch.getString("callsid"));
        assertEquals("incoming", batch.getString("direction"));
        JSONArray samples = batch.getJSONArray("samples");
        assertEquals(10, samples.length());
        // Index 9 is the tenth sample, and it still shows 42 because nothing changes the counters
        // after setup.
        assertEquals(42, samples.getJSONObject(9).getJSONObject("packets").getLong("senttot"));

        // Sleeps past the 2.5 s answer delay, so more samples build up before stop; they form the
        // second, partial batch.
        Thread.sleep(3500);
        publisher.stopRecording();
        assertFalse(publisher.isRecording());
        posts = gateway.await(2, DEADLINE);
        assertEquals(2, posts.size());
        assertEquals("token-1", posts.get(1).token);
        int rest = new JSONObject(posts.get(1).body).getJSONArray("samples").length();
        assertTrue("rest: " + rest, rest > 0 && rest < 10);
        // Every getStats call became exactly one posted sample: with 4 left over, taken must be
        // 14.
        assertEquals(taken.get(), 10 + rest);
    }

    @Test
    public void recordsNothingWhenDisabledOrWithoutACall() throws Exception {
        publisher.setMetrics(false);
        publisher.startRecording(new Call(), new Device("token-1"), "CA123", false, "media.local");
        // While disabled, startRecording leaves the publisher idle.
        assertFalse(publisher.isEnabled());
        assertFalse(publisher.isRecording());

        publisher.setMetrics(true);
        // A null call is refused the same way, even with metrics enabled.
        publisher.startRecording(null, new Device("token-1"), "CA123", false, "media.local");
        assertFalse(publisher.isRecording());

        // Disabled while a call is recorded: stopping still ends the recording.
        publisher.startRecording(new Call(), new Device("token-1"), "CA123", false, "media.local");
        publisher.setMetrics(false);
        publisher.stopRecording();
        assertFalse(publisher.isRecording());
    }

    @Test
    public void refusedPostStopsTheRecording() throws Exception {
        // An empty token makes the gateway answer 401. The test then polls isRecording every 50 ms
        // until the publisher has stopped on its own.
        publisher.startRecording(new Call(), new Device(""), "CA123", false, "media.local");
        assertFalse(gateway.await(1, DEADLINE).isEmpty());
        long deadline = System.currentTimeMillis() + DEADLINE;
        while (publisher.isRecording() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertFalse(publisher.isRecording());
    }

    @Test
    public void statsExtendedKeepsEachCounterUnderItsKey() throws Exception {
        // The values 1 to 9 are all different, so any two counters swapped between keys would fail
        // an assert.
        Call.Stats live = new Call.Stats();
        live.packetsReceived = 1;
        live.packetsLost = 2;
        live.packetsSent = 3;
        live.bytesReceived = 4;
        live.bytesSent = 5;
        live.jitter = 6;
        live.rtt = 7;
        live.audioInputLevel = 8;
        live.audioOutputLevel = 9;
        // The timestamp is in whole seconds, so the bounds around the construction are taken in
        // seconds too.
        long before = System.currentTimeMillis() / 1000L;
        StatsExtended sample = new StatsExtended(live);
        // Changed after the sample is made; senttot still reads 3, so the sample holds its own
        // copy of the counters.
        live.packetsSent = 100;

        JSONObject json = sample.toJson();
        long timestamp = json.getLong("timestamp");
        assertTrue(timestamp >= before && timestamp <= System.currentTimeMillis() / 1000L);
        assertEquals(1, json.getJSONObject("packets").getLong("recvtot"));
        assertEquals(2, json.getJSONObject("packets").getLong("recvlost"));
        assertEquals(3, json.getJSONObject("packets").getLong("senttot"));
        assertEquals(4, json.getJSONObject("bytes").getLong("recvtot"));
        assertEquals(5, json.getJSONObject("bytes").getLong("senttot"));
        assertEquals(6, json.getLong("jitter"));
        assertEquals(7, json.getLong("rtt"));
        assertEquals(8, json.getJSONObject("audio").getLong("inlvl"));
        assertEquals(9, json.getJSONObject("audio").getLong("outlvl"));
    }
}
