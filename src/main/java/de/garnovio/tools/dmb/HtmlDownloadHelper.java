/*
 * Keeps one Apache HTTP client across requests so cookies from earlier responses go out with later
 * GET and POST calls, which supports multi-step logins. Each call sends the previous URL as the
 * referer and returns the response body as a string. Any failure returns an empty string instead
 * of throwing. Reset starts a fresh session.
 */
package de.garnovio.tools.dmb;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HtmlDownloadHelper {

	/**
	 * Replaced only by Reset, so everything between resets shares one session.
	 */
	DefaultHttpClient _HttpClient = new DefaultHttpClient();
	/**
	 * The empty string means "no previous request", so no referer header is sent.
	 */
	String _LastURL = "";
	
	/**
	 * Clear http client
	 */
	public void Reset() {
		// A new client drops the old cookies, once the old one's connections are closed, and
		// clearing the URL stops the next request from sending a referer.
		_HttpClient.getConnectionManager().shutdown();
		_HttpClient = new DefaultHttpClient();
		_LastURL = "";
	}
	
	/**
	 * Create an HTTP get request
	 * 
	 * @param url Url to perform get on
	 * @return Html data
	 */
	public String Get(String url) {
		HttpGet httpget = new HttpGet(url);
		if (_LastURL != "")
			httpget.setHeader("referer", _LastURL);
		// Updated before the request runs, so even a failed request becomes the referer for the
		// next one.
		_LastURL = url;
		
		HttpResponse response;
		String ret = "";
		
		// Execute request
		try {response = _HttpClient.execute(httpget);}
		catch (Exception e) {return ret;}
		
		HttpEntity entity = response.getEntity();
		
		// Any read failure returns "", so callers cannot tell an empty page from an error.
		try {ret = EntityUtils.toString(entity);}
		catch (Exception e) {return ret;}
		
		if (entity != null) {
			// Consuming the entity frees the connection for the client's next request.
			try {entity.consumeContent();} catch (Exception e) {}
		}
		return ret;
	}
	
	/**
	 * Create an HTTP post request
	 * 
	 * @param url Url to perform post on
	 * @param postParams Alternating parameter names and values
	 * @return Html data
	 */
	public String Post(String url, String... postParams) {
        // Parameters are read in pairs, so ("user", "a", "pass", "b") becomes two pairs; an odd
        // count throws ArrayIndexOutOfBoundsException at postParams[i + 1].
        List <NameValuePair> nvps = new ArrayList <NameValuePair>();
        for (int i = 0 ; i < postParams.length ; i += 2)
        	nvps.add(new BasicNameValuePair(postParams[i], postParams[i + 1]));
        return Post(url, nvps);
	}

	/**
	 * Create HTTP post
	 * 
	 * @param url Url to perform post on
	 * @param nvps Name value pairs
	 */
	public String Post(String url, List <NameValuePair> nvps) {
		HttpPost httpost = new HttpPost(url);
		if (_LastURL != "")
			httpost.setHeader("referer", _LastURL);
		_LastURL = url;
		
		String ret = "";
		HttpResponse response;
		
		// The pairs are sent form-encoded as UTF-8.
		try {httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));}
		catch (UnsupportedEncodingException e) {return ret;}
		
		try {response = _HttpClient.execute(httpost);}
		catch (Exception e) {return ret;}
		
		HttpEntity entity = response.getEntity();
		
		try {ret = EntityUtils.toString(entity);}
		catch (Exception e) {return ret;}
		
		if (entity != null) {
			try {entity.consumeContent();} catch (Exception e) {}
		}
		return ret;
	}
}
