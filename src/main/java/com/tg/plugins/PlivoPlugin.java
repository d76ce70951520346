/*
 * Connects Cordova JavaScript calls to a VoIP endpoint for logging in, placing outgoing calls,
 * switching the speakerphone and hanging up. execute dispatches each action, and the endpoint then
 * reports results asynchronously through the listener methods below. Those methods answer through
 * the shared callbackContext field, which only init and call replace. An outgoing call streams
 * "ringing" and "answered" with the callback kept open, and "hangup" closes it. Incoming-call and
 * pause/resume events are ignored.
 */
package com.tg.plugins;

import android.content.Context;
import android.media.AudioManager;

import com.plivo.endpoint.Endpoint;
import com.plivo.endpoint.EventListener;
import com.plivo.endpoint.Incoming;
import com.plivo.endpoint.Outgoing;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class PlivoPlugin extends CordovaPlugin implements EventListener {
      /**
       * Stays null until the first login, so a call action before init throws inside execute and
       * is reported as an error.
       */
      Endpoint endpoint = null;
    boolean isLoggedIn = false;
    /**
     * The current outgoing call; it is cleared by hangup or by the endpoint's hangup event.
     */
    Outgoing out;
    CallbackContext callbackContext;

	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) throws JSONException {
		// Only init and call keep their context for the endpoint events that answer them, so a
		// speaker or hangup action leaves an outgoing call's events on the call's callback.
		if ("init".equals(action) || "call".equals(action)) {
			this.callbackContext = callbackContext;
		}
		try {
			if ("init".equals(action)) {
				login(data.getString(0), data.getString(1));
			}
			else if( "call".equals(action)) {	
				makeCall(data.getString(0));
			}
			// This starts a separate if chain, but each action string still matches at most one
			// branch.
			if( "speaker".equals(action)) {	
				toggleSpeaker(data.getString(0));
			}
			else if ("hangup".equals(action)) {
				hangup();
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
			// Any failure, whatever the action, is reported with this message on the current
			// action's context.
			callbackContext.error("Failed to make call");
		}
 
		// Returns true even for unrecognised actions, so Cordova never reports them as invalid.
		return true;
	}
	
	
	private void hangup() {
		if( out != null) {
			out.hangup();
			out = null;
		}
	}

	private void toggleSpeaker(String data) {
		AudioManager myAudioManager = (AudioManager)cordova.getActivity().getSystemService(Context.AUDIO_SERVICE);
		// Any value other than "on", including null, turns the speaker off.
		if("on".equals(data)) {
			myAudioManager.setSpeakerphoneOn(true);	
		}
		else {
			myAudioManager.setSpeakerphoneOn(false);
		}
	}
	
	
		  @Override
		  public void onLogin() {
		    isLoggedIn = true;
		    System.out.println("Login Successfull");
		    this.callbackContext.success();
		    
		  }

	public void login(String username, String password) {
		// When already logged in, no new endpoint is created and success is sent immediately.
		if( !isLoggedIn ) {
			endpoint = Endpoint.newInstance(true, this);
			endpoint.login(username, password);
			
		}else {
			callbackContext.success("Login Success");
	    	}
	}
	
	public void makeCall(String number) {
			out = endpoint.createOutgoingCall();
	    	out.call(number);
	}

		  @Override
		  public void onLogout() {
		    isLoggedIn = false;
		    System.out.println("Logout Successfull");
		  }

		  @Override
		  public void onIncomingCall(Incoming incoming) {

		  }

		  @Override
		  public void onIncomingCallHangup(Incoming incoming) {

		  }

		  @Override
		  public void onIncomingCallRejected(Incoming incoming) {

		  }

		  @Override
		  public void onLoginFailed() {
			  // Ends the pending init callback with an error.
			  this.callbackContext.error("Failed to make call");
		      isLoggedIn = false;
		  }

		  @Override
		  public void onOutgoingCall(Outgoing outgoing) {
		    System.out.println("OUtgoint Successfull");
		    
		    PluginResult result = new PluginResult(PluginResult.Status.OK, "ringing");
		    // Keeping the callback lets the same call callback receive the later "answered" and
		    // "hangup" results.
		    result.setKeepCallback(true);
		    this.callbackContext.sendPluginResult(result);
		  }

		  @Override
		  public void onOutgoingCallAnswered(Outgoing outgoing) {
		    System.out.println("Outgoing answered Successfull");
		    
		    PluginResult result = new PluginResult(PluginResult.Status.OK, "answered");
		    result.setKeepCallback(true);
		    this.callbackContext.sendPluginResult(result);
		  }

		  @Override
		  public void onOutgoingCallHangup(Outgoing outgoing) {
		    System.out.println("Outgoing hangup Successfull");
		    out = null;
		    PluginResult result = new PluginResult(PluginResult.Status.OK, "hangup");
		    // Hangup is the last event of a call, so the callback is released here.
		    result.setKeepCallback(false);
		    this.callbackContext.sendPluginResult(result);
		  }

		  @Override
		  public void onPause(boolean multitasking) {
		  }

		  @Override
		  public void onResume(boolean multitasking) {
		  }

	

}
