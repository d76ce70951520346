/*
 * Samples a call's statistics once a second on a background AsyncTask and posts them in batches of
 * ten as JSON to an HTTP event gateway, sending the device's capability token in a header. One
 * lazily created instance holds the state of a single recorded call. startRecording fills that
 * state through init and starts the sampler, and stopRecording pushes any partial batch and then
 * resets everything in cleanup. A failed or non-200 post calls stopRecording, which ends recording
 * for the current call. The enabled flag, set through setMetrics, blocks new recordings and makes
 * a later stop drop unsent samples.
 */
package com.twilio.client.impl;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.twilio.client.Device;
import com.twilio.client.impl.logging.Logger;
import com.twilio.client.impl.net.HttpHelper;
import com.twilio.client.impl.session.NativeWorkerThread;
import com.twilio.client.impl.useragent.Call;
import com.twilio.client.impl.useragent.Metric;
import com.twilio.client.impl.useragent.StatsExtended;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;

@SuppressLint("NewApi")
public class MetricsPublisher {
	private static final Logger logger = Logger.getLogger(MetricsPublisher.class);
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static MetricsPublisher instance;
	private boolean enabled = true;
	private Device device;
	private Call call;
	private boolean isIncoming;
	/**
	 * Synchronized because the sampler thread adds samples while stopRecording and cleanup read
	 * and clear the list from the caller's thread.
	 */
	private List<StatsExtended> statsList = Collections.synchronizedList(new ArrayList<StatsExtended>());
	/**
	 * Volatile because the sampler loop polls it from another thread as its stop signal.
	 */
	private volatile boolean started = false;
	private AsyncTask<Void, Void, Void> statsRecorder;
	private AsyncTask<Void, Void, Void> pushMetrics;
	/**
	 * Start time in whole seconds since the epoch; -1 while nothing is being recorded.
	 */
	private long startTime = -1;
	private String callSid;
	private String media_server_addr;
	/**
	 * Number of samples in the current batch; it runs from 0 up to TEN_SECOND and is then reset.
	 */
	private int seconds = 0;
	private static final int ONE_SECOND = 1000;
	/**
	 * A sample count rather than milliseconds: ten one-second samples make a batch.
	 */
	private static final int TEN_SECOND = 10;
	private static final String TWILIO_PROD_SDKI_EVENTGW = "https://eventgw.twilio.com/v1/ClientQualityStats";
	private static final String TAG = MetricsPublisher.class.getSimpleName();
	
	public static MetricsPublisher getInstance() {
		if (instance == null) {
			instance = new MetricsPublisher();
		}
		
		return instance;
	}
	
	public boolean isRecording() {
		return started;
	}
	
