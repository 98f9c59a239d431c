package telcel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * STUB of the feedback server, on 127.0.0.1. It accepts the JSON that FeedbackForm posts to
 * /appFeedback/service/feedback/application/{categoryId}/{countryId}/{appId}, keeps each
 * well-formed entry and answers {"response":"success"}; anything else gets HTTP 400 and
 * {"response":"error"}.
 */
public class FeedbackStub {

	private static final String PATH = "/appFeedback/service/feedback/application/";

	private final HttpServer m_Server;
	private final List<JSONObject> m_Entries = new ArrayList<JSONObject>();

	public FeedbackStub() throws IOException {
		m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_Server.createContext("/", this::handle);
		m_Server.start();
	}

	// Points the app's setting at this stub
	public void configure() {
		System.setProperty("telcel.feedback.url", "http://127.0.0.1:" + m_Server.getAddress().getPort() + PATH
				+ "{categoryId}/{countryId}/{appId}");
	}

	public void stop() {
		m_Server.stop(0);
	}

	// The entries kept, each with its category, country, app and the posted body
	public synchronized List<JSONObject> entries() {
		return new ArrayList<JSONObject>(m_Entries);
	}

	private void handle(HttpExchange exchange) throws IOException {
		JSONObject entry = null;
		try {
			String path = exchange.getRequestURI().getPath();
			String[] ids = path.startsWith(PATH) ? path.substring(PATH.length()).split("/") : new String[0];
			JSONObject body = new JSONObject(read(exchange.getRequestBody()));
			boolean wellFormed = "POST".equals(exchange.getRequestMethod()) && ids.length == 3
					&& ids[0].matches("[0-9]+") && !ids[1].isEmpty() && !ids[2].isEmpty()
					&& !body.optString("message").isEmpty() && body.optString("userMail").contains("@")
					&& body.optJSONObject("info") != null && !body.getJSONObject("info").optString("userId").isEmpty();
			if (wellFormed) {
				entry = new JSONObject().put("categoryId", ids[0]).put("countryId", ids[1]).put("appId", ids[2]).put("body", body);
			}
		} catch (Exception e) {
			entry = null;
		}
		if (entry != null) {
			synchronized (this) {
				m_Entries.add(entry);
			}
		}
		byte[] reply = (entry != null ? "{\"response\":\"success\"}" : "{\"response\":\"error\"}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(entry != null ? 200 : 400, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			body.write(buffer, 0, n);
		}
		return body.toString("UTF-8");
	}
}
