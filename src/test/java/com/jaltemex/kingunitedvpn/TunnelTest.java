package com.jaltemex.kingunitedvpn;

import static org.junit.Assert.*;

import android.content.Intent;

import com.android.internal.net.VpnConfig;
import com.jaltemex.common.SettingPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** VPN connect, packet forwarding, traffic counters, disconnect and logout. */
@RunWith(RobolectricTestRunner.class)
public class TunnelTest extends StandInCase {
    private void connect(String user, String password) throws InterruptedException {
        launch();
        signIn(user, password, "");
        // Counts as connected only once the status reads exactly "VPN CONNECTED ", trailing space
        // included.
        await(() -> text(R.id.txt_connect_status).equals("VPN CONNECTED "));
    }

    @Test
    public void udpAccountConnectsWithTheServersParameters() throws Exception {
        connect("alice", "alice123");
        VpnConfig config = device.vpnInterface().config;
        // The MTU, address, default route, DNS and search domain all come from the server's
        // connect parameters.
        assertEquals(1400, config.mtu);
        assertEquals("[10.8.0.2/32]", config.addresses.toString());
        assertEquals("0.0.0.0/0", config.routes.get(0).getDestination().toString());
        assertEquals(List.of("10.8.0.1"), config.dnsServers);
        assertEquals(List.of("vpn.internal"), config.searchDomains);
        assertEquals(main.getString(R.string.connected), text(R.id.btnConnect_l));
        assertEquals("Germany   (Server 2)", text(R.id.list_country_l));
        // Days are counted from today, so the expected text changes every day.
        long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.of(2036, 12, 31));
        assertEquals("You have  " + days + " days remaining ", text(R.id.txt_expired));
    }

    @Test
    public void tcpAccountConnects() throws Exception {
        connect("bob", "bob123");
        assertEquals(1, preferences.getProtocol());
        assertNotNull(device.vpnInterface());
        assertEquals("Singapore   (Server 1)", text(R.id.list_country_l));
    }

    @Test
    public void packetCrossesTheTunnelAndCountsShow() throws Exception {
        connect("alice", "alice123");
        device.vpnInterface().send("hello".getBytes(StandardCharsets.US_ASCII));
        byte[] back = device.packetsOut.poll(5, TimeUnit.SECONDS);
        assertEquals("hello", new String(back, StandardCharsets.US_ASCII));
        assertEquals(List.of(6), server.echoed);
        // Both counters show the 5 payload bytes, and the two labels are spaced differently.
        await(() -> text(R.id.byte_in).equals("Upload ↑  5") && text(R.id.byte_out).equals("Download ↓5"));
    }

    @Test
    public void stopWhileTheTunnelIsSilentEndsTheConnection() throws Exception {
        // The socket never answers, so the connect thread is still waiting when the stop arrives.
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            SettingPreferences settings = SettingPreferences.getInstance(device.app);
            settings.settunnel_ip("127.0.0.1");
            settings.settunnel_port(silent.getLocalPort());
            settings.setProtocol(0);
            // Snapshot the threads first so the new EasyVpnThread can be told apart from older
            // ones.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            device.vpnService.onStartCommand(new Intent(EasyVpnService.ACTION_CONNECT), 0, 1);
            Thread connecting = Thread.getAllStackTraces().keySet().stream()
                    .filter(thread -> !before.contains(thread) && thread.getName().equals("EasyVpnThread")).findFirst().get();
            // Disconnect must end the waiting thread within 3 seconds.
            device.vpnService.onStartCommand(new Intent(EasyVpnService.ACTION_DISCONNECT), 0, 2);
            connecting.join(3000);
            assertFalse(connecting.isAlive());
        }
    }

    @Test
    public void tappingWhileConnectedDisconnectsAndLogsOut() throws Exception {
        connect("alice", "alice123");
        main.findViewById(R.id.btnConnect_l).performClick();
        // Tapping while connected sends logout=1 with the user name, then a second service start
        // with ACTION_DISCONNECT.
        await(() -> !server.logouts.isEmpty());
        assertEquals("1", server.logouts.get(0).get("logout"));
        assertEquals("alice", server.logouts.get(0).get("user"));
        assertEquals(EasyVpnService.ACTION_DISCONNECT, device.serviceStarts.get(1).getAction());
        assertEquals("DISCONNECTED", text(R.id.txt_connect_status));
        await(() -> text(R.id.btnConnect_l).equals("Connect"));
    }

    @Test
    public void stopConnectingDropsTheLateAnswerAndConnectWorksAgain() throws Exception {
        launch();
        // Delay the answer 1.5 s so the stop tap lands first.
        server.signInDelayMillis = 1500;
        signIn("alice", "alice123", "");
        assertEquals("STOP CONNECTING", text(R.id.btnConnect_l));
        main.findViewById(R.id.btnConnect_l).performClick();
        await(() -> text(R.id.btnConnect_l).equals("Connect")
                && text(R.id.txt_connect_status).equals(" Failed to connected Server "));
        // Wait past the delay: the late answer must start no VPN, so the only service start is the
        // disconnect.
        device.waitFor(() -> false, 2000); // the answer comes after the stop
        assertEquals(1, device.serviceStarts.size());
        assertEquals(EasyVpnService.ACTION_DISCONNECT, device.serviceStarts.get(0).getAction());

        server.signInDelayMillis = 0;
        // A new tap after the stop connects normally.
        main.findViewById(R.id.btnConnect_l).performClick();
        await(() -> text(R.id.txt_connect_status).equals("VPN CONNECTED "));
    }
}
