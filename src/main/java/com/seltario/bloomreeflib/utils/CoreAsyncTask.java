/*
 * Sends one HTTP request through HttpUrlHelper in the background and reports the result to a
 * listener as a status, a message, the caller's tag and the raw JSON text. doInBackground flattens
 * the input JSON into a key=value&… string. It repeats the request up to MAX_RETRY_COUNT times
 * while the helper returns null. When needToken is set, it appends the stored access token and
 * renews it by client-credentials OAuth on a reply whose message contains 1101. Failures are
 * reported with status 0 and a message that starts with a numeric code and a bar. FINISHED is
 * false from onPreExecute until onPostExecute or onCancelled.
 */
package com.seltario.bloomreeflib.utils;

import android.os.AsyncTask;

import ca.zaltavan.oauth2library.OAuthConfig;
import ca.zaltavan.oauth2library.AuthResult;

import com.seltario.bloomreeflib.core.BaseConfig;
import com.seltario.bloomreeflib.core.Core;
import com.seltario.bloomreeflib.interfaces.Interfaces;

import java.util.Iterator;

import org.json.JSONObject;

class CoreAsyncTask extends AsyncTask<Void, Void, Void> {

	private String TAG = this.getClass().getPackage().getName() + "." + this.getClass().getSimpleName();
	/**
	 * Static, so a positive maxRetry also changes the limit for every later task.
	 */
	private static int MAX_RETRY_COUNT = 3;
	/**
	 * The status key, read as an int; the message key is read alongside it.
	 */
	private static final String TAG_RESULT = "success";
	private static final String TAG_MESSAGE = "message";

	String url;
	JSONObject jsonObjectInput;
	/**
	 * The tag is echoed back to the listener; most report paths skip the listener when it is null.
	 */
	String paramInput;
	boolean httpPost = true;
	boolean needToken = true;
	Interfaces.CoreAsyncTaskListener listener;

	HttpUrlHelper httpUrlHelper;
	ConnectionDetector connectionDetector;

	/**
	 * Counts attempts across the loop and is reset to 0 after a parsed reply.
	 */
	int retryCount = 0;
	int resultAPI = 0;
	String resultMessage = "";

	public boolean FINISHED = true;

	public CoreAsyncTask(String url, JSONObject object, String tag,
			int maxRetry, boolean httpPost, boolean token,
			Interfaces.CoreAsyncTaskListener listener) {

		this.url = url;
		this.jsonObjectInput = object;
		this.paramInput = tag;
		this.httpPost = httpPost;
		this.needToken = token;
		this.listener = listener;

		httpUrlHelper = new HttpUrlHelper();
		connectionDetector = new ConnectionDetector();

		if (maxRetry > 0) {
			MAX_RETRY_COUNT = maxRetry;
		}
	}

	/**
	 * Blanks the inputs after an outcome has been reported.
	 */
	private void clearAll() {
		url = "";
		jsonObjectInput = null;
		paramInput = "";
		Runtime.getRuntime().gc();
		Runtime.getRuntime().freeMemory();

		System.gc();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		FINISHED = true;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		FINISHED = false;
	}

