/*
 * Stand-in for the online payment gateways the storefront checkout calls (StorefrontServlet:
 * Paystack's transaction/initialize and transaction/verify, Flutterwave's hosted/pay and verify).
 * The real gateways can't be had here; this one listens on 127.0.0.1 and always answers unpaid:
 * initialize gives a payment page link, verify reports the transaction as not completed (Paystack
 * "abandoned", Flutterwave "failed" with charge code 99), in the JSON form the checkout reads.
 * The payment page link answers with a plain page saying nothing was paid.
 *
 * Run: java stubs/PaymentGatewayStandIn.java [port]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaymentGatewayStandIn {

	static int port;

	public static void main(String[] args) throws Exception {
		port = args.length > 0 ? Integer.parseInt(args[0]) : 44333;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 10);
		server.createContext("/", PaymentGatewayStandIn::handle);
		server.start();
		System.out.println("Payment gateway stand-in (always unpaid) on 127.0.0.1:" + port);
	}

	static void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String ref = field(body, "reference", field(body, "txref", "SO_0"));
			String reply;
			String type = "application/json; charset=UTF-8";
			if (path.endsWith("/transaction/initialize")) {
				reply = "{\"status\":true,\"message\":\"Authorization URL created\",\"data\":{\"authorization_url\":\"http://127.0.0.1:" + port
						+ "/pay/" + ref + "\",\"access_code\":\"standin\",\"reference\":\"" + ref + "\"}}";
			} else if (path.contains("/transaction/verify/")) {
				ref = path.substring(path.lastIndexOf('/') + 1);
				reply = "{\"status\":true,\"message\":\"Verification successful\",\"data\":{\"reference\":\"" + ref
						+ "\",\"status\":\"abandoned\",\"gateway_response\":\"The transaction was not completed\",\"amount\":0,\"currency\":\"\"}}";
			} else if (path.endsWith("/hosted/pay")) {
				reply = "{\"status\":\"success\",\"message\":\"Hosted Link\",\"data\":{\"link\":\"http://127.0.0.1:" + port + "/pay/" + ref + "\"}}";
			} else if (path.endsWith("/verify")) {
				reply = "{\"status\":\"success\",\"message\":\"Tx Fetched\",\"data\":{\"txref\":\"" + ref + "\",\"flwref\":\"standin-" + ref
						+ "\",\"status\":\"failed\",\"chargecode\":\"99\",\"chargemessage\":\"Not paid\",\"amount\":0,\"currency\":\"\"}}";
			} else {
				type = "text/plain; charset=UTF-8";
				reply = "Payment gateway stand-in: nothing was paid for " + path;
			}
			System.out.println(ex.getRequestMethod() + " " + path + " -> unpaid");
			System.out.flush();
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, bytes.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(bytes);
			}
		} catch (Exception e) {
			System.out.println("Payment gateway stand-in: " + e.getMessage());
		} finally {
			ex.close();
		}
	}

	static String field(String json, String name, String fallback) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : fallback;
	}
}
