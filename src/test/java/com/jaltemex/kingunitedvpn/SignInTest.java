package com.jaltemex.kingunitedvpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltemex.common.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Device;

/** Discovery, server list, country choice, sign-in, offline warning. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends StandInCase {
    @Test
    public void startFindsMainTunnelThenServerList() throws Exception {
        launch();
        // Discovery stored the port and path from the root answer.
        assertEquals(server.httpsPort(), preferences.getMain_tunnel_port());
        assertEquals("/vpn", preferences.getMain_path());
        // The country list arrives by a later request, so wait for it rather than read it at once.
        await(() -> preferences.getCountry_json_list() != null);
        assertTrue(preferences.getCountry_json_list().contains("\"country\":\"Singapore\""));
    }

    @Test
    public void countryDialogListsServersAndPickShowsChoice() throws Exception {
        launch();
        await(() -> preferences.getCountry_json_list() != null);
        main.findViewById(R.id.dl).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(" Select country....", shadowOf(dialog).getTitle().toString());
        ListView list = dialog.findViewById(R.id.mylist_lulu);
        // Four rows. Row 0 shows "(Server 2)  " and Japan in row 1 has no server label. Picking
        // row 2 shows Singapore, Server 1, and closes the dialog.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("(Server 2)  ", rowText(list, 0, R.id.tvtext_id));
        assertEquals("Japan", rowText(list, 1, R.id.tvtext_item));
        assertEquals("", rowText(list, 1, R.id.tvtext_id));

        list.performItemClick(null, 2, 0);
        assertEquals("Singapore    (Server 1) ", text(R.id.list_country_l));
        assertFalse(dialog.isShowing());
    }

    private static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void emptyCredentialsShowToastAndSendNothing() throws Exception {
        launch();
        // A user name without a password is refused, though a pin alone is accepted, as
        // pinAloneSignsIn shows.
        signIn("alice", "", "");
        assertEquals("username password or  pin empty ", ShadowToast.getTextOfLatestToast());
        // Wait 300 ms so a wrongly sent request would have had time to reach the server.
        device.waitFor(() -> false, 300);
        assertTrue(server.signIns.isEmpty());
        assertEquals("Connect", text(R.id.btnConnect_l));
    }

    @Test
    public void goodAccountStartsVpnServiceAndIsRememberedAtNextStart() throws Exception {
        launch();
        signIn("alice", "alice123", "");
        // The button text changes at once, before any answer arrives.
        assertEquals("STOP CONNECTING", text(R.id.btnConnect_l));
        await(() -> !device.serviceStarts.isEmpty());
        assertEquals(EasyVpnService.ACTION_CONNECT, device.serviceStarts.get(0).getAction());
        // The device id is sent as uuid and is the Android ID.
        assertEquals(Device.ANDROID_ID, server.signIns.get(0).get("uuid"));
        assertEquals(1, preferences.getStatus());
        assertEquals("127.0.0.1", preferences.gettunnel_ip());
        assertEquals(server.tunnelPort(), preferences.gettunnel_port());
        assertEquals(0, preferences.getProtocol());
        assertEquals("2036-12-31", preferences.getExpired_date());

        // Reset the singletons and reopen: the name and password come back from storage, and the
        // empty pin stays empty.
        AppState.reset();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("alice", text(R.id.editUserId));
        assertEquals("alice123", text(R.id.editPassword));
        assertEquals("", text(R.id.edit_pin));
    }

    @Test
    public void refusedSignInsShowTheirReason() throws Exception {
        launch();
        // Each refused account leaves the button at Connect and starts no VPN service. The status
        // text gives the reason.
        signIn("alice", "wrong", "");
        await(() -> text(R.id.txt_connect_status).startsWith("Authentication failed"));
        assertEquals("Connect", text(R.id.btnConnect_l));

        signIn("carol", "carol123", "");
        await(() -> text(R.id.txt_connect_status).equals(" Username password or pin is  expired   "));

        signIn("dave", "dave123", "");
        await(() -> text(R.id.txt_connect_status).equals(" Device id not match   "));
        assertTrue(device.serviceStarts.isEmpty());
    }

    @Test
    public void pinAloneSignsIn() throws Exception {
        launch();
        signIn("", "", "4711");
        await(() -> !device.serviceStarts.isEmpty());
        assertEquals("Germany", preferences.getCountry_name());
    }

    @Test
    public void offlineStartWarnsWithToastAndDialog() {
        // Offline at start shows a toast and an alert dialog, and the dialog must sit in the
        // activity's window.
        device.setOffline();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(" No Internet connection! Please Check Connection", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("EasyTunnel", shadowOf(dialog).getTitle().toString());
        assertSame(main, ((ContextWrapper) dialog.getContext()).getBaseContext()); // in the activity's window
    }
}
