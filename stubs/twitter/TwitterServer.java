package twitter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Twitter's server (which can't be had here), on a loopback port of its own. It
 * answers the OAuth 1 calls twitter4j makes (request token, the authorisation page, access token)
 * and status updates, for the one consumer key it is made with. The authorisation page stands
 * for the user's approval: it redirects to the callback with a verifier. OAuth signatures are not
 * checked; tokens, verifiers and the consumer key are.
 */
public class TwitterServer implements HttpHandler {
	private final HttpServer server;
	private final String consumerKey;
	private final Map<String, String> callbacks = new HashMap<String, String>();
	private final Map<String, String> verifiers = new HashMap<String, String>();
	private final Map<String, String> accessTokens = new HashMap<String, String>();
	public final List<String> statuses = new ArrayList<String>();

	public TwitterServer(String consumerKey) throws IOException {
		this.consumerKey = consumerKey;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
		server.start();
	}

	/** The base URL, e.g. http://127.0.0.1:port/, that twitter4j's endpoint settings are set from. */
	public String url() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
	}

	/** Points twitter4j's configuration (its system properties) at this server. */
	public void configureTwitter4j() {
		System.setProperty("twitter4j.oauth.requestTokenURL", url() + "oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", url() + "oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", url() + "oauth/access_token");
		System.setProperty("twitter4j.restBaseURL", url() + "1.1/");
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		// OAuth parameters may come in the query, the form body or the Authorization header.
		Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
		params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null) {
			Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
			while (m.find())
				params.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
		}
		String path = exchange.getRequestURI().getPath();
		String token = params.get("oauth_token");

		// Approves at once with a fresh verifier, where Twitter first shows a sign-in and consent
		// page; a second visit replaces the verifier.
		if (path.equals("/oauth/authorize") && callbacks.containsKey(token)) {
			String verifier = UUID.randomUUID().toString();
			verifiers.put(token, verifier);
			exchange.getResponseHeaders().add("Location", callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
			send(exchange, 302, "");
		} else if (!consumerKey.equals(params.get("oauth_consumer_key"))) {
			send(exchange, 401, "{\"errors\":[{\"code\":32,\"message\":\"Could not authenticate you.\"}]}");
		} else if (path.equals("/oauth/request_token") && params.containsKey("oauth_callback")) {
			String requestToken = UUID.randomUUID().toString();
			callbacks.put(requestToken, params.get("oauth_callback"));
			send(exchange, 200, "oauth_token=" + requestToken + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/access_token") && token != null && verifiers.containsKey(token) && verifiers.get(token).equals(params.get("oauth_verifier"))) {
			verifiers.remove(token);
			callbacks.remove(token);
			String accessToken = "1-" + UUID.randomUUID();
			String secret = UUID.randomUUID().toString();
			accessTokens.put(accessToken, secret);
			// Every sign-in gives the same user, id 1 named player, where Twitter names the user
			// who approved.
			send(exchange, 200, "oauth_token=" + accessToken + "&oauth_token_secret=" + secret + "&user_id=1&screen_name=player");
		} else if (path.equals("/1.1/statuses/update.json") && accessTokens.containsKey(token) && params.containsKey("status")) {
			statuses.add(params.get("status"));
			String date = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date());
			String text = params.get("status").replace("\\", "\\\\").replace("\"", "\\\"");
			// Ids count up from 1 with each status, unlike Twitter's large ids, and the reply
			// carries only these few fields.
			send(exchange, 200, "{\"id\":" + statuses.size() + ",\"id_str\":\"" + statuses.size() + "\",\"text\":\"" + text + "\",\"created_at\":\"" + date
				+ "\",\"user\":{\"id\":1,\"screen_name\":\"player\",\"name\":\"player\",\"created_at\":\"" + date + "\"}}");
		} else
			send(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
	}

	private static Map<String, String> form(String text) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		if (text != null && text.length() != 0)
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		return values;
	}

	private static void send(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
