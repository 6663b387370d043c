/*
 * Stand-in for the SMS gateway that ApplicationHelper.sendSms calls through the SMSAPIURL setting
 * (a URL whose [MOBILE]/[RECIPIENTS], [SENDER] and [MESSAGE] parts the program fills in, sent as
 * an HTTP GET). The real gateway can't be had here; this one listens on 127.0.0.1, logs every
 * message it gets (one line: recipients, sender, message) and answers 200 "OK".
 *
 * Point the program at it with, e.g.:
 *   SMSAPIURL = http://127.0.0.1:44332/sms?to=[MOBILE]&from=[SENDER]&text=[MESSAGE]
 *
 * Run: java stubs/SmsGatewayStandIn.java [port]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class SmsGatewayStandIn {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 44332;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 10);
		server.createContext("/", SmsGatewayStandIn::handle);
		server.start();
		System.out.println("SMS gateway stand-in on 127.0.0.1:" + port);
	}

	static void handle(HttpExchange ex) {
		try {
			String query = ex.getRequestURI().getRawQuery();
			if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				query = query == null || query.isEmpty() ? body : query + "&" + body;
			}
			Map<String, String> p = new LinkedHashMap<>();
			if (query != null) {
				for (String pair : query.split("&")) {
					int eq = pair.indexOf('=');
					String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
					String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
					p.put(k, v);
				}
			}
			System.out.println("SMS to=" + p.getOrDefault("to", "") + " from=" + p.getOrDefault("from", "")
					+ " text=" + p.getOrDefault("text", "") + " (" + ex.getRequestURI().getPath() + " " + p + ")");
			System.out.flush();
			byte[] reply = "OK".getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			ex.sendResponseHeaders(200, reply.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(reply);
			}
		} catch (Exception e) {
			System.out.println("SMS gateway stand-in: " + e.getMessage());
		} finally {
			ex.close();
		}
	}
}
