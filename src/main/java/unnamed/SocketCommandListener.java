/*
 * Listens on a server socket and handles one connection at a time. For each connection it reads a
 * single line and compares it with fixed command tokens. Startup and shutdown tokens are forwarded
 * to SingleInstanceGate. Two further tokens hand the open socket to SingleInstanceGate through
 * exceptions. The loop stops when the server socket is closed or accept fails.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

final class SocketCommandListener
  implements Runnable
{
  

  SocketCommandListener(ServerSocket socket)
  {
    this.serverSocket = socket;
  }
  
  @Override
  public void run()
  {
    boolean interrupt = false;
    while (!interrupt) {
      if (this.serverSocket.isClosed())
      {
        interrupt = true;
      }
      else
      {
        Socket client = null;
        try {
          client = this.serverSocket.accept();
          
          BufferedReader br = new BufferedReader(new InputStreamReader(client.getInputStream()));
          
          String inputstring = br.readLine();
          if (inputstring == null) {
            inputstring = "";
          }
          
          // Both sides are trimmed, so surrounding whitespace and the token's trailing newline are
          // ignored.
          if ("$$NewInstance$$\n".trim().equals(inputstring.trim()))
          {
            SingleInstanceGate.notifyStartup();
          }
          if ("$$SHUTDOWN$$\n".trim().equals(inputstring.trim()))
          {
            SingleInstanceGate.notifyShutdown();
          }
          
          if ("$$MANAGERCOMM$$\n".trim().equals(inputstring.trim())) {
            // reply with the manager's data before handing the socket over
            OutputStream os = client.getOutputStream();
            if (SingleInstanceGate.managerListener != null) {
              os.write(SingleInstanceGate.managerListener.getResponseText().getBytes());
            }
            os.close();
            // The exception carries the client to the catch below, which passes it to
            // notifyClientConnected and skips the close calls that follow.
            throw new SocketAwareException(client);
          }
          if ("$$BACKUPCLIENTCOMM_KEY$$\n".trim().equals(inputstring.trim()))
          {
            // The client is passed to notifyClientDisconnected without being closed here.
            throw new ConnectionException(client);
          }
          
          br.close();
          client.close(); } catch (SocketAwareException e) {
          SingleInstanceGate.notifyClientConnected(e.socket);
        }
        catch (ConnectionException cxe)
        {
          SingleInstanceGate.notifyClientDisconnected(cxe.socket);
        }
        catch (IOException e) {
          // A null client means accept itself failed, which ends the loop. Any other I/O error
          // only closes that client and keeps listening.
          if (client == null) {
            interrupt = true;
          } else {
            try {
              client.close();
            } catch (IOException closeError) {
            }
          }
        }
      }
    }
  }
  
  final ServerSocket serverSocket;
}
