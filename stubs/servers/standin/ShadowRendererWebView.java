/*
 * Stand-in for the WebView's renderer under Robolectric, which renders nothing: loadUrl and postUrl
 * fetch the page themselves (following redirects, keeping the cookies from load to load and from
 * WebView to WebView, as a WebView does), then tell the WebViewClient that the page has finished,
 * on the Looper of the thread that loaded it. It runs no script: evaluateJavascript answers only
 * document.documentElement.outerHTML, with the page's markup as a JSON string.
 */
package standin;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowRendererWebView extends ShadowWebView {

	static {
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
	}

	@RealObject private WebView _WebView;
	private String _Html;

	@Implementation
	protected void loadUrl(String url) {
		load(url, null);
	}

	@Implementation
	protected void postUrl(String url, byte[] postData) {
		load(url, postData);
	}

	@Implementation
	protected void evaluateJavascript(String script, final ValueCallback<String> resultCallback) {
		final String value = script.equals("document.documentElement.outerHTML") && _Html != null ? JSONObject.quote(_Html) : "null";
		new Handler(Looper.myLooper()).post(() -> resultCallback.onReceiveValue(value));
	}

	private void load(String url, byte[] postData) {
		try {
			HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
			if (postData != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(postData);
				}
			}
			_Html = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			final String finalUrl = connection.getURL().toString();
			new Handler(Looper.myLooper()).post(() -> getWebViewClient().onPageFinished(_WebView, finalUrl));
		} catch (Exception e) {
			_Html = null;
		}
	}
}
