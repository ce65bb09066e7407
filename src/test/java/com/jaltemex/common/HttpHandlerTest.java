package com.jaltemex.common;

import static org.junit.Assert.*;

import com.jaltemex.kingunitedvpn.StandInCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import standin.StandInServer;

/** The raw HTTP helper, over TLS, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HttpHandlerTest extends StandInCase {
    @Test
    public void requestReturnsBodyOnlyFor200AndKnownMethods() throws Exception {
        HttpHandler http = new HttpHandler();
        int port = server.httpsPort();
        // The root path answers with the main tunnel address and echoes the port the server
        // listens on.
        assertEquals("{\"ip\":\"127.0.0.1\",\"port\":" + port + ",\"path\":\"/vpn\"}",
                http.HTTP_Request("127.0.0.1", port, "/", "GET", "app=easytunnel-ssl"));
        assertTrue(http.HTTP_Request("127.0.0.1", port, "/vpn", "POST", "country_list=1").startsWith("{\"country_list\":["));
        // A non-200 answer (a missing path) and a method other than GET or POST both give null,
        // not a body.
        assertNull(http.HTTP_Request("127.0.0.1", port, "/missing", "GET", "x=1"));
        assertNull(http.HTTP_Request("127.0.0.1", port, "/vpn", "PUT", "country_list=1"));
    }

    @Test
    public void emptyAnswerGivesNull() throws Exception {
        // Backlog 1 on loopback. The thread reads the request and closes without writing, so the
        // TLS stream ends with no reply.
        try (ServerSocket tls = StandInServer.tls().getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = tls.accept()) {
                    socket.getInputStream().read(new byte[4096]);
                } catch (IOException ignored) {
                }
            }).start();
            assertNull(new HttpHandler().HTTP_Request("127.0.0.1", tls.getLocalPort(), "/", "GET", "x=1"));
        }
    }

    @Test
    public void vpnDetailsReturnsSignInAnswer() {
        // Element 0 holds the sign-in answer. The second password holds & and +, which must
        // survive form encoding.
        String[] responses = new HttpHandler().vpnDetails("bob", "bob123", "", 0, 0, "2", "127.0.0.1",
                server.httpsPort(), "/vpn", "any-device", 0);
        assertTrue(responses[0], responses[0].startsWith("{\"status\":1,"));
        assertTrue(responses[0].contains("\"country\":\"Japan\""));
        responses = new HttpHandler().vpnDetails("frank", "r&d+2036", "", 0, 0, "2", "127.0.0.1",
                server.httpsPort(), "/vpn", "any-device", 0);
        assertTrue(responses[0], responses[0].startsWith("{\"status\":1,"));
    }

    @Test
    public void unknownTunnelHostGivesAnError() {
        // The error comes back as text in element 1, not as a thrown exception.
        assertTrue(new HttpHandler().tunnelDetails("token")[1].startsWith("Exception: here:"));
    }
}
