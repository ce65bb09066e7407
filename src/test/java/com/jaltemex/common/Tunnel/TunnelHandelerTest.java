package com.jaltemex.common.Tunnel;

import static org.junit.Assert.*;

import com.jaltemex.common.compressor.Minilzo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The framing rules under VPN connect and packet forwarding, and the compressed frames. */
@RunWith(RobolectricTestRunner.class)
public class TunnelHandelerTest {
    private final TunnelHandeler handler = new TunnelHandeler();
    private String vpnParameters;
    private byte[] received;

    @Before
    public void setUp() {
        // Records what the handler delivers: the connect parameters, and the last data packet
        // copied to its stated length.
        handler.tunnelReceiver = new TunnelReceiver() {
            public void onVpnConnected(String sessionToken) {
                vpnParameters = sessionToken;
            }

            public void onTunnelStatusChanged(boolean connected) {
            }

            public void onCallBye(int callId) {
            }

            public void onRtpReceived(byte[] data, int len) {
            }

            public void onShowRegStatus(int type, String msg) {
            }

            public void onSipResponseReceived(int callID, int method, int respCode) {
            }

            public void onNetworkStrengthChanged(int strength) {
            }

            public void onDataRecieved(byte[] data, int len) {
                received = Arrays.copyOf(data, len);
            }
        };
    }

    /**
     * Writes a 2-byte header and then the payload. The length in the header may differ from the
     * payload size, so tests can send frames that misstate their size.
     */
    private static byte[] frame(int type, int length, byte[] payload) {
        byte[] frame = new byte[2 + payload.length];
        ByteUtil.byte_write_header(type, length, frame, 0);
        System.arraycopy(payload, 0, frame, 2, payload.length);
        return frame;
    }

    @Test
    public void headerHoldsTypeInHighNibbleAndTwelveBitLength() {
        // In 0x3A 0xBC, the high nibble 3 is the type, and the low nibble with the next byte gives
        // length 0xABC (2748). 4095 is the largest 12-bit length.
        byte[] header = {0x3A, (byte) 0xBC};
        assertEquals(3, ByteUtil.header_getpacket_type(header, 0));
        assertEquals(0xABC, ByteUtil.header_getpacket_len(header, 0));
        ByteUtil.byte_write_header(TunnelHandeler.PACKET_DATA, 4095, header, 0);
        assertEquals(TunnelHandeler.PACKET_DATA, ByteUtil.header_getpacket_type(header, 0));
        assertEquals(4095, ByteUtil.header_getpacket_len(header, 0));
    }

    @Test
    public void fourByteFieldsReadUnsigned() {
        // 0x80000001 comes back as 2147483649 in a long, not as a negative int.
        assertEquals(0x80000001L, ByteUtil.byte_read_u32(new byte[] {(byte) 0x80, 0, 0, 1}, 0));
    }

    @Test
    public void shortOrOverlongConnectRepliesAreDropped() {
        // A 2-byte header plus 10 bytes is 12 bytes, so a connect reply needs at least 13.
        byte[] reply = frame(TunnelHandeler.PACKET_CONN, 10, new byte[10]); // 12 bytes, one short
        handler.dataReceived(reply, reply.length);
        reply = frame(TunnelHandeler.PACKET_CONN, 14, new byte[14]);
        // Byte 12 is the parameter count. A 16-byte frame leaves bytes 13 to 15, only three, so a
        // count of 5 overruns and the frame is dropped.
        reply[12] = 5; // five bytes of parameters, but only three follow
        handler.dataReceived(reply, reply.length);
        assertNull(vpnParameters);
    }

    @Test
    public void dataFrameReachesReceiverOnlyWhenWhole() {
        // The header claims 10 bytes but only 5 follow, so nothing is delivered. With a matching
        // length of 5, it is.
        byte[] data = frame(TunnelHandeler.PACKET_DATA, 10, "hello".getBytes());
        handler.dataReceived(data, data.length);
        assertNull(received);
        data = frame(TunnelHandeler.PACKET_DATA, 5, "hello".getBytes());
        handler.dataReceived(data, data.length);
        assertEquals("hello", new String(received));
    }

