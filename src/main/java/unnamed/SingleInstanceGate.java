/*
 * Keeps one running instance per machine by binding a fixed TCP port, and exchanges
 * newline-terminated text commands over that port. startServer either claims the port and starts a
 * SocketCommandListener thread, or, if the port is taken, tells the running instance that a new
 * one started. The other static methods open short connections to send shutdown, manager or backup
 * commands. The notify methods forward lifecycle and connection events to the registered
 * ConnectionListener and do nothing while none is set.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

public class SingleInstanceGate {
    
    /**
     * Default database settings, held as public mutable statics.
     */
    public static String dbType="mysql";
    public static String dbName="POSRevolution";
    public static String dbSchema="POSRevolution";
        
    public static ConnectionListener listener;
    public static AppConfig managerListener;
    /**
     * Used both for binding the server and for every outgoing connection.
     */
    public final static int PORT = 44331;
    public final static String NEW_INSTANCE_COMMAND = "$$NewInstance$$\n";
    public final static String SHUTDOWN_COMMAND = "$$SHUTDOWN$$\n";
    public final static String MANAGER_COMMAND = "$$MANAGERCOMM$$\n";
    public final static String NO_CLIENT_COMMAND = "$$-1$$\n";
    public final static String BACKUP_CLIENT_COMMAND = "$$BACKUPCLIENTCOMM_KEY$$\n";

    /**
     * Returns true when the port was bound and the listener thread started. Returns false when the
     * port was taken and the running instance was told about the new start. Returns true again if
     * that notice could not be sent.
     */
    public static boolean startServer() {
        boolean errorResult=true; boolean acquiredLock=false;
        try {
            ServerSocket socket = new ServerSocket(PORT, 10, InetAddress.getByName("0.0.0.0"));
            Thread server = new Thread(new SocketCommandListener(socket));
            server.start();
            acquiredLock=true;
        } catch (UnknownHostException e) {
            // UnknownHostException is caught before IOException, which it extends; this path also
            // returns true without a server running.
            acquiredLock=errorResult;
        } catch (IOException e) {
            // Port already taken: notify the running instance
            try {                
                sendLocalCommand(NEW_INSTANCE_COMMAND);
            } catch (UnknownHostException ex) {
                acquiredLock=errorResult;
            } catch (IOException ex) {
                acquiredLock=errorResult;
            }
        }
        return acquiredLock;
    }

    /** writes one command to the instance that listens on this machine, then closes the connection */
    private static void sendLocalCommand(String command) throws IOException {
        // try-with-resources closes the socket right after the write, so no reply is read.
        try (Socket sock = new Socket(InetAddress.getByName("127.0.0.1"), PORT)) {
            sock.getOutputStream().write(command.getBytes());
        }
    }

    /**
     * Returns the still-open socket after sending the backup command, leaving reading and closing
     * to the caller; gives null if connecting or writing fails.
     */
    public static Socket connectBackupClient(String ip) {
        Socket sock = null;
        
        try {
            sock = new Socket(InetAddress.getByName(ip), PORT);
            OutputStream os = sock.getOutputStream();
            os.write(BACKUP_CLIENT_COMMAND.getBytes());
            os = null;
        } catch (UnknownHostException e) {
            return sock;
        } catch (IOException e) {
            if (sock != null) {
                try { sock.close(); } catch (IOException ex) {}
            }
            return null;
        }
        return sock;
    }
    
    /**
     * Returns false when the shutdown command was delivered and true when no instance could be
     * reached.
     */
    public static boolean sendShutdown() {
        boolean shutdown=true;
        try {
            sendLocalCommand(SHUTDOWN_COMMAND);
            shutdown=false;
        } catch (UnknownHostException e) {              
        } catch (IOException e) {}
        return shutdown;        
    }
        
    /**
     * Reads reply lines until the instance closes the connection, adding '\n' back after each.
     * Gives null on any failure and "" when the peer closes without sending anything.
     */
    public static String readManagerReply() {
        String reply = null;
        Socket sock = null;
        try {
            sock = new Socket(InetAddress.getByName("127.0.0.1"), PORT);
            OutputStream os = sock.getOutputStream();
            os.write(MANAGER_COMMAND.getBytes());
            os = null;
            String st = "";
            BufferedReader br = new BufferedReader(new InputStreamReader(sock.getInputStream()));
            String rline = null;
            while ((rline = br.readLine()) != null) {
                st = st + rline + "\n";
            }
            reply = st;
        } catch (UnknownHostException e) {
            return reply;
        } catch (IOException e) {
            return reply;
        } finally {
            if (sock != null) {
                // The socket is closed on both the success and failure paths.
                try { sock.close(); } catch (IOException e) {}
            }
        }
        return reply;
        
    }
    
    /**
     * Like readManagerReply, but the open socket goes to the caller after the command is written;
     * null if the connection cannot be made.
     */
    public static Socket connectManager() {
        Socket sock = null;
        
        try {
            sock = new Socket(InetAddress.getByName("127.0.0.1"), PORT);
            OutputStream os = sock.getOutputStream();
            os.write(MANAGER_COMMAND.getBytes());
        } catch (UnknownHostException e) {
            return sock;
        } catch (IOException e) {
            return sock;
        }
        return sock;
    }
        
    public static void setListener(ConnectionListener l) {
        listener = l;
    }

    public static void setManagerListener(AppConfig l) {
        managerListener = l;
    }
    
    /**
     * Each notify method is a no-op until setListener has stored a listener.
     */
    static void notifyStartup() {
        if (listener != null) {
            listener.start();
        }
    }

    static void notifyShutdown() {
        if (listener != null) {
            listener.stop();
        }
    }

    static void notifyClientConnected(Socket sock) {
        if (listener != null) {
            listener.handleConnection(sock);
        }
    }

    static void notifyClientDisconnected(Socket sock) {
        if (listener != null) {
            listener.closeConnection(sock);
        }
    }
}
