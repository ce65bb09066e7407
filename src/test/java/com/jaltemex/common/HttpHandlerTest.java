package com.jaltemex.common;

import static org.junit.Assert.*;

import com.jaltemex.kingunitedvpn.StandInCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J14: the raw HTTP helper against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HttpHandlerTest extends StandInCase {
    @Test
    public void requestReturnsBodyOnlyFor200AndKnownMethods() throws Exception {
        HttpHandler http = new HttpHandler();
        int port = server.httpPort();
        assertEquals("{\"ip\":\"127.0.0.1\",\"port\":" + server.httpsPort() + ",\"path\":\"/vpn\"}",
                http.HTTP_Request("127.0.0.1", port, "/", "GET", "app=easytunnel-ssl"));
        assertTrue(http.HTTP_Request("127.0.0.1", port, "/vpn", "POST", "country_list=1").startsWith("{\"country_list\":["));
        assertNull(http.HTTP_Request("127.0.0.1", port, "/missing", "GET", "x=1"));
        assertNull(http.HTTP_Request("127.0.0.1", port, "/vpn", "PUT", "country_list=1"));
    }

    @Test
    public void vpnDetailsReturnsSignInAnswer() {
        String[] responses = new HttpHandler().vpnDetails("bob", "bob123", "", 0, 0, "2", "127.0.0.1",
                server.httpPort(), "/vpn", "any-device", 0);
        assertTrue(responses[0], responses[0].startsWith("{\"status\":1,"));
        assertTrue(responses[0].contains("\"country\":\"Japan\""));
    }
}
