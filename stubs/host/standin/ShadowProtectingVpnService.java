/*
 * Stand-in for VpnService.protect(DatagramSocket) on the device: Robolectric shadows only the
 * Socket overload, and the real one calls an Android-only DatagramSocket method. On loopback there
 * is no VPN route to keep the socket out of, so protecting succeeds, as for a Socket.
 * Registered for every run in robolectric.properties.
 */
package standin;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;

@Implements(VpnService.class)
public class ShadowProtectingVpnService extends ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        // Always true; Android's returns false on failure.
        return true;
    }
}
