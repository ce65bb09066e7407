/*
 * Stand-in for the parts of an Android device that Robolectric leaves out, shared by the start's
 * host (AppHost) and the tests: the device id, the main looper kept running in real time, and
 * EasyVpnService started and bound as Android would do it (Robolectric only records
 * startService and bindService). The VPN interface's IP side is in ShadowVpnServiceBuilder.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.jaltemex.kingunitedvpn.EasyVpnService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

public class Device {
    /**
     * Fixed, and not in hex, unlike Android's ANDROID_ID, which is a 64-bit value written as a hex
     * string.
     */
    public static final String ANDROID_ID = "standin-device-1";

    public final Application app = RuntimeEnvironment.getApplication();
    public final EasyVpnService vpnService;
    /** The service intents that the app started, in order. */
    public final List<Intent> serviceStarts = new ArrayList<>();
    /** Packets that the app wrote to its VPN interfaces. */
    public final BlockingQueue<byte[]> packetsOut = new LinkedBlockingQueue<>();
    private final int interfacesBefore = ShadowVpnServiceBuilder.interfaces().size();
    private int interfacesWatched = interfacesBefore;
    private long lastStep = System.nanoTime();

    public Device() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        ShadowVpnService.setPrepareResult(null); // the user has agreed to the VPN
        // The binder must be registered before the app binds: an unknown service binds to null.
        vpnService = Robolectric.buildService(EasyVpnService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EasyVpnService.class),
                vpnService.onBind(null));
    }

    public void setOffline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Runs the main looper up to the real time and hands each service start to the service. */
    public void step() {
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - lastStep));
        lastStep = now;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // a bind shows here too, without an action; the app starts the service with one
            if (intent.getAction() != null) {
                serviceStarts.add(intent);
                // A start whose intent has no action never reaches onStartCommand here, unlike
                // Android, which passes every start.
                vpnService.onStartCommand(intent, 0, serviceStarts.size());
            }
        }
        List<ShadowVpnServiceBuilder.Interface> interfaces = ShadowVpnServiceBuilder.interfaces();
        while (interfacesWatched < interfaces.size()) {
            ShadowVpnServiceBuilder.Interface vpn = interfaces.get(interfacesWatched++);
            Thread reader = new Thread(() -> {
                try {
                    while (true) {
                        packetsOut.add(vpn.receive());
                    }
                } catch (IOException e) {
                    // the interface is gone
                }
            }, "device IP side");
            reader.setDaemon(true);
            reader.start();
        }
    }

    /** Steps until the condition holds; false when the time runs out first. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
    }

    /** The VPN interface that the app established last since this device started, or null. */
    public ShadowVpnServiceBuilder.Interface vpnInterface() {
        List<ShadowVpnServiceBuilder.Interface> interfaces = ShadowVpnServiceBuilder.interfaces();
        return interfaces.size() > interfacesBefore ? interfaces.get(interfaces.size() - 1) : null;
    }
}
