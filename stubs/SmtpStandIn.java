/*
 * Stand-in for the SMTP server that ApplicationHelper.sendMail (SmtpMailer, javax.mail) sends
 * through, pointed at by the MailHost and MailPort settings (MailUseSSL 0). It listens on
 * 127.0.0.1, accepts every mail (any AUTH is accepted, nothing is relayed) and stores each one
 * as a .eml file in the mail folder, logging sender, recipients and subject.
 *
 * Run: java stubs/SmtpStandIn.java [port] [mail folder]   (defaults 2525, /tmp/smtp-standin)
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class SmtpStandIn {

	static Path folder;
	static int count;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 2525;
		folder = Paths.get(args.length > 1 ? args[1] : "/tmp/smtp-standin");
		Files.createDirectories(folder);
		try (ServerSocket server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"))) {
			System.out.println("SMTP stand-in on 127.0.0.1:" + port + ", storing mail in " + folder);
			while (true) {
				Socket sock = server.accept();
				new Thread(() -> serve(sock)).start();
			}
		}
	}

	static void serve(Socket sock) {
		try (sock) {
			sock.setSoTimeout(30000);
			BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
			OutputStream out = sock.getOutputStream();
			reply(out, "220 localhost SMTP stand-in");
			String from = "";
			List<String> to = new ArrayList<>();
			String line;
			while ((line = in.readLine()) != null) {
				String cmd = line.length() >= 4 ? line.substring(0, 4).toUpperCase() : line.toUpperCase();
				if (cmd.equals("EHLO")) {
					reply(out, "250-localhost\r\n250-AUTH PLAIN LOGIN\r\n250-8BITMIME\r\n250 SIZE 52428800");
				} else if (cmd.equals("HELO")) {
					reply(out, "250 localhost");
				} else if (cmd.equals("AUTH")) {
					String[] p = line.split(" ");
					if (p.length > 1 && p[1].equalsIgnoreCase("LOGIN")) {
						if (p.length < 3) {
							reply(out, "334 VXNlcm5hbWU6");
							in.readLine();
						}
						reply(out, "334 UGFzc3dvcmQ6");
						in.readLine();
					} else if (p.length < 3) {
						reply(out, "334 ");
						in.readLine();
					}
					reply(out, "235 Authentication accepted");
				} else if (cmd.equals("MAIL")) {
					from = line.substring(line.indexOf(':') + 1).trim();
					to.clear();
					reply(out, "250 OK");
				} else if (cmd.equals("RCPT")) {
					to.add(line.substring(line.indexOf(':') + 1).trim());
					reply(out, "250 OK");
				} else if (cmd.equals("DATA")) {
					reply(out, "354 End data with <CR><LF>.<CR><LF>");
					StringBuilder data = new StringBuilder();
					String subject = "";
					while ((line = in.readLine()) != null && !line.equals(".")) {
						if (line.startsWith("..")) {
							line = line.substring(1);
						}
						if (subject.isEmpty() && line.regionMatches(true, 0, "Subject:", 0, 8)) {
							subject = line.substring(8).trim();
						}
						data.append(line).append("\r\n");
					}
					store(from, to, data.toString());
					System.out.println("MAIL from=" + from + " to=" + to + " subject=" + subject);
					System.out.flush();
					reply(out, "250 OK stored");
				} else if (cmd.equals("QUIT")) {
					reply(out, "221 Bye");
					break;
				} else if (cmd.equals("RSET")) {
					from = "";
					to.clear();
					reply(out, "250 OK");
				} else if (cmd.equals("NOOP")) {
					reply(out, "250 OK");
				} else {
					reply(out, "502 Command not implemented");
				}
			}
		} catch (Exception e) {
			System.out.println("SMTP stand-in: " + e.getMessage());
		}
	}

	static synchronized void store(String from, List<String> to, String data) throws Exception {
		count++;
		String name = System.currentTimeMillis() + "-" + count + ".eml";
		Files.write(folder.resolve(name), ("X-Envelope-From: " + from + "\r\nX-Envelope-To: " + String.join(", ", to) + "\r\n" + data)
				.getBytes(StandardCharsets.UTF_8));
	}

	static void reply(OutputStream out, String text) throws Exception {
		out.write((text + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}
}
