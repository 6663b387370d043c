package unnamed;

import java.net.Socket;

/**
 * An Exception class for propagating SocketConnections
 *
 *
 */
public class SocketAwareException extends Exception {

    public Socket socket = null;

    public SocketAwareException(Socket s) {
        this.socket = s;
    }
}
