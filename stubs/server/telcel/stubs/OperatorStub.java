package telcel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STUB of the operator's servers, on 127.0.0.1: the usage web service (sign-in, tokens, usage
 * replies computed from each line's data), the header page that shows the number of the line on
 * the network, and the network's redirection of a line without a package to the purchase page.
 * The network knows the number of a line whose "headerEnrichment" is true. The lines come from a
 * JSON data file. The registration code goes out as an SMS to the line that
 * registered; takeSms hands it to whoever plays the phone network.
 */
public class OperatorStub {

	public static final String SERVICE_NUMBER = "5050";

	private final HttpServer m_Server;
	private final Map<String, JSONObject> m_Lines = new HashMap<String, JSONObject>();
	private final Map<String, Token> m_Tokens = new HashMap<String, Token>();
	private final Map<String, List<String>> m_Outbox = new HashMap<String, List<String>>();
	private final List<String> m_Requests = new ArrayList<String>();
	private final SecureRandom m_Random = new SecureRandom();
	private String m_NetworkLine = null;
	private boolean m_Paused = false;

	private static class Token {
		String msisdn, secret, code, verifier;
		boolean isFinal, authorized, expired;
	}

	public OperatorStub(File linesFile) throws IOException, JSONException {
		JSONArray lines = new JSONArray(new String(Files.readAllBytes(linesFile.toPath()), StandardCharsets.UTF_8));
		for (int i = 0; i < lines.length(); i++) {
			JSONObject line = lines.getJSONObject(i);
			m_Lines.put(line.getString("msisdn"), line);
		}
		m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_Server.createContext("/", this::handle);
		m_Server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + m_Server.getAddress().getPort();
	}

	// Points the app's settings at this stub
	public void configure() {
		System.setProperty("telcel.webservice.url", url() + "/rs/consumo");
		System.setProperty("telcel.header.url", url() + "/rs/header.php");
		System.setProperty("telcel.redirect.url", url() + "/");
	}

	public void stop() {
		m_Server.stop(0);
	}

	// The line whose SIM is in the phone, as the network sees it
	public synchronized void setNetworkLine(String msisdn) {
		m_NetworkLine = msisdn;
	}

	// While paused, requests wait for an answer, as on a slow network
	public synchronized void pause(boolean paused) {
		m_Paused = paused;
		notifyAll();
	}

	// The service no longer accepts the line's tokens
	public synchronized void expireTokens(String msisdn) {
		for (Token token : m_Tokens.values()) {
			if (msisdn.equals(token.msisdn)) {
				token.expired = true;
			}
		}
	}

	// The SMS sent to the line since the last call
	public synchronized List<String> takeSms(String msisdn) {
		List<String> sms = m_Outbox.remove(msisdn);
		return sms == null ? new ArrayList<String>() : sms;
	}

