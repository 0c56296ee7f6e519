/*
 * Loads pages in a WebView made from layout wv and hands the HTML of each finished page to the
 * handler given to Init, as the string "html" of the message's data. Init must run on a thread
 * with a Looper; Get, Post and Deinit are carried out on that thread, as a WebView wants, from
 * whichever thread calls them.
 */
package de.garnovio.tools.dmb;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONTokener;

public class WebViewHelper {

	private static WebView _WebView;
	private static Handler _WebViewThread;

	public static void Init(Context context, final Handler handler) {
		_WebViewThread = new Handler();
		_WebView = (WebView)LayoutInflater.from(context).inflate(R.layout.wv, null).findViewById(R.id.webview);
		_WebView.getSettings().setJavaScriptEnabled(true);
		_WebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				view.evaluateJavascript("document.documentElement.outerHTML", new ValueCallback<String>() {
					public void onReceiveValue(String value) {
						// The page comes as a JSON string
						Message msg = handler.obtainMessage();
						Bundle data = new Bundle();
						try {data.putString("html", (String)new JSONTokener(value).nextValue());}
						catch (Exception e) {return;}
						msg.setData(data);
						handler.sendMessage(msg);
					}
				});
			}
		});
	}

	public static void Get(final String url) {
		_WebViewThread.post(new Runnable() {
			public void run() {
				_WebView.loadUrl(url);
			}
		});
	}

	public static void Post(final String url, List<NameValuePair> values) {
		final byte[] body = URLEncodedUtils.format(values, "UTF-8").getBytes();
		_WebViewThread.post(new Runnable() {
			public void run() {
				_WebView.postUrl(url, body);
			}
		});
	}

	public static void Deinit() {
		final WebView webView = _WebView;
		_WebViewThread.post(new Runnable() {
			public void run() {
				webView.destroy();
			}
		});
	}
}
