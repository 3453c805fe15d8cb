/*
 * Sends device location fixes and beacon readings to a REST server, reports notification
 * click-throughs, and fetches notification status and beacon regions. Each public method builds
 * its own HTTP client with 10-second connect and read timeouts, so calls share no state beyond
 * constants and the base url, which is re-read from a system property on every call. Location and
 * beacon reports go out as GET requests with form-encoded query strings and Basic credentials, and
 * their replies are ignored. The two lookups parse the reply as JSON and return its "result"
 * string. Network failures are logged and turned into "error", "ok" or a plain return.
 */
package com.solbedex.rest;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.GzipCompressingEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DecompressingHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A general implementation of RESTful calls using the Apache HTTP api. The Url
 * and parameters are declared within the implementation of this class.
 */
public class SolbedexRESTService {
	private final String TAG = "SolbedexRESTService";
	
	// Base url of the REST API, unless the "solbedex.resturl" system property names another.
	private static final String SOLBEDEX_RESTURL = "https://api.rest-service.example/GMAPI/1.0";
	// Parameter for url connection timeout in milliseconds
	private static final int timeout = 10000;
	
	
	// Basic-auth account, unless the "solbedex.restuser" and "solbedex.restpassword" system
	// properties name another.
	private static final String username = System.getProperty("solbedex.restuser", "test");
	private static final String password = System.getProperty("solbedex.restpassword", "test");

	// Read at each call, so a run can point the client at another server.
	private static String restUrl() {
		// Every caller appends a path that starts with "/", so an override should not end with a
		// slash.
		return System.getProperty("solbedex.resturl", SOLBEDEX_RESTURL);
	}

