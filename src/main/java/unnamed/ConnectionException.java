/*
 * Checked exception that carries the socket involved.
 */
package unnamed;

import java.net.Socket;

public class ConnectionException extends Exception 
{
    public Socket socket = null;

    public ConnectionException(Socket socket) 
    {
        this.socket = socket;
    }
}