	// The paths requested so far, in order
	public synchronized List<String> requests() {
		return new ArrayList<String>(m_Requests);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		String location = null;
		synchronized (this) {
			while (m_Paused) {
				try {
					wait();
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
			String path = exchange.getRequestURI().getPath();
			m_Requests.add(path);
			Map<String, String> form = readForm(exchange);
			JSONObject networkLine = m_NetworkLine == null ? null : m_Lines.get(m_NetworkLine);
			if (path.equals("/rs/header.php")) {
				boolean known = networkLine != null && networkLine.optBoolean("headerEnrichment");
				body = "<html><body><div class=\"dato\">" + (known ? m_NetworkLine : "") + "</div></body></html>";
			} else if (path.equals("/")) {
				if (networkLine != null && networkLine.isNull("national")) {
					status = 302;
					location = url() + "/compra?buyToken=" + newId("BT");
				}
				body = "";
			} else if (path.startsWith("/rs/consumo/")) {
				JSONObject reply;
				try {
					reply = service(path.substring("/rs/consumo/".length()), form);
				} catch (JSONException e) {
					reply = null;
				}
				body = reply == null ? "" : reply.toString();
				status = reply == null ? 403 : 200;
			} else {
				status = 404;
				body = "";
			}
		}
		if (location != null) {
			exchange.getResponseHeaders().add("Location", location);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		}
		exchange.close();
	}

	// The reply of one web service call, or null to refuse it
	private JSONObject service(String call, Map<String, String> form) throws JSONException {
		String msisdn = form.get("msisdn");
		if (call.equals("header_enrichment")) {
			JSONObject line = m_Lines.get(msisdn);
			if (line == null || !msisdn.equals(m_NetworkLine) || !line.optBoolean("headerEnrichment")) {
				return null;
			}
			return issue(msisdn, true);
		}
		if (call.equals("request_token")) {
			return m_Lines.containsKey(msisdn) ? issue(msisdn, false) : null;
		}
		Token token = checked(form);
		if (token == null) {
			return call.equals("usage") ? error(2, "Invalid token") : null;
		}
		if (call.equals("register") && !token.isFinal) {
			token.code = String.valueOf(100000 + m_Random.nextInt(900000));
			List<String> outbox = m_Outbox.get(token.msisdn);
			if (outbox == null) {
				outbox = new ArrayList<String>();
				m_Outbox.put(token.msisdn, outbox);
			}
			outbox.add("Tu código de registro es " + token.code);
			return new JSONObject().put("status", "sent");
		}
		if (call.equals("confirm") && token.code != null && token.code.equals(form.get("code"))) {
			token.verifier = newId("V");
			return new JSONObject().put("verifier", token.verifier);
		}
		if (call.equals("authorize") && token.verifier != null && token.verifier.equals(form.get("verifier"))) {
			token.authorized = true;
			return new JSONObject().put("authorized", true);
		}
		if (call.equals("access_token") && token.authorized) {
			token.expired = true;
			return issue(token.msisdn, true);
		}
		if (call.equals("usage")) {
			if (!token.isFinal || token.expired) {
				return error(token.expired ? 3 : 2, "Token not accepted");
			}
			return usage(m_Lines.get(token.msisdn), "1".equals(form.get("roaming")));
		}
		return null;
	}

	private JSONObject usage(JSONObject line, boolean roaming) throws JSONException {
		JSONObject plan = line.optJSONObject(roaming ? "roaming" : "national");
		if (plan == null) {
			JSONObject reply = error(7, "The line has no package");
			reply.getJSONObject("error").put("buyToken", newId("BT"));
			return reply;
		}
		double included = plan.getDouble("includedMb");
		double used = plan.getDouble("usedMb");
		JSONObject reply = new JSONObject();
		reply.put("msisdn", line.getString("msisdn"));
		reply.put("datetime", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()));
		reply.put("successTimeStamp", String.valueOf(System.currentTimeMillis() / 1000));
		reply.put("subscriberType", line.getString("subscriberType"));
		reply.put("activePackageName", plan.getString("packageName"));
		reply.put("packageName", plan.getString("packageName"));
		reply.put("includedMb", included);
		reply.put("usedMb", used);
		reply.put("availableMb", Math.max(0, included - used));
		reply.put("bonusMb", plan.optString("bonusMb", "0"));
		reply.put("usedPercentage", included > 0 ? Math.round(used * 100 / included) : 100);
		reply.put("buyToken", newId("BT"));
		reply.put("activationDate", plan.getString("activationDate"));
		reply.put("expirationDate", plan.getString("expirationDate"));
		reply.put("productActivationDate", plan.getString("activationDate"));
		reply.put("productExpirationDate", plan.getString("expirationDate"));
		reply.put("refreshRate", 86400);
		reply.put("hasUpdate", false);
		for (String key : new String[] { "airTime", "bonusAirTime", "mixedBalance", "mixedInternetBalance", "rollOverBalance" }) {
			if (line.has(key)) {
				reply.put(key, line.getString(key));
			}
		}
		for (String key : new String[] { "showAdminButton", "showBuyButton", "isSharedPackageActive", "isSharedPackage" }) {
			reply.put(key, line.optBoolean(key, false));
		}
		reply.put("history", line.optJSONArray("history") == null ? new JSONArray() : line.getJSONArray("history"));
		return reply;
	}

	private JSONObject error(int code, String message) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
	}

	private JSONObject issue(String msisdn, boolean isFinal) throws JSONException {
		Token token = new Token();
		token.msisdn = msisdn;
		token.secret = newId("S");
		token.isFinal = isFinal;
		String id = newId("T");
		m_Tokens.put(id, token);
		return new JSONObject().put("token", id).put("secret", token.secret);
	}

	// The token of a signed request, or null when it is unknown or its signature is wrong
	private Token checked(Map<String, String> form) {
		String id = form.get("token");
		Token token = id == null ? null : m_Tokens.get(id);
		if (token == null || !sign(token.secret, id).equals(form.get("signature"))) {
			return null;
		}
		return token;
	}

	static String sign(String secret, String token) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(token.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String newId(String prefix) {
		return prefix + Long.toHexString(m_Random.nextLong() & Long.MAX_VALUE);
	}

	static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			body.write(buffer, 0, n);
		}
		String query = exchange.getRequestURI().getRawQuery();
		String all = body.toString("UTF-8") + (query == null ? "" : "&" + query);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : all.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}
}