    @Test
    public void pingReplyMarksTunnelConnected() {
        // A PingTimer is installed before the reply. The one-byte ping frame then flips the
        // connected flag.
        handler.pingTask = handler.new PingTimer();
        byte[] ping = frame(TunnelHandeler.PACKET_PING, 1, new byte[] {100});
        assertFalse(handler.isConnected());
        handler.dataReceived(ping, ping.length);
        assertTrue(handler.isConnected());
    }

    @Test
    public void tcpFrameThatComesWithTheHeadersIsKept() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Over TCP the handler first sends an HTTP request and expects an HTTP response head
            // before any frames.
            handler.setConnectionDetails("127.0.0.1", server.getLocalPort(), "0", TunnelHandeler.TRANSPORT_TYPE_TCP, "h.example");
            handler.startConnecting();
            try (Socket socket = server.accept()) {
                socket.getInputStream().read(new byte[4096]); // the request that opens the stream
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                // The response head and the first frame go out in one write, so the handler must
                // keep the bytes after the blank line.
                answer.write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                answer.write(frame(TunnelHandeler.PACKET_PING, 1, new byte[] {100}));
                socket.getOutputStream().write(answer.toByteArray());
                // Frames are read on another thread, so poll up to 5 seconds for the connected
                // flag.
                long end = System.currentTimeMillis() + 5000;
                while (!handler.isConnected() && System.currentTimeMillis() < end) {
                    Thread.sleep(10);
                }
                assertTrue(handler.isConnected());
            } finally {
                // Disconnect in finally so the reading thread and socket end even if the assertion
                // fails.
                handler.disconnect();
            }
        }
    }

    @Test
    public void compressedFrameReachesReceiverDecompressed() {
        // 300 identical bytes compress well. The compressed size comes back in length[0] and
        // becomes the frame length.
        byte[] packet = new byte[300];
        Arrays.fill(packet, (byte) 'x');
        byte[] compressed = new byte[400];
        int[] length = new int[1];
        assertEquals(0, new Minilzo().LZOCompress(packet, packet.length, compressed, length));
        byte[] frame = frame(TunnelHandeler.PACKET_COMPRESSED, length[0], Arrays.copyOf(compressed, length[0]));
        handler.dataReceived(frame, frame.length);
        assertArrayEquals(packet, received);
    }

    @Test
    public void withCompressionOnlyShorterPacketsGoCompressed() throws Exception {
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // Outgoing packets go by UDP to channelIp and channelPort, both pointed at the local
            // socket so the test can read them.
            handler.uDPReciver = new UDPReciver(InetAddress.getLoopbackAddress(), server.getLocalPort());
            handler.channelIp = InetAddress.getLoopbackAddress();
            handler.channelPort = server.getLocalPort();
            // With compression on, the 200-byte run of 'x' shrinks and goes as PACKET_COMPRESSED.
            // "xyz" would not shrink, so it goes as PACKET_DATA.
            handler.setCompresion(0);
            byte[] packet = new byte[200];
            Arrays.fill(packet, (byte) 'x');
            handler.sendvpnpacket(packet, packet.length);
            handler.sendvpnpacket("xyz".getBytes(), 3);

            DatagramPacket sent = new DatagramPacket(new byte[4096], 4096);
            server.receive(sent);
            assertEquals(TunnelHandeler.PACKET_COMPRESSED, ByteUtil.header_getpacket_type(sent.getData(), 0));
            assertTrue(sent.getLength() < packet.length);
            server.receive(sent);
            assertEquals(TunnelHandeler.PACKET_DATA, ByteUtil.header_getpacket_type(sent.getData(), 0));
            // The payload starts after the 2-byte header.
            assertEquals("xyz", new String(sent.getData(), 2, 3));
        }
    }
}