	/**
	 * Makes one authenticated GET to /alert and returns nothing, so a caller cannot tell whether
	 * the report arrived. A null accuracy throws NullPointerException out of the method, because
	 * only IOException types are caught.
	 */
	public void sendLocation(String latitude, String longitude, String tags, String regID, 
			Float accuracy, String app_key) throws UnsupportedEncodingException {
		// Left plain: URLEncodedUtils encodes every value below. Failures inside the try are
		// logged and swallowed.
		tags = (tags == null) ? "" : tags;
		String url = restUrl()+"/alert";
		// Local time in the device's default time zone, to the second, with no zone marker in the
		// text.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String timestamp = sdf.format(new Date());
		try {
			HttpClient client = new DefaultHttpClient();
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("latitude", latitude));
			nameValuePairs.add(new BasicNameValuePair("longitude", longitude));
			nameValuePairs.add(new BasicNameValuePair("tags", tags));
			nameValuePairs.add(new BasicNameValuePair("registration", regID));
			// The Float prints in its shortest decimal form, for example 12.5f becomes "12.5".
			nameValuePairs.add(new BasicNameValuePair("accuracy", accuracy.toString()));
			nameValuePairs.add(new BasicNameValuePair("app_key", app_key));
			nameValuePairs.add(new BasicNameValuePair("timestamp", timestamp));
			nameValuePairs.add(new BasicNameValuePair("type", "android"));

			// Pairs are joined with "&" in list order, and each value is form-encoded, so tags "a
			// b" becomes "tags=a+b" and a null tags has already become "tags=".
			String paramsString = URLEncodedUtils.format(nameValuePairs, "UTF-8");
			HttpGet httpGet = new HttpGet(url + "?" + paramsString);
			// NO_WRAP keeps the Base64 text on one line; a line break inside it would split the
			// Authorization header.
			String credsBase64 = "Basic "
					+ Base64.encodeToString((username + ":" + password)
							.getBytes(), Base64.NO_WRAP);
			httpGet.setHeader("Authorization", credsBase64);
			// Support compression
			httpGet.setHeader("Content-Encoding", "gzip");
			httpGet.setHeader("Accept-Encoding", "gzip");
			// Establish timeout time.
			HttpParams httpParameters = new BasicHttpParams();
			// Connect timeout bounds opening the socket; the socket timeout bounds each wait for
			// reply data. Both are 10000 ms, that is 10 seconds.
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
			HttpConnectionParams.setSoTimeout(httpParameters, timeout);
			httpGet.setParams(httpParameters);
			// Execute Request.
			client.execute(httpGet);
		} catch (ConnectTimeoutException cte) {
			// ConnectTimeoutException extends IOException, so its catch must come before the
			// IOException one. A read timeout arrives as SocketTimeoutException instead and is
			// logged below as "IO Exception".
			Log.w("SolbedexRESTService", "Timeout calling RESTFul url");
		} catch (ClientProtocolException e) {
			Log.e("SolbedexRESTService", "Client Protocol Exception");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("SolbedexRESTService", "IO Exception");
			e.printStackTrace();
		}
	}
	/**
	 * Helper method to convert inputStream into String.
	 * 
	 * @param is
	 *            the stream to read; it is closed when reading ends.
	 * @return the stream's lines, each followed by a newline
	 */
	private static String convertStreamToString(java.io.InputStream is) {
		// InputStreamReader decodes with the platform default charset, not a charset taken from
		// the reply.
		java.io.BufferedReader reader = new java.io.BufferedReader(
				new java.io.InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			// readLine drops line terminators, so "\r\n" comes back as "\n". If an IOException
			// occurs partway through, the text read so far is still returned.
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}

	/**
	 * Returns the "result" field of the server's JSON reply, or "error" on a missing body or a
	 * network failure. A reply that is not JSON or lacks "result" throws JSONException to the
	 * caller, unlike getIBeaconRegions. No Authorization header is sent here.
	 */
	public String redeemCheck( String regID, String storeID) throws JSONException {
	
		
		String url = restUrl() + "/getNotificationInfo?"+"storeID="+ storeID + "&regID="+regID;
		
		try {
			// Unzips a reply that the server sends gzip-compressed.
			HttpClient client = new DecompressingHttpClient(new DefaultHttpClient());
			// A POST with no body: storeID and regID travel only in the query string built above.
			HttpPost httpPost = new HttpPost(url);
	
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
			HttpConnectionParams.setSoTimeout(httpParameters, timeout);
			httpPost.setParams(httpParameters);
			// Add the Content-Encoding as gzip to support compression
			httpPost.setHeader("Content-Encoding", "gzip");
			httpPost.setHeader("Accept-Encoding", "gzip");
			
			HttpResponse response = client.execute(httpPost);
			HttpEntity entity = response.getEntity();
			// A reply with no body, for example a 204, yields "error" without any parsing.
			if (entity == null) {
				return "error";
			}
			InputStream inputStream = entity.getContent();
			String result = convertStreamToString(inputStream);
			inputStream.close();
			JSONObject jsonObjRecv = new JSONObject(result);
			// getString throws JSONException when "result" is absent.
			return jsonObjRecv.getString("result");

		} catch (ConnectTimeoutException cte) {
			Log.w("SolbedexRESTService", "Timeout calling RESTFul url");
			return "error";
		} catch (ClientProtocolException e) {
			Log.e("SolbedexRESTService", "Client Protocol Exception");
			e.printStackTrace();
			return "error";
		} catch (IOException e) {
			Log.e("SolbedexRESTService", "IO Exception");
			e.printStackTrace();
			return "error";
		}
		
	}
	
	// Posts the notification id as a JSON body.
	public String clickThrough( int notification_id ) {
		// "ok" is returned on every path, including after a logged failure, and no Authorization
		// header is sent.
		String url = restUrl() + "/createClickThrough";
		
		JSONObject json = new JSONObject();
		
		try {
			json.put("notification_id",notification_id);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		try {
			HttpClient client = new DefaultHttpClient();
			
			HttpPost httpPost = new HttpPost(url);
			
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
			HttpConnectionParams.setSoTimeout(httpParameters, timeout);
			httpPost.setParams(httpParameters);
			// The body is the JSON text alone, for example {"notification_id":42}, gzip-compressed
			// before sending.
			StringEntity se = new StringEntity( json.toString());
			se.setContentType("application/json; charset=UTF-8");
            se.setContentEncoding(new BasicHeader("Content-Type",
                                    "application/json; charset=UTF-8"));
            // Compressed, as the Content-Encoding header below declares.
            httpPost.setEntity(new GzipCompressingEntity(se));
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-Type", "application/json");
			// Add the Content-Encoding as gzip to support compression
			httpPost.setHeader("Content-Encoding", "gzip");
            httpPost.setHeader("Accept-Encoding", "gzip");
			
			client.execute(httpPost);

		} catch (ConnectTimeoutException cte) {
			Log.w("SolbedexRESTService", "Timeout calling RESTFul url");
		} catch (ClientProtocolException e) {
			Log.e("SolbedexRESTService", "Client Protocol Exception");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("SolbedexRESTService", "IO Exception");
			e.printStackTrace();
		}
		return "ok";
	}
	
	/////iBeacon send on location  
	public String sendIBeaconLocation(String uuid, int major, int minor, int rssi, int txPower, double accuracy, String regID, String androidID, String app_key, String tags) throws UnsupportedEncodingException {
		// Makes one authenticated GET to /beacon with eleven reading fields plus a "type" of
		// "android". The reply is ignored and "ok" is returned on every path that ends normally. A
		// null tags is sent as an empty value, as in sendLocation.
		String url = restUrl()+"/beacon";
		tags = (tags == null) ? "" : tags;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String timestamp = sdf.format(new Date());
		try {
			HttpClient client = new DefaultHttpClient();
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("app_key", app_key));
            nameValuePairs.add(new BasicNameValuePair("tags", tags));
            nameValuePairs.add(new BasicNameValuePair("registration", regID));
            nameValuePairs.add(new BasicNameValuePair("timestamp", timestamp));
			nameValuePairs.add(new BasicNameValuePair("type", "android"));
            nameValuePairs.add(new BasicNameValuePair("uuid", uuid));
            nameValuePairs.add(new BasicNameValuePair("major", Integer.toString(major)));
            nameValuePairs.add(new BasicNameValuePair("minor", Integer.toString(minor)));
            nameValuePairs.add(new BasicNameValuePair("rssi", Integer.toString(rssi)));
            nameValuePairs.add(new BasicNameValuePair("txPower", Integer.toString(txPower)));
            // Double.toString switches to exponent form below 0.001, so an accuracy of 0.0001 is
            // sent as "1.0E-4".
            nameValuePairs.add(new BasicNameValuePair("accuracy", Double.toString(accuracy)));
            nameValuePairs.add(new BasicNameValuePair("androidID", androidID));
			String paramsString = URLEncodedUtils.format(nameValuePairs, "UTF-8");
			HttpGet httpGet = new HttpGet(url + "?" + paramsString);
			String credsBase64 = "Basic "
					+ Base64.encodeToString((username + ":" + password)
							.getBytes(), Base64.NO_WRAP);
			httpGet.setHeader("Authorization", credsBase64);
			// Support compression
			httpGet.setHeader("Content-Encoding", "gzip");
			httpGet.setHeader("Accept-Encoding", "gzip");
			// Establish timeout time.
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
			HttpConnectionParams.setSoTimeout(httpParameters, timeout);
			httpGet.setParams(httpParameters);
			// Execute Request.
			client.execute(httpGet);
		} catch (ConnectTimeoutException cte) {
			Log.w("SolbedexRESTService", "Timeout calling RESTFul url");
		} catch (ClientProtocolException e) {
			Log.e("SolbedexRESTService", "Client Protocol Exception");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("SolbedexRESTService", "IO Exception");
			e.printStackTrace();
		}
		return "ok";
	}

	/**
	 * Makes an authenticated GET and returns the reply's "result" string. Every failure, whether
	 * network, missing body or bad JSON, yields "error" instead of an exception.
	 */
	public String getIBeaconRegions() throws UnsupportedEncodingException {
		String url = restUrl()+"/beacon/getIBeaconRegions";
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			String credsBase64 = "Basic "
					+ Base64.encodeToString((username + ":" + password)
							.getBytes(), Base64.NO_WRAP);
			httpGet.setHeader("Authorization", credsBase64);
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
			HttpConnectionParams.setSoTimeout(httpParameters, timeout);
			httpGet.setParams(httpParameters);
			HttpEntity entity = client.execute(httpGet).getEntity();
			if (entity == null) {
				return "error";
			}
			return new JSONObject(convertStreamToString(entity.getContent())).getString("result");
		} catch (IOException e) {
			// This one catch also covers ConnectTimeoutException and ClientProtocolException,
			// which both extend IOException.
			Log.e("SolbedexRESTService", "IO Exception");
			e.printStackTrace();
			return "error";
		} catch (JSONException e) {
			// Reached when the body is not a JSON object or has no "result" field; no stack trace
			// is printed.
			Log.e("SolbedexRESTService", "Unexpected reply");
			return "error";
		}
	}
	
}
