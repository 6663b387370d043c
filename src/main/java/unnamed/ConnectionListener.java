/*
 * Contract for a component that starts, stops, and handles or closes individual socket
 * connections.
 */
package unnamed;

import java.net.Socket;

public interface ConnectionListener {

    public abstract void start();

    public abstract void stop();

    public abstract void handleConnection(Socket conn);

    public abstract void closeConnection(Socket conn);
}
