/*
 * Stand-in for the servers that the app talks to and that can't be had here: Google's sign-in,
 * Google Checkout's order export, the Android Market developer console and the AdMob API v2. One
 * HTTPS server on 127.0.0.1:443 answers for all four hosts; the run maps their names to this
 * machine (-Djdk.net.hosts.file) and trusts the build's certificate, which the server uses as its
 * key. The sign-in and the ad service are plain stand-ins. All that it answers comes from the JSON
 * data file that the run names in start(), read anew for each request (its form is in the README).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chooses each reply by the Host header, with any port removed, joined to the request path, and
 * reads parameters from the query string and the form body together. Sign-in sessions and ad
 * tokens are random UUIDs held in sets on the single handler instance, so they last only as long
 * as the server runs. A session reaches a page either as an auth query parameter, which is then
 * also set as the SID cookie, or as that cookie on later requests. Any exception, such as a field
 * missing from the data file, gives a 500 with no body, and an unknown host and path gives a 404.
 */
public class StandInServers implements HttpHandler {

	private static HttpsServer _Server;
	private static String _DataFile;
	private final Set<String> _GoogleSessions = ConcurrentHashMap.newKeySet();
	private final Set<String> _AdmobTokens = ConcurrentHashMap.newKeySet();

	/** Serves the given data file from now on; starts the server the first time. */
	public static synchronized void start(String dataFile) throws Exception {
		_DataFile = dataFile;
		if (_Server != null)
			return;
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		_Server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		_Server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		_Server.createContext("/", new StandInServers());
		_Server.start();
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(_DataFile)), StandardCharsets.UTF_8));
			Map<String, String> params = params(ex);
			String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
			boolean post = ex.getRequestMethod().equals("POST");
			switch (host + ex.getRequestURI().getPath()) {
			case "www.google.com/accounts/ServiceLogin":
				send(ex, "text/html", signInPage(params.get("continue")));
				break;
			case "www.google.com/accounts/ServiceLoginAuth":
				signIn(ex, data.getJSONObject("google"), params);
				break;
			case "checkout.google.com/sell/orders":
				if (!signedIn(ex, params))
					send(ex, "text/html", signInPage("https://checkout.google.com/sell/orders"));
				else if (post)
					send(ex, "text/csv", orders(data.getJSONArray("orders"), params.get("start-date"), params.get("end-date")));
				else
					send(ex, "text/html", "<html><head><title>Orders</title></head><body>"
							+ "<form name=\"dateInput\" action=\"https://checkout.google.com/sell/orders\" method=\"post\">"
							+ "<input type=\"text\" name=\"start-date\"><input type=\"text\" name=\"end-date\"></form></body></html>");
				break;
			case "market.android.com/publish/Home":
				send(ex, "text/html", signedIn(ex, params) ? console(data.getJSONArray("apps"))
						: signInPage("https://market.android.com/publish/Home"));
				break;
			case "api.admob.com/v2/auth/login":
				send(ex, "application/json", admobLogin(data.getJSONObject("admob"), params));
				break;
			case "api.admob.com/v2/site/search":
			case "api.admob.com/v2/site/stats":
				send(ex, "application/json", admobSites(data, params));
				break;
			default:
				ex.sendResponseHeaders(404, -1);
			}
		} catch (Exception e) {
			ex.sendResponseHeaders(500, -1);
		}
		ex.close();
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
			String[] nv = pair.split("=", 2);
			if (nv.length == 2)
				params.put(URLDecoder.decode(nv[0], "UTF-8"), URLDecoder.decode(nv[1], "UTF-8"));
		}
		return params;
	}

	private static void send(HttpExchange ex, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(200, bytes.length);
		ex.getResponseBody().write(bytes);
	}

	private static String signInPage(String next) {
		return "<html><head><title>Sign in</title></head><body>"
				+ "<form id=\"gaia_loginform\" action=\"https://www.google.com/accounts/ServiceLoginAuth\" method=\"post\">"
				+ "<input type=\"hidden\" name=\"continue\" value=\"" + next + "\">"
				+ "<input type=\"text\" name=\"Email\"><input type=\"password\" name=\"Passwd\">"
				+ "<input type=\"submit\" value=\"Sign in\"></form></body></html>";
	}

	/** The right account goes on to the continue page with a session token, which that host keeps as a cookie. */
	private void signIn(HttpExchange ex, JSONObject account, Map<String, String> params) throws Exception {
		String next = params.get("continue");
		if (!account.getString("email").equals(params.get("Email")) || !account.getString("password").equals(params.get("Passwd"))) {
			send(ex, "text/html", signInPage(next));
			return;
		}
		String session = UUID.randomUUID().toString();
		_GoogleSessions.add(session);
		ex.getResponseHeaders().set("Location", next + (next.contains("?") ? "&" : "?") + "auth=" + session);
		ex.sendResponseHeaders(303, -1);
	}

	private boolean signedIn(HttpExchange ex, Map<String, String> params) {
		String auth = params.get("auth");
		if (auth != null && _GoogleSessions.contains(auth)) {
			ex.getResponseHeaders().set("Set-Cookie", "SID=" + auth + "; Path=/");
			return true;
		}
		String cookies = ex.getRequestHeaders().getFirst("Cookie");
		if (cookies != null)
			for (String cookie : cookies.split(";\\s*"))
				if (cookie.startsWith("SID=") && _GoogleSessions.contains(cookie.substring(4)))
					return true;
		return false;
	}

	/** A header row, then each order dated from start (inclusive) to end (exclusive); 28 columns. */
	private static String orders(JSONArray orders, String start, String end) throws Exception {
		StringBuilder csv = new StringBuilder(csvRow("Order", "Date", "Amount", "Status", "Item"));
		for (int i = 0; i < orders.length(); i++) {
			JSONObject order = orders.getJSONObject(i);
			String day = order.getString("date").substring(0, 10);
			if (day.compareTo(start) >= 0 && day.compareTo(end) < 0)
				csv.append(csvRow("Order " + order.getString("id"), order.getString("date"), order.getString("price"),
						order.getString("status"), order.getString("app")));
		}
		return csv.toString();
	}

	private static String csvRow(String order, String date, String amount, String status, String item) {
		String[] columns = new String[28];
		Arrays.fill(columns, "");
		columns[0] = order;
		columns[2] = date;
		columns[4] = amount;
		columns[6] = status;
		columns[27] = item;
		StringBuilder row = new StringBuilder();
		for (String column : columns)
			row.append(row.length() == 0 ? "" : ",").append('"').append(column.replace("\"", "\"\"")).append('"');
		return row.append('\n').toString();
	}

	private static String console(JSONArray apps) throws Exception {
		StringBuilder page = new StringBuilder("<html><head><title>Developer Console</title></head><body><div class=\"listingTable\">");
		for (int i = 0; i < apps.length(); i++) {
			JSONObject app = apps.getJSONObject(i);
			String name = app.getString("name");
			page.append("<div class=\"listingRow\"><div><div class=\"gwt-Hyperlink link\"><a href=\"#EDIT_APPLICATION:p=")
					.append(i).append("\">").append(name).append("</a></div></div>")
					.append("<div><div><span>").append(app.getString("total")).append("</span> total installs</div>")
					.append("<div><span>").append(app.getString("active")).append("</span> active installs (<span>")
					.append(app.getString("percent")).append("</span>)</div></div>")
					.append("<div><table class=\"listingRating\"><tr><td>");
			double stars = app.getDouble("stars");
			for (int j = 0; j < 5; j++) {
				String image = stars >= j + 1 ? "iCbLNSDbJ24x" : stars >= j + 0.5 ? "9dPM35PlGpDtU7db" : "empty";
				page.append("<img class=\"gwt-Image star\" style=\"background: url(/star_").append(image).append(".png)\">");
			}
			page.append("</td><td><span class=\"gwt-InlineLabel\">(").append(app.getString("ratings")).append(")</span></td></tr></table></div></div>");
		}
		// 37 characters stand between the listing's end and the promotion
		return page.append("</div>\n<p class=\"note\">End of listing.</p>\n<div class=\"promotext\">Promote your apps</div></body></html>").toString();
	}

	private String admobLogin(JSONObject account, Map<String, String> params) throws Exception {
		if (!account.getString("client_key").equals(params.get("client_key")) || !account.getString("email").equals(params.get("email"))
				|| !account.getString("password").equals(params.get("password")))
			return "{\"errors\":[{\"msg\":\"Invalid login\"}]}";
		String token = UUID.randomUUID().toString();
		_AdmobTokens.add(token);
		return new JSONObject().put("data", new JSONObject().put("token", token)).toString();
	}

	/** site/search lists every site; site/stats gives the figures of the site asked for. */
	private String admobSites(JSONObject data, Map<String, String> params) throws Exception {
		if (!data.getJSONObject("admob").getString("client_key").equals(params.get("client_key")) || !_AdmobTokens.contains(params.get("token")))
			return "{\"errors\":[{\"msg\":\"Invalid token\"}]}";
		JSONArray sites = data.getJSONArray("sites");
		JSONArray answer = new JSONArray();
		for (int i = 0; i < sites.length(); i++) {
			JSONObject site = sites.getJSONObject(i);
			if (!params.containsKey("site_id"))
				answer.put(new JSONObject().put("id", site.getString("id")).put("name", site.getString("name")));
			else if (site.getString("id").equals(params.get("site_id")))
				answer.put(new JSONObject().put("revenue", site.getString("revenue")).put("impressions", site.getString("impressions"))
						.put("clicks", site.getString("clicks")));
		}
		return new JSONObject().put("data", answer).toString();
	}
}
