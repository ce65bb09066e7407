/*
 * Stand-in for the device's VPN interface. Under Robolectric, VpnService.Builder.establish()
 * returns null and the Builder's String overloads call Android-only InetAddress methods. This
 * shadow hands those overloads to the InetAddress ones, and establish() returns a
 * ParcelFileDescriptor over a loopback datagram socket (the interface) connected to a peer socket
 * that plays the device's IP side: each read of the interface is one datagram sent by the peer,
 * each write one datagram that the peer receives. The descriptor stays blocking, so the app's
 * reader waits in read() for the next packet. Registered for every run in robolectric.properties.
 */
package standin;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    // Every interface stays referenced: the app closes the descriptor itself, and a channel left to
    // the garbage collector would close that descriptor number a second time.
    private static final List<Interface> INTERFACES = new CopyOnWriteArrayList<>();

    @RealObject
    private VpnService.Builder realBuilder;

    /** One established interface: the app's end (tun) and the device's IP side (peer). */
    public static final class Interface {
        public final VpnConfig config;
        final DatagramChannel tun;
        final DatagramChannel peer;

        Interface(VpnConfig config, DatagramChannel tun, DatagramChannel peer) {
            this.config = config;
            this.tun = tun;
            this.peer = peer;
        }

        /** Puts one packet into the interface, for the app to read. */
        public void send(byte[] packet) throws IOException {
            peer.write(ByteBuffer.wrap(packet));
        }

        /** Waits for the next packet that the app writes to the interface. */
        public byte[] receive() throws IOException {
            ByteBuffer buffer = ByteBuffer.allocate(65536);
            peer.read(buffer);
            return Arrays.copyOf(buffer.array(), buffer.position());
        }
    }

    public static List<Interface> interfaces() {
        return INTERFACES;
    }

    private static InetAddress numeric(String address) {
        try {
            // Host names are looked up here, unlike Android, whose String overloads take only
            // numeric addresses and throw IllegalArgumentException for any other.
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Bad address: " + address, e);
        }
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder.addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder.addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return realBuilder.addDnsServer(numeric(address));
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        VpnConfig config = ReflectionHelpers.getField(realBuilder, "mConfig");
        config.addresses = ReflectionHelpers.getField(realBuilder, "mAddresses");
        config.routes = ReflectionHelpers.getField(realBuilder, "mRoutes");
        try {
            InetAddress loopback = InetAddress.getLoopbackAddress();
            DatagramChannel tun = DatagramChannel.open().bind(new InetSocketAddress(loopback, 0));
            DatagramChannel peer = DatagramChannel.open().bind(new InetSocketAddress(loopback, 0));
            tun.connect(peer.getLocalAddress());
            peer.connect(tun.getLocalAddress());
            INTERFACES.add(new Interface(config, tun, peer));
            FileDescriptor fd = ReflectionHelpers.getField(tun, "fd");
            return new ParcelFileDescriptor(fd);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
