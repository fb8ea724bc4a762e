/*
 * Requests a user token from a remote HTTP endpoint by posting a form with the user ID, name and
 * portrait URI, signed with headers built from the app key and secret. getToken builds the signed
 * request and sends it through one lazily created HTTP client held by the singleton. It then
 * returns the "token" field of the JSON reply. The static key and secret must be set before
 * getToken is called, because the signature is computed from them on each call.
 */
package com.zalrevio.plugin.rongyun.util;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RongApi {
	public static String APP_KEY = "";
	public static String APP_SECRET = "";
	public static final String URL = "https://api.cn.ronghub.com/user/getToken.json";

	private static RongApi mRongApi;

	public static synchronized RongApi getInstance() {
		if (mRongApi == null) {
			mRongApi = new RongApi();
		}

		return mRongApi;
	}

	public String getToken(String userId, String name, String portraitUri) throws NoSuchAlgorithmException, IOException, JSONException {
		HttpPost httpPost = new HttpPost(URL);

		// 设置消息头
		httpPost.setHeader("App-Key", APP_KEY);
		String nonce = UUID.randomUUID().toString();
		httpPost.setHeader("Nonce", nonce);
		// The timestamp is milliseconds since the epoch as a decimal string; with the random
		// nonce, it makes each signature differ.
		String timestamp = System.currentTimeMillis() + "";
		httpPost.setHeader("Timestamp", timestamp);
		// The signature is the lowercase hex SHA-1 of the secret, nonce and timestamp joined in
		// that order with no separators.
		httpPost.setHeader("Signature", sha1(APP_SECRET + nonce + timestamp));

		// 组装请求参数
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair("userId", userId));
		qparams.add(new BasicNameValuePair("name", name));
		qparams.add(new BasicNameValuePair("portraitUri", portraitUri));

		UrlEncodedFormEntity requestBody = new UrlEncodedFormEntity(qparams, "UTF-8");
		httpPost.setEntity(requestBody);

		// 提交请求并接收响应
		HttpResponse response = getDefaultHttpClient().execute(httpPost);
		if (response.getStatusLine().getStatusCode() == 200) {
			String result = EntityUtils.toString(response.getEntity());
			JSONObject jsonObject = new JSONObject(result);
			// optString yields an empty string when the reply has no "token" field, so callers see
			// the same result as for a failed status.
			return jsonObject.optString("token");
		}
		// A non-200 status returns an empty string instead of throwing. Its body is read to the
		// end, so the client's one connection is free for the next request.
		EntityUtils.consume(response.getEntity());
		return "";
	}

	/**
	 * Hashes the string's bytes in the platform default charset and returns 40 lowercase hex
	 * characters.
	 */
	private String sha1(String data) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA1");
		md.update(data.getBytes());
		StringBuffer buf = new StringBuffer();
		byte[] bits = md.digest();
		for (int i = 0; i < bits.length; i++) {
			int value = bits[i];
			// Java bytes are signed; adding 256 maps, for example, -1 to 255, so toHexString gives
			// "ff" rather than a sign-extended value.
			if (value < 0)
				value += 256;
			// Pads values below 16, for example 10 becomes "0a", so each byte always takes two
			// characters.
			if (value < 16)
				buf.append("0");
			buf.append(Integer.toHexString(value));
		}
		return buf.toString();
	}

	private volatile DefaultHttpClient httpclient;

	/**
	 * Double-checked lazy creation; the volatile field makes the fully built client visible to
	 * other threads.
	 */
	private DefaultHttpClient getDefaultHttpClient() {
		if (httpclient == null) {
			synchronized (this) {
				if (httpclient == null) {
					httpclient = new DefaultHttpClient();
				}
			}
		}
		return httpclient;
	}
}
