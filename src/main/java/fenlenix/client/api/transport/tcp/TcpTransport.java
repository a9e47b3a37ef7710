/*
 * Opens a plain or SSL socket stream connection through the MIDP Connector and sets the inherited
 * input and output streams from it. readFrame reads one packet from those streams, either blocking
 * or by polling, and closeConnection releases the streams and then the connection. openConnection
 * must run before readFrame.
 */
package fenlenix.client.api.transport.tcp;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import unnamed.AbstractTransport;
import unnamed.AppException;
import unnamed.Utils;
import unnamed.Packet;

public class TcpTransport extends AbstractTransport {
    private StreamConnection conn = null;

    public final void openConnection(boolean secure, String server, String port)
            throws IOException {
        // The "v-domain" header value is appended directly after the server name, with no
        // separator, before ":" and the port.
        String url = (secure ? "ssl://" : "socket://") + server + headers.get("v-domain") + ":" + port;
        conn = (StreamConnection) Connector.open(url, Connector.READ_WRITE);
        input = conn.openDataInputStream();
        output = conn.openDataOutputStream();
    }

    public final void closeConnection() {
        // the socket is released only once its streams are closed too
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException sse) {
        }
        // Separate try blocks let the later closes run even if an earlier close throws.
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException sse) {
        }
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (IOException sse) {
        }
    }

    public final int readFrame(Packet mes, int timeout) throws IOException, AppException {
        // -1 blocks in mes.read until a packet arrives.
        if (timeout == -1) {
            return mes.read(input);
        } else {
            // Poll every 500 ms until data arrives or the timeout has elapsed
            int loops = timeout / 500;
            for (int i = 0; i <= loops; i++) {
                if (input.available() > 0) {
                    return mes.read(input);
                }
                Utils.sleep(500L);
            }

            // Returns 0 when no data became available within the timeout.
            return 0;
        }
    }
}