	@Override
	protected Void doInBackground(Void... arg0) {

		String postingString = "";

		if (connectionDetector.isConnectingToInternet()) {

			try {

				// Example: {"a":1,"b":"x"} builds "&a=1&b=x", and substring(1) gives "a=1&b=x";
				// the key order follows the JSONObject's iteration.
				if ((jsonObjectInput != null) && (jsonObjectInput.length() > 0)) {

					StringBuilder urlParameters = new StringBuilder();

					Iterator<?> keys = jsonObjectInput.keys();

					while (keys.hasNext()) {

						String key = (String) keys.next();

						try {

							Object value = jsonObjectInput.get(key);
							urlParameters.append("&");
							urlParameters.append(key);
							urlParameters.append("=");
							urlParameters.append(String.valueOf(value));

						} catch (Exception ex) {
							if (ex != null) {

								if (listener != null) {
									// Reports code 1003 with the exception text, and the remaining
									// keys are still appended.
									listener.onPostExecuted(0, "1003|" + ex.getMessage(), paramInput, "");
								}
								clearAll();

								LOG.saveLOG(ex);
							}
						}

					}

					postingString = urlParameters.toString().substring(1);
				}

				// Example with a limit of 3: null replies on attempts 1 and 2 and JSON on attempt
				// 3 give one report. Three nulls report "1002|time out expired" after the third
				// attempt.
				while (retryCount < MAX_RETRY_COUNT) {

					try {

						Core core = new Core();
						retryCount++;
						JSONObject jsonObjectResult = null;

						if (this.needToken) {

							// retry with a fresh token while the server reports an invalid one (1101)
							for (int i = 0; i < 10; i++) {

								String access_token = "";

								// The token is sent as a query parameter; an empty stored token
								// means none is sent.
								if (!core.dp().getPersistentInfo("GLOBAL_ACCESS_TOKEN", "").equals("")) {
									access_token = "?access_token=" + core.dp().getPersistentInfo("GLOBAL_ACCESS_TOKEN", "");
								}

								jsonObjectResult = httpUrlHelper.sendHttp(url + access_token, postingString, httpPost);

								// A reply with no "success" is no 1101 reply and is read below.
								if ((jsonObjectResult != null) && (jsonObjectResult.optInt(TAG_RESULT, 1) == 0)
										&& (jsonObjectResult.optString(TAG_MESSAGE).contains("1101"))) {

									// Cleared before the login, so a failed login leaves no stale
									// token stored.
									core.dp().addPersistentInfo("GLOBAL_ACCESS_TOKEN", "");

									AuthResult authResult = new OAuthConfig.OAuthConfigBuilder(BaseConfig.OAuthClientID,
											BaseConfig.OAuthClientSecret, BaseConfig.OAuthSite)
											.setGrantType("client_credentials")
											.build().passwordLogin();

									if (authResult.isAuthenticated()) {
										core.dp().addPersistentInfo("GLOBAL_ACCESS_TOKEN", authResult.getAccessToken());
									} else {
										authResult.getError().getError();
									}

								} else {
									break;
								}
							}
						} else {

							jsonObjectResult = httpUrlHelper.sendHttp(url, postingString, httpPost);
						}

						if (jsonObjectResult != null) {

							try {

								// A reply without "success" makes getInt throw, and it is then
								// treated as status 1 with an empty message. When "success" is
								// present but "message" is missing, resultAPI keeps the value read
								// and resultMessage keeps its earlier value.
								resultAPI = jsonObjectResult.getInt(TAG_RESULT);
								resultMessage = jsonObjectResult.getString(TAG_MESSAGE);
							} catch (Exception ex) {

								if (ex.getMessage().equals("No value for success")) {
									resultAPI = 1;
									resultMessage = "";

								}
							}

							if ((listener != null) && (paramInput != null)) {
								listener.onPostExecuted(resultAPI, resultMessage, paramInput, jsonObjectResult.toString());
							}

							clearAll();

							retryCount = 0;

							break;

						} else {

							if (retryCount >= MAX_RETRY_COUNT) {

								if ((listener != null) && (paramInput != null)) {
									listener.onPostExecuted(0, "1002|time out expired", paramInput, "");
								}
								clearAll();
							}
						}
					} catch (Exception ex) {

						if (ex != null) {

							// Exceptions also count as attempts; only the one on the final attempt
							// is reported, as 1004.
							if (retryCount >= MAX_RETRY_COUNT) {

								if ((listener != null) && (paramInput != null)) {
									listener.onPostExecuted(0, "1004|" + ex.getMessage(), paramInput, "");
								}
								clearAll();
								LOG.saveLOG(ex);
							}
						}
					}
				}

			} catch (Exception ex) {

				if (ex != null) {
					if ((listener != null) && (paramInput != null)) {
						listener.onPostExecuted(0, "1000|" + ex.getMessage(), paramInput, "");
					}
					clearAll();

					LOG.saveLOG(ex);
				}
			}
		} else {

			if ((listener != null) && (paramInput != null)) {
				listener.onPostExecuted(0, "1001|no internet connection", paramInput, "");
			}
			clearAll();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {

		// Runs on the main thread after doInBackground returns, whatever the outcome.
		FINISHED = true;
	}
}