	public void startRecording(Call callToRecord, Device device, String callSid, boolean isIncoming, String media_server_addr) {
		// Only one call can be recorded at a time, so a second start is ignored until
		// stopRecording runs.
		if (started) {
			logger.d("Already publishing stats");
			return;
		}
		
		if (!enabled) {
			logger.d("Twilio Metrics publisher has been disabled.");
			return;
		}
		
		if (callToRecord == null) {
			logger.e("Call is null");
			return;
		}
		
		logger.v("Starting metrics publishing");
		// init sets started to true before the task is launched, so the loop condition already
		// holds when the task starts.
		init(callToRecord, device, callSid, isIncoming, media_server_addr);
		
		statsRecorder = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				Log.d(TAG, "Start recording");
				NativeWorkerThread nativeWorkerThread = null;
				try {
					nativeWorkerThread = new NativeWorkerThread();

					// For example, after ten passes, about ten seconds, seconds reaches 10, the
					// batch is pushed and the count starts again at 0.
					while (started) {
						if (isCancelled()) {
							logger.d("Stats recording thread has been cancelled.");
							break;
						}
						
						//Gather stats
						statsList.add(new StatsExtended(call.getStats()));
						seconds += 1;
						
						// The batch is copied into metrics and cleared here, on the thread that
						// fills statsList, so samples taken while it is posted are kept.
						if (seconds == TEN_SECOND) {
							//Add stats to metrics
							Metric metrics = new Metric(statsList, MetricsPublisher.this.device, MetricsPublisher.this.callSid,
									MetricsPublisher.this.isIncoming, startTime, MetricsPublisher.this.media_server_addr);
							statsList.clear();

							//Push metrics
							push(metrics);

							seconds = 0;
						}
						
						// cancel(true) interrupts this sleep; the InterruptedException is caught
						// below and the loop ends.
						Thread.sleep(ONE_SECOND);
					}
				} catch (InterruptedException e) {
					logger.d(e.toString());
				} catch (Exception e) {
					logger.e(e.toString());
				} finally {
					// The native worker thread is destroyed on every exit path, including
					// cancellation and errors.
					if(nativeWorkerThread != null) {
						nativeWorkerThread.destroy(); 
						nativeWorkerThread = null;
					}
				}
				
				return null;
			}
		};
		
		// From Honeycomb on, execute() runs tasks one after another, so the thread-pool executor
		// keeps this long-running loop from blocking other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			statsRecorder.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			statsRecorder.execute();
		}
	}
	
	public void stopRecording() {
		if (!started) {
			logger.d("Already stopped publishing");
			return;
		}
		
		// When disabled, samples already gathered are discarded without being pushed.
		if (!enabled) {
			logger.d("Twilio Metrics Publisher is not enabled.");
			cleanup();
			return;
		} else {
			logger.d("Stopped publishing");
		}
		
		// Clearing the flag first ends the loop even if the cancel does not interrupt it.
		started = false;
		statsRecorder.cancel(true);

		// Pushes the partial batch of fewer than ten samples left since the last push.
		if (statsList.size() > 0) {
			//Add stats to metrics
			Metric metrics = new Metric(statsList, device, callSid, isIncoming, startTime, media_server_addr);

			//Push metrics
			push(metrics);
		}
		
		// start cleanup (cancel gathering of stats)
		cleanup();
	}
	
	public void setMetrics(boolean enabled) {
		this.enabled = enabled;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	private void init(Call callToRecord, Device device, String callSid, boolean isIncoming, String media_server_addr) {
		logger.v("Initializing Metrics Publisher");
		started = true;
		call = callToRecord;
		this.device = device;
		this.isIncoming = isIncoming;
		startTime = System.currentTimeMillis() / 1000;
		this.callSid = callSid;
		this.media_server_addr = media_server_addr;
	}
	
	private void cleanup() {
		started = false;
		call = null;
		device = null;
		statsList.clear();
		startTime = -1;
		isIncoming = false;
		seconds = 0;
		callSid = null;
		media_server_addr = null;
		// The disabled path in stopRecording reaches cleanup without cancelling first, so the
		// sampler is cancelled here too.
		statsRecorder.cancel(true);
		statsRecorder = null;
		// This only drops the reference; a push that has already started keeps running.
		pushMetrics = null;
	}
	
	private void push(final Metric metrics) {
		logger.d("Pushing metrics");
		logger.d(metrics.toJson().toString());
		// The push keeps the device it was made with, so cleanup doesn't stop a push already handed over.
		final Device device = this.device;
		pushMetrics = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Sends nothing without a device, or once this task is cancelled.
				if(device == null || isCancelled()) return null;
				// The gateway can be overridden with the twilio.eventgw system property.
				String gateway = System.getProperty("twilio.eventgw", TWILIO_PROD_SDKI_EVENTGW);
				
				// Gingerbread and later post with HttpURLConnection, and older releases use the
				// Apache HttpClient.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)  {
						URL url;
						HttpURLConnection urlConnection = null;
						try {
							url = new URL(gateway);
							urlConnection = (HttpURLConnection) url.openConnection();
							urlConnection.setDoOutput(true);
							urlConnection.setDoInput(true);
							urlConnection.setRequestProperty("Content-Type", "application/json");
							urlConnection.setRequestProperty("Accept", "application/json");
							urlConnection.setRequestProperty("X-Twilio-Token", device.getCapabilityToken());
							urlConnection.setRequestMethod("POST");
						 
							OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
							wr.write(metrics.toJson().toString());
							wr.flush();
							wr.close();
							
							int statusCode = urlConnection.getResponseCode();
							String responseMessage = urlConnection.getResponseMessage();
							
							if (statusCode == HttpURLConnection.HTTP_OK) {
					        	logger.d("Response: " + statusCode + " - " + responseMessage);
					        } else {
					        	logger.d("Response: " + statusCode + " - " + responseMessage);
								// Because this runs on the push thread, a stop that has already
								// happened makes stopRecording return at its first check.
								stopRecording();
					        }
						} catch (Exception e) {
							logger.e(e.toString());
							stopRecording();
						} finally {
							if (urlConnection != null) urlConnection.disconnect();
					    }
				}
				else {
					HttpClient httpClient = HttpHelper.getDefaultHttpClient();
					HttpPost post = new HttpPost(gateway);
				    post.addHeader("Content-Type", "application/json");
				    post.addHeader("X-Twilio-Token", device.getCapabilityToken());
					
					try {
						post.setEntity(new StringEntity(metrics.toJson().toString()));
						HttpResponse response = httpClient.execute(post);
						// BasicResponseHandler throws for status codes of 300 and above, so those
						// responses reach the catch block rather than the else branch.
						String response_str = new BasicResponseHandler().handleResponse(response);

						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							logger.d("Response: " + response.getStatusLine().getStatusCode() + " - " + response_str);
						} else {
							logger.d("Response: " + response.getStatusLine().getStatusCode() + " - " + response_str);
							stopRecording();
						}
					} catch (Exception e) {
						Log.e(TAG, e.toString());
						stopRecording();
					}
				}
				
				return null;
			}
		};
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			pushMetrics.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			pushMetrics.execute();
		}
	}
}
