package com.jaltemex.common.Tunnel;

import android.app.PendingIntent;
import android.content.Context;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class EasyVpnConnection implements TunnelReceiver, Runnable
{
    private TunnelHandeler tunnelHandeler;
    private final VpnService mService;
    private final int mConnectionId;
    private final String mServerName;
    private final int mServerPort;
    private final byte[] mSharedSecret;
    private String mUserName = null;
    private PendingIntent mConfigureIntent;
    private OnEstablishListener mOnEstablishListener;
    private final Set<String> mPackages;
    private final boolean mAllow;
    boolean established;

    Context context;
    private String mProxyHostName;
    private int mProxyHostPort;

    private static final int MAX_PACKET_SIZE = Short.MAX_VALUE;
    private static final int MAX_HANDSHAKE_ATTEMPTS = 50;
    private static final long RECONNECT_WAIT_MS = TimeUnit.SECONDS.toMillis(3);
    private static final long KEEPALIVE_INTERVAL_MS = TimeUnit.SECONDS.toMillis(15);
    private static final long RECEIVE_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(20);
    private static final long IDLE_INTERVAL_MS = TimeUnit.MILLISECONDS.toMillis(100);
    private VpnInterface vpnInterface;

    private String vpnParameters;

    public interface OnEstablishListener {
        void onEstablish(ParcelFileDescriptor tunInterface);

        void onByteIn(long bytesPerSecond);

        void onByteOut(long bytesPerSecond);
    }

    @Override
    public void onTunnelStatusChanged(boolean connected) {

    }

    @Override
    public void onShowRegStatus(int type, String msg) {

    }

    @Override
    public void onVpnConnected(String param) {
        System.out.println("Configuring vpn  "+param);
        vpnParameters=param;
    }

    @Override
    public void onNetworkStrengthChanged(int strength) {

    }

    @Override
    public void onRtpReceived(byte[] data, int len) {

    }

    @Override
    public void onCallBye(int callId) {

    }

    @Override
    public void onDataRecieved(byte[] bytes, int len) {
        if (vpnInterface != null) {
            vpnInterface.write(bytes, len);
        }
    }
    @Override
    public void onSipResponseReceived(int callID, int method, int respCode) {

    }

    class VpnInterface {
        ParcelFileDescriptor iface;
        FileInputStream in;
        FileOutputStream out;

        public VpnInterface(String vpnParameters) throws IllegalArgumentException, InterruptedException, IOException {
            this.iface = configure(vpnParameters);
            if (iface == null) {
                throw new IllegalArgumentException("IllegalArgumentException " + this.iface);
            }
            in = new FileInputStream(iface.getFileDescriptor());
            out = new FileOutputStream(iface.getFileDescriptor());
        }

        public void write(byte[] bytes, int len) {
            try {
                out.write(bytes, 0, len);
                Log.i(getTag(), "Interface writing " + len);
                if (mOnEstablishListener != null) {
                    mOnEstablishListener.onByteIn(len);
                }
            } catch (IOException ioe) {
                Log.i(getTag(), "Interface writing error" + len);
            }
        }

        public void run() throws InterruptedException {
            long lastReceivedTimeStamp = System.currentTimeMillis();
            long lastSentTimeStamp = System.currentTimeMillis();
            try {
                while (true) {
                    ByteBuffer packet = ByteBuffer.allocate(MAX_PACKET_SIZE);
                    int length = 0;
                    boolean idle = true;
                    if ((length = in.read(packet.array())) > 0) {
                        packet.limit(length);
                        Log.i(getTag(), "Interface read " + length);
                        tunnelHandeler.sendvpnpacket(packet.array(), length);
                        if (mOnEstablishListener != null) {
                            mOnEstablishListener.onByteOut(length);
                        }
                        packet.clear();
                        idle = false;
                        lastSentTimeStamp = System.currentTimeMillis();
                    }
                    if (idle) {
                        Thread.sleep(IDLE_INTERVAL_MS);
                    }
                    if(!tunnelHandeler.isConnected()){
                        return;
                    }
                }
            } catch (IOException e) {

                return;
            } catch (InterruptedException e) {
                Log.i(getTag(), "Interface inturrupted ");
                Thread.currentThread().interrupt();
                return;
            }finally {
                if (iface != null) {
                    try {
                        iface.close();
                    } catch (IOException ioe) {
                        Log.e(getTag(), "Unable to close interface", ioe);
                    }
                }
            }
        }
    }


    public EasyVpnConnection(final VpnService service, final int connectionId, final String serverName, final int serverPort, int port, String host, String user, final byte[] secret, boolean allow, final Set<String> packages) {
        mService = service;
        mServerName = serverName;
        mServerPort = serverPort;
        mConnectionId = connectionId;
        mSharedSecret = secret;
        mUserName = user;
        System.out.println(" Server Ip and Port is " + mServerName + "  " + mServerPort + " " + user);
        mAllow = allow;
        mPackages = packages;
        tunnelHandeler = new TunnelHandeler(mServerName, mServerPort, mUserName, port, host);
        tunnelHandeler.tunnelReceiver = this;
    }

    public void setConfigureIntent(final PendingIntent intent) {
        mConfigureIntent = intent;
    }

    public void setOnEstablishListener(final OnEstablishListener listener) {
        mOnEstablishListener = listener;
    }

    @Override
    public void run() {
        tunnelHandeler.startConnecting();
        try {
            while (true) {
                if (tunnelHandeler.isConnected()) {
                    Log.i(getTag(), "vpn interface start " + vpnParameters);
                    tunnelHandeler.protectSocket(mService);
                    vpnInterface = new VpnInterface(vpnParameters);
                    vpnInterface.run();


                    if (Thread.interrupted()) {

                        break;
                    }
                    Thread.sleep(IDLE_INTERVAL_MS);
                    Log.i(getTag(), "vpn interface close");
                } else {
                    Thread.sleep(IDLE_INTERVAL_MS);
                }
            }
        } catch (IOException e) {
            Log.e(getTag(), "vpn interface failed, exiting", e);
        } catch (InterruptedException e) {

            Log.e(getTag(), "vpn interface failed, exiting", e);
        } catch (IllegalArgumentException e) {

            Log.e(getTag(), "vpn interface failed, exiting", e);
        } finally {
            System.out.println(" Tunnelhandeler Disconnecting ");
            tunnelHandeler.disconnect();

        }
        Log.i(getTag(), "vpn interface stopped");
    }

    public void runOld() {
        try {
            Log.i(getTag(), "Starting");

            final InetSocketAddress server = new InetSocketAddress(mServerName, mServerPort);
            for (int attempt = 0; attempt < 10; ++attempt) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && run(server)) {
                    attempt = 0;
                }
                Thread.sleep(RECONNECT_WAIT_MS);
            }
            Log.i(getTag(), "Giving up");

        } catch (IOException | InterruptedException | IllegalArgumentException e) {
            Log.e(getTag(), "Connection failed, exiting", e);
        }
    }

    private boolean run(SocketAddress server) throws IOException, InterruptedException, IllegalArgumentException {
        ParcelFileDescriptor iface = null;
        boolean connected = false;

        try (DatagramChannel tunnel = DatagramChannel.open()) {
            if (!mService.protect(tunnel.socket())) {
                throw new IllegalStateException("Cannot protect the tunnel");
            }

            tunnel.connect(server);
            tunnel.configureBlocking(false);
            iface = handshake(tunnel);
            connected = true;

            // Now we are connected.

            // Packets to be sent are queued in this input stream.
            FileInputStream in = new FileInputStream(iface.getFileDescriptor());

            // Packets received need to be written to this output stream.
            FileOutputStream out = new FileOutputStream(iface.getFileDescriptor());

            // Allocate the buffer for a single packet.
            ByteBuffer packet = ByteBuffer.allocate(MAX_PACKET_SIZE);

            // Timeouts:
            //   - when no data has been received in a while, send empty keepalive messages.
            //   - when no data has been sent in a while, assume the connection is broken.
            long lastSendTime = System.currentTimeMillis();
            long lastReceiveTime = System.currentTimeMillis();

            // We keep forwarding packets till something goes wrong.
            while (true) {
                // Assume that we did not make any progress in this iteration.
                boolean idle = true;

                // Read the outgoing packet from the input stream.
                int length = in.read(packet.array());
                if (length > 0) {
                    // Write the outgoing packet to the tunnel.
                    packet.limit(length);
                    tunnel.write(packet);
                    packet.clear();

                    // There might be more outgoing packets.
                    idle = false;
                    lastReceiveTime = System.currentTimeMillis();
                }

                // Read the incoming packet from the tunnel.
                length = tunnel.read(packet);
                if (length > 0) {
                    // Ignore control messages, which start with zero.
                    if (packet.get(0) != 0) {
                        // Write the incoming packet to the output stream.
                        out.write(packet.array(), 0, length);
                    }
                    packet.clear();

                    // There might be more incoming packets.
                    idle = false;
                    lastSendTime = System.currentTimeMillis();
                }

                // If we are idle or waiting for the network, sleep for a
                // fraction of time to avoid busy looping.
                if (idle) {
                    Thread.sleep(IDLE_INTERVAL_MS);

                    final long timeNow = System.currentTimeMillis();

                    if (lastSendTime + KEEPALIVE_INTERVAL_MS <= timeNow) {
                        // Nothing received for a while.
                        // Send empty control messages.
                        packet.put((byte) 0).limit(1);
                        for (int i = 0; i < 3; ++i) {
                            packet.position(0);
                            tunnel.write(packet);
                        }
                        packet.clear();
                        lastSendTime = timeNow;
                    } else if (lastReceiveTime + RECEIVE_TIMEOUT_MS <= timeNow) {
                        // Nothing sent for a while.
                        throw new IllegalStateException("Timed out");
                    }
                }
            }

        } catch (SocketException | IllegalStateException e) {
            Log.e(getTag(), "Cannot use socket", e);
        } finally {
            if (iface != null) {
                try {
                    iface.close();
                } catch (IOException e) {
                    Log.e(getTag(), "Unable to close interface", e);
                }
            }
        }


        return connected;
    }

    private ParcelFileDescriptor handshake(DatagramChannel tunnel) throws IOException, InterruptedException {
        // To build a secured tunnel, we should perform mutual authentication
        // and exchange session keys for encryption. To keep things simple in
        // this demo, we send the shared secret in plaintext and wait for the
        // server to send the parameters.

        // Control messages always start with zero.
        ByteBuffer packet = ByteBuffer.allocate(1024);
        packet.put((byte) 0).put(mSharedSecret).flip();


        // Send the secret several times in case of packet loss.
        for (int i = 0; i < 3; ++i) {
            packet.position(0);
            tunnel.write(packet);
        }
        packet.clear();


        // Poll for the server's response a limited number of times.
        for (int attempt = 0; attempt < MAX_HANDSHAKE_ATTEMPTS; ++attempt) {
            Thread.sleep(IDLE_INTERVAL_MS);

            // Read the response from the tunnel.
            int length = tunnel.read(packet);

            // The parameters arrive as a control message, which starts with zero.
            if (length > 0 && packet.get(0) == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return configure(new String(packet.array(), 1, length - 1, StandardCharsets.US_ASCII).trim());
            }
        }

        // We are waiting for the response too long.
        throw new IOException("Timed out");
    }

    private ParcelFileDescriptor configure(String parameters) throws IllegalArgumentException {

        // Configure a builder while parsing the parameters.
        VpnService.Builder builder = mService.new Builder();
        for (String parameter : parameters.split(" ")) {

            System.out.println("Configuring vpn parts " + parameter);
            String[] fields = parameter.split(",");
            if (fields.length < 2 || fields[0].isEmpty()) {
                throw new IllegalArgumentException(" Bad parameter: " + parameter);
            }

            System.out.println("Configuring vpn interface " + fields[0] + "" + fields[1]);
            try {
                switch (fields[0].charAt(0)) {
                    case 'm':
                        builder.setMtu(Short.parseShort(fields[1]));

                        System.out.println("Configuring vpn mtu " + fields[1]);
                        break;
                    case 'a':
                        System.out.println("Configuring vpn addr " + fields[1]);
                        builder.addAddress(fields[1], Integer.parseInt(fields[2]));
                        break;
                    case 'r':
                        System.out.println("Configuring vpn route " + fields[1]);
                        builder.addRoute(fields[1], Integer.parseInt(fields[2]));
                        break;
                    case 'd':
                        builder.addDnsServer(fields[1]);
                        break;
                    case 's':
                        builder.addSearchDomain(fields[1]);
                        break;
                    case 'c':
                        tunnelHandeler.setCompresion(Integer.parseInt(fields[1]));
                        break;
                }
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                throw new IllegalArgumentException(" Bad parameter: " + parameter);
            }
        }

        // Create a new interface using the builder and save the parameters.
        System.out.println("Configuring vpn finished 1");
        builder.setSession(mServerName).setConfigureIntent(mConfigureIntent);
        ParcelFileDescriptor iface;

        synchronized (mService) {

            iface = builder.establish();
            if (mOnEstablishListener != null && !established) {
                mOnEstablishListener.onEstablish(iface);
            }
        }
        established = true;
        Log.i(getTag(), "New interface: " + iface + " (" + parameters + ")");
        return iface;
    }

    private final String getTag() {
        return EasyVpnConnection.class.getSimpleName() + "[" + mConnectionId + "]";
    }


}
