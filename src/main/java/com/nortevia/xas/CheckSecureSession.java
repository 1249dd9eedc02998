/*
 * Sends a secure-session check to the server and reports whether it passed. CSSProcess posts the
 * session id and auth data, plus the app id and version taken from the XecureAppShield singleton,
 * as a UTF-8 form to the domain's checkSecureSession.jsp URL. It then reads the verdict, code and
 * message from the response headers. The code and message stay in fields for the getters to read
 * after the call.
 */
package com.nortevia.xas;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CheckSecureSession {

	/**
	 * These fields are only set when the matching header arrives, so a call whose response omits
	 * them leaves the values from an earlier call, or the empty string.
	 */
	private String mResponseCode = "";
	private String mResponseMsg = "";
	private boolean loginSuccess = false;

	// Check Secure Session
	public boolean CSSProcess(String aSessionId, String aAuthData, String aUserId, String aUserPassword) {

		@SuppressWarnings("deprecation")
		HttpClient http = new DefaultHttpClient();

		try {
			//  set request parameters
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("session_id",aSessionId));
			nameValuePairs.add(new BasicNameValuePair("auth_data",aAuthData));
			nameValuePairs.add(new BasicNameValuePair("app_id", XecureAppShield.getInstance().getAppId()));
			nameValuePairs.add(new BasicNameValuePair("app_ver", XecureAppShield.getInstance().getAppver()));

			HttpParams params = http.getParams();

			// Connecting and each socket read are limited separately, so a slow server can take
			// longer than five seconds in total before execute fails into the catch block.
			HttpConnectionParams.setConnectionTimeout(params, 5000);		//5 sec timeout
			HttpConnectionParams.setSoTimeout(params, 5000);				//5 sec timeout

			HttpPost httpPost = new HttpPost(XecureAppShield.getInstance().getCheckSecureSessioinUrl());

			// request parameter encoding
			UrlEncodedFormEntity entRequest = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
			httpPost.setEntity(entRequest);

			//  request
			HttpResponse	response = http.execute(httpPost);

			// Header names are matched case-sensitively, and a repeated header overwrites the
			// earlier one, so the last value wins.
			Header[] header = response.getAllHeaders();
			String result = null;
			for (int i = 0; i < header.length; i++) {
				if (header[i].getName().equals("checkResult")) {
					result = header[i].getValue();
				} else if (header[i].getName().equals("code")){
					mResponseCode = header[i].getValue();
				} else if (header[i].getName().equals("msge")) {
					mResponseMsg = header[i].getValue();
				}
			}

			// Only an exact "OK" passes; a missing checkResult header leaves result null, which
			// also gives false.
			if ("OK".equals(result)) {
				loginSuccess = true;
			}else {
				loginSuccess = false;
			}
		} catch (Exception e) {
			loginSuccess = false;
		} finally {
			// The client is created per call, so its connection manager is shut down on every
			// path, including after an exception.
			http.getConnectionManager().shutdown();
		}

		return loginSuccess;
	}

	public String getResponseCode() {
		return mResponseCode;
	}

	public String getResponseMsg() {
		return mResponseMsg;
	}

}
