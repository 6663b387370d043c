/*
 * Stand-in for the software manager that SchedulerContextListener asks on 127.0.0.1:44331
 * (SingleInstanceGate.readManagerReply). The real manager can't be had here; this one always
 * refuses: it answers every command with a key=value reply that LicenseChecker reads as
 * not activated, not licensed, with a licence error.
 *
 * Run: java stubs/LicenceManagerStandIn.java [port]
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class LicenceManagerStandIn {

	static final String REFUSAL = "isactivated=false\n"
			+ "islicensed=false\n"
			+ "isDemo=false\n"
			+ "expired=false\n"
			+ "licenseerror=No licence: the software manager refused this installation.\n";

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 44331;
		try (ServerSocket server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"))) {
			System.out.println("Licence manager stand-in refusing on 127.0.0.1:" + port);
			while (true) {
				try (Socket sock = server.accept()) {
					sock.setSoTimeout(2000);
					// read the command line ($$MANAGERCOMM$$ or another); every command gets the refusal
					new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8)).readLine();
					OutputStream os = sock.getOutputStream();
					os.write(REFUSAL.getBytes(StandardCharsets.UTF_8));
					os.flush();
				} catch (Exception e) {
					System.out.println("Licence manager stand-in: " + e.getMessage());
				}
			}
		}
	}
}
