package com.jaltemex.kingunitedvpn;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.jaltemex.common.AppState;
import com.jaltemex.common.SettingPreferences;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import standin.Device;
import standin.StandInServer;

/** Test helper: the app as Android starts it, on a device whose servers are the stand-in. */
public abstract class StandInCase {
    protected static StandInServer server;
    protected Device device;
    protected MainActivity main;
    protected SettingPreferences preferences;

    @BeforeClass
    public static void startServer() throws IOException {
        // One server for the whole class, with answers read from the data file. Ports given as 0
        // are left to the system.
        server = new StandInServer(Paths.get("stubs/standin-data.txt"));
        server.start(0, 0, 0);
        // Plain HTTP is routed through the server's HTTP port by the standard proxy system
        // properties.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.httpPort()));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startDevice() {
        AppState.reset();
        // The server outlives each test, so its recorded requests are cleared here.
        server.signIns.clear();
        server.logouts.clear();
        server.echoed.clear();
        device = new Device();
    }

    @After
    public void stopTimers() {
        if (main != null) {
            main.mainTunnelTimer.cancel();
        }
    }

    /** Opens the main screen and waits until it has found the main tunnel. */
    protected MainActivity launch() throws InterruptedException {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        preferences = SettingPreferences.getInstance(main);
        // Returns only once discovery has stored the main tunnel ip, so callers can sign in at
        // once.
        await(() -> "127.0.0.1".equals(preferences.getMain_tunnel_ip()));
        return main;
    }

    protected void signIn(String user, String password, String pin) {
        ((TextView) main.findViewById(R.id.editUserId)).setText(user);
        ((TextView) main.findViewById(R.id.editPassword)).setText(password);
        ((TextView) main.findViewById(R.id.edit_pin)).setText(pin);
        main.findViewById(R.id.btnConnect_l).performClick();
    }

    protected String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    protected void await(BooleanSupplier condition) throws InterruptedException {
        // Fails the test unless the condition holds within 10 seconds.
        assertTrue(device.waitFor(condition, 10000));
    }
}
