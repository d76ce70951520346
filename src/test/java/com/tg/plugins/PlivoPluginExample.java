/*
 * Runs the Plivo plugin under Robolectric the way Cordova would, with no asserts. It initializes
 * the plugin against a bare activity and sends init, call, speaker and hangup in that order. It
 * prints each action and every result handed back, then the speakerphone state. The order matters:
 * call needs the login that init makes, and hangup acts on the call placed just before it.
 */
package com.tg.plugins;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does Cordova's part for the plugin: mvn -B test -Dtest=PlivoPluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class PlivoPluginExample {

    @Test
    public void run() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        PlivoPlugin plugin = new PlivoPlugin();
        // No web view or preferences are given to privateInitialize, only the activity wrapped in
        // a CordovaInterfaceImpl.
        plugin.privateInitialize("PlivoPlugin", new CordovaInterfaceImpl(activity), null, null);

        // Each row is an action name and its arguments, written as the JSON array text the bridge
        // would pass.
        String[][] calls = {
            {"init", "[\"alice\",\"secret\"]"},
            {"call", "[\"5551234\"]"},
            {"speaker", "[\"on\"]"},
            {"hangup", "[]"},
        };
        for (final String[] call : calls) {
            System.out.println("> " + call[0] + " " + call[1]);
            // Each action gets a fresh callback whose override prints instead of sending. The
            // call's callback also gets later results, so the hangup result prints as "< call: ...
            // message=hangup".
            plugin.execute(call[0], call[1], new CallbackContext(call[0], null) {
                @Override
                public void sendPluginResult(PluginResult result) {
                    // Where the bridge would hand the result to JavaScript.
                    System.out.println("< " + call[0] + ": status=" + PluginResult.StatusMessages[result.getStatus()]
                            + " message=" + result.getMessage() + " keepCallback=" + result.getKeepCallback());
                }
            });
        }
        // Reads the real AudioManager state that the speaker action changed; after "on" this
        // prints true.
        System.out.println("speakerphone on: " + ((android.media.AudioManager) activity.getSystemService(
                android.content.Context.AUDIO_SERVICE)).isSpeakerphoneOn());
    }
}
