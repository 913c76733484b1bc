/*
 * Static HTTP helpers built on Apache HttpClient, creating a new DefaultHttpClient for every call.
 * The POST helper form-encodes its pairs as UTF-8 and reports only whether the status was 200,
 * letting every exception reach the caller. The GET helper returns the response body as a string
 * and turns host and socket failures into WSError.
 */
package com.valmetor.lib.net;

import android.util.Log;

import com.valmetor.ting.api.WSError;
import com.valmetor.ting.util.Helper;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpHelper {

	public static boolean sendPOSTRequestHttpClient(String url, List<NameValuePair> paramsList) throws Exception {
		UrlEncodedFormEntity uee = new UrlEncodedFormEntity(paramsList, "utf-8");
		HttpPost post = new HttpPost(url);
		post.setEntity(uee);
		DefaultHttpClient dhc = new DefaultHttpClient();

		HttpResponse response = dhc.execute(post);
		// Any status other than 200 gives false, including other 2xx codes such as 204, so the
		// caller treats the data as not sent.
		if (response.getStatusLine().getStatusCode() == 200) {
			Log.i("http", "httpclient");
			return true;
		} else
			return false;
	}

	public static String sendGetRequestHttpClient(String url) throws WSError {
		// This stays empty when the response has no entity or when a ClientProtocolException or
		// other IOException is caught and printed. The status code is never checked, so the body
		// of an error response is returned as is.
		String strGet = "";

		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);

		try {
			HttpResponse httpResponse;
			try {
				// UnknownHostException and SocketException become a WSError carrying the
				// exception's localized message. Other IOExceptions fall through to the outer
				// catches.
				httpResponse = httpClient.execute(httpGet);
			} catch (UnknownHostException e) {
				WSError wsError = new WSError();
				wsError.setMessage(e.getLocalizedMessage());
				throw wsError;
			} catch (SocketException e) {
				WSError wsError = new WSError();
				wsError.setMessage(e.getLocalizedMessage());
				throw wsError;
			}
			HttpEntity httpEntity = httpResponse.getEntity();
			InputStream inputStream = null;

			if (httpEntity != null) {
				inputStream = httpEntity.getContent();
				strGet = Helper.convertStreamToString(inputStream);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return strGet;
	}

}
