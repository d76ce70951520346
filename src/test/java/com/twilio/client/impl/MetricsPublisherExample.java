/*
 * Drives the metrics publisher end to end and asserts nothing. A local EventGateway's URL is set
 * as the twilio.eventgw property, one call is recorded for twelve seconds while the loop moves its
 * counters, then recording stops. Every batch the gateway received is printed with its token.
 */
package com.twilio.client.impl;

import com.twilio.client.Device;
import com.twilio.client.impl.useragent.Call;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Records a call for about twelve seconds against a local event gateway:
 * mvn -B test -Dtest=MetricsPublisherExample
 */
@RunWith(RobolectricTestRunner.class)
public class MetricsPublisherExample {

    @Test
    public void run() throws Exception {
        EventGateway gateway = new EventGateway();
        System.setProperty("twilio.eventgw", gateway.url());

        Call call = new Call();
        MetricsPublisher publisher = MetricsPublisher.getInstance();
        publisher.startRecording(call, new Device("example-token"), "CA0001", false, "media.local");
        // Twelve one-second ticks. The packet and byte counters only grow, while jitter, rtt and
        // levels are overwritten each tick: at second 3 one packet is lost, jitter is 13 and rtt
        // is 83.
        for (int second = 1; second <= 12; second++) {
            // What a media engine would do: the call's counters move on each second.
            Call.Stats stats = call.getStats();
            stats.packetsSent += 50;
            stats.packetsReceived += 49;
            stats.packetsLost += second % 3 == 0 ? 1 : 0;
            stats.bytesSent += 8000;
            stats.bytesReceived += 7840;
            stats.jitter = 10 + second % 4;
            stats.rtt = 80 + second;
            stats.audioInputLevel = 1000 + 100 * (second % 5);
            stats.audioOutputLevel = 900 + 100 * (second % 3);
            Thread.sleep(1000);
        }
        publisher.stopRecording();

        // Waits up to a minute for two posts. MetricsPublisherTest shows these as a full batch of
        // ten samples and then the remainder, sent on stop.
        for (EventGateway.Post post : gateway.await(2, 60000)) {
            System.out.println("gateway received, X-Twilio-Token " + post.token + ":");
            System.out.println(post.body);
        }
        gateway.stop();
    }
}
