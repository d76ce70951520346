/*
 * Checks the Plivo plugin's Cordova actions under Robolectric, with a fresh activity and plugin
 * for each test. Each action goes through execute with a Results callback that keeps every
 * PluginResult, so a test can count the results and check their status, message and keep-callback
 * flag. The tests pin down the login rules, the ringing and answered updates of a call, the
 * speaker switch on AudioManager, and that hangup reports on the call's own callback.
 */
package com.tg.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlivoPluginTest {

    /** Keeps the results that Cordova's bridge would hand to JavaScript. */
    static class Results extends CallbackContext {
        /**
         * Kept in send order; one callback gets several results when the plugin keeps it open.
         */
        final List<PluginResult> results = new ArrayList<PluginResult>();

        Results() {
            // The id is fixed and no web view is given, since sendPluginResult is overridden and
            // never reaches one.
            super("callback", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }
    }

    private AppCompatActivity activity;
    private PlivoPlugin plugin;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        plugin = new PlivoPlugin();
        // A new plugin for each test, so login and call state never carry over from one test to
        // the next.
        plugin.privateInitialize("PlivoPlugin", new CordovaInterfaceImpl(activity), null, null);
    }

    private Results run(String action, String rawArgs) throws Exception {
        Results context = new Results();
        // Every action used here must be one the plugin handles, because execute returning false
        // fails the test.
        assertTrue(plugin.execute(action, rawArgs, context));
        return context;
    }

    private static void assertResult(PluginResult.Status status, String message, boolean keep, PluginResult result) {
        // getStatus gives an int, so the expected enum is compared by its ordinal.
        assertEquals(status.ordinal(), result.getStatus());
        assertEquals(message, result.getStrMessage());
        assertEquals(keep, result.getKeepCallback());
    }

    @Test
    public void initLogsIn() throws Exception {
        Results init = run("init", "[\"alice\",\"secret\"]");
        assertEquals(1, init.results.size());
        assertEquals(PluginResult.Status.OK.ordinal(), init.results.get(0).getStatus());
    }

    @Test
    public void initFailsWithoutPasswordAndAnswersAtOnceOnceLoggedIn() throws Exception {
        // An empty password fails the login, with the same error text as a failed call.
        assertResult(PluginResult.Status.ERROR, "Failed to make call", false, run("init", "[\"alice\",\"\"]").results.get(0));
        run("init", "[\"alice\",\"secret\"]");
        // Once logged in, init answers at once with a single OK "Login Success" and keep false,
        // which releases the callback.
        Results again = run("init", "[\"alice\",\"secret\"]");
        assertEquals(1, again.results.size());
        assertResult(PluginResult.Status.OK, "Login Success", false, again.results.get(0));
    }

    @Test
    public void callRingsThenIsAnswered() throws Exception {
        run("init", "[\"alice\",\"secret\"]");
        Results call = run("call", "[\"5551234\"]");
        // Ringing and then answered both arrive during execute, each with keep true, so the call's
        // later events can still reach this callback.
        assertEquals(2, call.results.size());
        assertResult(PluginResult.Status.OK, "ringing", true, call.results.get(0));
        assertResult(PluginResult.Status.OK, "answered", true, call.results.get(1));
    }

    @Test
    public void callFailsBeforeInitAndAfterAFailedLogin() throws Exception {
        Results call = run("call", "[\"5551234\"]");
        assertEquals(1, call.results.size());
        assertResult(PluginResult.Status.ERROR, "Failed to make call", false, call.results.get(0));
        // After a failed login the plugin still can't call, just as if it had never logged in.
        run("init", "[\"alice\",\"\"]");
        assertResult(PluginResult.Status.ERROR, "Failed to make call", false, run("call", "[\"5551234\"]").results.get(0));
    }

    @Test
    public void speakerTurnsOnAndOff() throws Exception {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        run("speaker", "[\"on\"]");
        assertTrue(audio.isSpeakerphoneOn());
        run("speaker", "[\"off\"]");
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void hangupEndsTheCallOnceOnTheCallsCallback() throws Exception {
        run("init", "[\"alice\",\"secret\"]");
        Results call = run("call", "[\"5551234\"]");
        // Speaker and hangup send nothing on their own callbacks. Hangup's result arrives as the
        // third on the call's callback, with keep false, which closes it.
        assertEquals(0, run("speaker", "[\"on\"]").results.size());
        assertEquals(0, run("hangup", "[]").results.size());
        assertEquals(3, call.results.size());
        assertResult(PluginResult.Status.OK, "hangup", false, call.results.get(2));
        // A second hangup adds nothing, so the call's callback is never answered twice.
        run("hangup", "[]");
        assertEquals(3, call.results.size());
    }
}
