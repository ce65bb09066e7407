/*
 * Runs a client link to a tunnel server over UDP or TCP. A Timer-driven PingTimer calls connect()
 * every 4 seconds until a ping reply sets connected; after that it keeps pinging and reconnects
 * after 30 seconds without a reply. Outgoing frames are a two-byte ByteUtil header plus payload,
 * and transport_send routes them to UDPReciver or TCPReciever according to transport_type.
 * Incoming frames come back through dataReceived, which dispatches on the header type and passes
 * connection, strength, RTP and VPN data events to tunnelReceiver. Set tunnelReceiver before
 * startConnecting, because connect() calls it unconditionally.
 */
package com.jaltemex.common.Tunnel;

import android.net.VpnService;
import android.util.Log;

import com.jaltemex.common.compressor.Minilzo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class TunnelHandeler  implements DataReceiver {
	
    // Packets type
   
    static final int PACKET_CONN = 0;
    static final int PACKET_PING = 1;
    static final int PACKET_SIP = 2;
    public static final int PACKET_AUDIO = 3;
    /**
     * These two types carry VPN payload; sendvpnpacket picks PACKET_COMPRESSED only when LZO
     * succeeds and shrinks the data.
     */
    static final int PACKET_COMPRESSED = 5;
    static final int PACKET_DATA = 6;   
    
    /**
     * transport_type selects the receiver that connect builds and that transport_send uses; any
     * other value sends nothing but still adds to byte_out.
     */
    static final int TRANSPORT_TYPE_UDP = 0;
    static final int TRANSPORT_TYPE_TCP = 1;

    public static final int SIP_METHOD_INVITE 	= 1;
    static final int SIP_METHOD_REINVITE 		= 2;
    public static final int SIP_METHOD_BYE 		= 3;
    public static final int SIP_METHOD_ACK 		= 4;
    public static final int SIP_METHOD_RESISTER = 7;

    
    
    public static final int TUNNEL_PACKET_BALANCE = 0x19;
    
    /**
     * Inner type values carried in the second header of a PACKET_AUDIO frame; rtpHandeler unpacks
     * only TUNNEL_TYPE_RTPX.
     */
    public static final int TUNNEL_TYPE_RTPX = 0;
    public static final int TUNNEL_TYPE_RTP = 1;
    public static final int TUNNEL_TYPE_RTCP = 2;
    public static final int TUNNEL_TYPE_SILENCE = 3;
    public static final int TUNNEL_TYPE_DTMF = 4;
    
    public TunnelReceiver tunnelReceiver;
    InetAddress tunnelIp;
    int tunnelPort;
    
    /**
     * Address taken from the PACKET_CONN reply; UDP sends with udpChannel true go here, while
     * connect packets go to tunnelIp.
     */
    InetAddress channelIp;
    int channelPort;
    /**
     * Set from the server's PACKET_CONN reply and echoed in every later connect packet, so it is
     * zero on first contact.
     */
    long connection_Id;
    int transport_type;
    
    Timer timer;
    PingTimer pingTask;
    UDPReciver uDPReciver;
    TCPReciever tcpReciever;
    
    /**
     * Written by the timer thread, the receive threads and disconnect; PingTimer reads it to
     * choose between connect() and pinging.
     */
    volatile boolean connected=false;
    boolean registerd=false;
    int rtpxCount;
    int rtpxPos;
    byte[] buffRTPX;
    String opCode;
    
    String userName;
    String password;
    String callerId;
    /**
     * Running byte totals, reported to the server in every ping.
     */
    long byte_in=0;
    long byte_out=0;
    String server_ip;
    String balanceUrl;
    
    String http_host; 
	
    public TunnelHandeler(){
		
    }
    
    /**
     * Only resolves and stores settings; no socket opens until startConnecting().
     */
    public TunnelHandeler(String tunnelIp,int tunnelPort,String Opcode, int transport_type,String Http_host){
		System.out.println(" user name as opcode "+Opcode);
		setConnectionDetails(tunnelIp,tunnelPort,Opcode,transport_type,Http_host);
    }
    
    /**
     * The first ping task runs at once and then every 4000 ms, and because connected starts false
     * that first run calls connect().
     */
    public void startConnecting(){
    	
    	timer = new Timer();
		pingTask = new PingTimer();
		Log.e("TunnelHandeler", " Run Response Received ");
		timer.schedule(pingTask, 0, 4000);
    }
    
    public void setConnectionDetails(String tunnelIp,int tunnelPort,String Opcode, int transport_type,String Http_host)
    {
    	
    	// If the host cannot be resolved, tunnelIp keeps its previous value (null on a new
    	// object), and connect() then opens no socket.
    	try {
			this.tunnelIp=InetAddress.getByName(tunnelIp);
			System.out.println("\n Tunnel IP "+tunnelIp);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
		this.tunnelPort=tunnelPort;
		this.opCode=Opcode;
		this.transport_type=transport_type;
		this.http_host=Http_host;
		System.out.println("Opcode  is   "+Opcode);
		
		
    }
    
	/**
	 * udpChannel picks the channel address from the PACKET_CONN reply over the tunnel address;
	 * over TCP the flag is ignored because one stream carries everything.
	 */
	void transport_send(byte []data,int len,boolean udpChannel){
		if(transport_type==TRANSPORT_TYPE_UDP){
			if(!udpChannel)
				uDPReciver.send(data, len);
			else
				uDPReciver.send(data,len,channelIp,channelPort);
		}else if(transport_type==TRANSPORT_TYPE_TCP){
				tcpReciever.send(data, len);
		}
		
		byte_out+=len;
		System.out.println("Byte out from "+byte_out);
	 
	}
	
	/**
	 * For UDP this reopens the socket of an existing receiver, or creates and starts one the first
	 * time. For TCP it stops any old receiver and calls Start() again. The TCP connect packet
	 * waits for socketConnected() after the HTTP handshake.
	 */
	private void connect(){
		System.out.println("Opcode  are from "+opCode);
		if(tunnelIp!=null & tunnelPort>0){
			
			if(transport_type==TRANSPORT_TYPE_UDP ){
				if(uDPReciver != null){
					uDPReciver.reconnect();
				}
			}
			
			if(transport_type==TRANSPORT_TYPE_UDP && uDPReciver==null ){
				uDPReciver=new UDPReciver(tunnelIp,tunnelPort);
				uDPReciver.dataReceiver=this;
				uDPReciver.start();
			}else if(transport_type==TRANSPORT_TYPE_TCP){
				
				Log.i("tcpsocket", "tcp socket is connecting");
				
					if(tcpReciever!=null){
						
						Log.e("TCPSocket  ", "Socket is stopping, before reconnect");
						tcpReciever.Stop();
					}else{
						Log.i("tcpsocket", "tcp socket is connecting 1");
						tcpReciever=new TCPReciever(tunnelIp,tunnelPort);
						tcpReciever.dataReceiver=this;
						tcpReciever.setHost(this.http_host);
						Log.i("tcpsocket", "tcp socket is connecting 2");
					}
					Log.i("tcpsocket", "tcp socket is connecting 3");

					try{
						Log.i("tcpsocket", "tcp socket is connecting 4");
						tcpReciever.Start();
					}catch(Exception e){
						e.printStackTrace();
						Log.i("tcpsocket", "tcp socket is connecting 5");
					}
				
				Log.i("tcpsocket", "tcp socket is connecting 6");
			}
			
			Log.e("TunnelHandler", "Socket is connecting");

		}
			
			// uDPReciver is only ever created in UDP mode, so this sends the connect packet for
			// UDP alone.
			if(uDPReciver!=null)
				sendConnectPacket();
		
			
			tunnelReceiver.onTunnelStatusChanged(connected);
			
			registerd=false;
			
		
		
	}
	
	public void disconnect(){
		connected=false;
		if(transport_type==TRANSPORT_TYPE_UDP && uDPReciver!=null){
			uDPReciver.disconnect();
		}else if(transport_type==TRANSPORT_TYPE_TCP && tcpReciever!=null){
			tcpReciever.Stop();
		}
		
		// pingTask and timer are null unless startConnecting() has run, so this needs
		// startConnecting() to have been called first.
		pingTask.cancel();
		timer.cancel();
		Log.i("TunnelHandler", "Disconnecting .....");
		
	}
	
	/**
	 * Only MINILZO_LIB turns compression on, and no value turns it off again; it affects
	 * sendvpnpacket alone.
	 */
	public void setCompresion(int compressor){
		if(compressor==MINILZO_LIB){
			compression=true;
			System.out.println("LZO: Data Compression set "+compression);
		}
	}
	
	static final int MINILZO_LIB =0;
	boolean compression=false;
	
	
	/**
	 * VpnService.protect keeps the tunnel's own socket out of the VPN route. Call it after
	 * connect() has built the receiver for the current transport_type, because that field is read
	 * directly.
	 */
	public void protectSocket(VpnService s){
		if (transport_type==TRANSPORT_TYPE_TCP) {
			
			s.protect(tcpReciever.clientSocket);

		} else if (transport_type==TRANSPORT_TYPE_UDP) {
			s.protect(uDPReciver.clientSocket);
		}
		
	}
	
	

	@Override
	public void dataReceived(byte[] data, int len) {
			// data holds one whole frame starting at offset 0, and len is its valid byte count;
			// the header gives the type and the payload length.
			byte_in+=len;

			int type=ByteUtil.header_getpacket_type(data,0);

			int pacLen=ByteUtil.header_getpacket_len(data,0);
			
			Log.i("TunnelHandler", "recieved packet type "+type);
			
				// Reply layout: u32 connection id at 2, address in bytes 6-9, u16 port at 10, u8
				// token length at 12 and the token from 13, so at least 13 bytes are needed.
				if(type==TunnelHandeler.PACKET_CONN){
					if(len < 13)
						return;
					connection_Id = ByteUtil.byte_read_u32(data,2);
					String channelIP = ByteUtil.byte_read_ip(data,6);
					channelPort= ByteUtil.byte_read_u16(data,10);
					int paramLen = ByteUtil.byte_read_u8(data,12);
					
					System.out.println("Got vpn param len"+paramLen);
					// A token longer than the bytes received drops the reply; for example paramLen
					// 20 with len 25 leaves only 12 bytes after offset 13.
					if(paramLen < 0 || paramLen > len - 13)
						return;
					byte[] tokenBytes=new byte[paramLen];
					System.arraycopy(data, 13,tokenBytes, 0,paramLen);
						
					    String sessionToken = new String(tokenBytes);
				
					
					// The VPN callback fires before channelIp is resolved; if resolution fails,
					// channelIp keeps its old value.
					tunnelReceiver.onVpnConnected(sessionToken.trim());
						try {
							channelIp=InetAddress.getByName(channelIP);
							System.out.println("Enter r  channel "+channelIP);
						} catch (UnknownHostException e) {
							System.out.println("Error Packet from Server "+e);
							e.printStackTrace();
						}
				
					Log.i("TunnelHandler", "Sending ping request");
					// The ping reply, not this connect reply, is what sets connected to true.
					sendPing();
						
					}
				else if(type==TunnelHandeler.PACKET_PING){
					Log.e("TunnelHandler", "Got Ping Reply "+ new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime()));
					// Refreshing lastPingReceived restarts PingTimer's 30-second timeout; a reply
					// longer than the header carries a strength byte at offset 2.
					connected=true;
					tunnelReceiver.onTunnelStatusChanged(connected);
					pingTask.lastPingReceived=System.currentTimeMillis();
				    if(len > 2){
				    int strength = ByteUtil.byte_read_u8(data, 2);
				    tunnelReceiver.onNetworkStrengthChanged(strength);
				   System.out.println("Strength of data "+strength);
				    }
				}else if(type==PACKET_AUDIO){
					Log.e("res", " RTP Handler Respose");
					// len is checked here because for UDP the array is the 2048-byte receive
					// buffer, so rtpHandeler's packet.length check cannot catch a short datagram.
					if(len < 6)
						return;
					rtpHandeler(data);
				}else if(type==TunnelHandeler.PACKET_DATA ){
					// The header length must fit in the bytes received; the copy is at least 10240
					// bytes long, and only its first pacLen bytes are valid.
					if(pacLen < 0 || pacLen > len - 2)
						return;
					
					byte[] vpn_byte_array = new byte[Math.max(10240, pacLen)];
					System.arraycopy(data, 2, vpn_byte_array, 0,  pacLen);
					
					tunnelReceiver.onDataRecieved(vpn_byte_array, pacLen);
				
				}else if(type==TunnelHandeler.PACKET_COMPRESSED ){
					
					
					// Both buffers are fixed at 10240 bytes, so longer compressed payloads are
					// dropped. uncompressed[0] goes in as the output capacity and is used as the
					// delivered length only when LZODecompress returns 0.
					byte[] vpn_byte_array = new byte[10240];
					byte[] vpn_byte_array_compressed = new byte[10240];
					if(pacLen < 0 || pacLen > len - 2 || pacLen > vpn_byte_array_compressed.length)
						return;
					
					System.arraycopy(data, 2, vpn_byte_array_compressed, 0, pacLen);
					
					System.out.println("LZO: before Data decompress len "+pacLen);
					int[] uncompressed = new int[1];
					uncompressed[0]=vpn_byte_array_compressed.length;
					Minilzo minizo = new Minilzo();
					int ret = minizo.LZODecompress(vpn_byte_array_compressed, pacLen, vpn_byte_array,uncompressed);
					System.out.println("LZO: Data decompress  "+pacLen+" to  "+uncompressed[0]);
					if(ret==0)
						tunnelReceiver.onDataRecieved(vpn_byte_array, uncompressed[0]);
					
				}	
	}
	/**
	 * Clearing connected makes the next PingTimer run call connect() again.
	 */
	@Override
	public void socketClosed() {
		Log.i("tcpsocket", "tcp socket is closed");
		connected=false;
	}

	/**
	 * readerThread calls this once the HTTP response headers are consumed; only then can the TCP
	 * connect packet go out.
	 */
	@Override
	public void socketConnected() {
		Log.i("connection", "TCP Connect message from EasyConnection ");
		sendConnectPacket();
		
	}

	/**
	 * Layout: u32 connection_Id, u32 opCode as a number, then the ASCII options; with the 19-byte
	 * string the frame is 2+4+4+19 = 29 bytes and the header length is 27.
	 */
	private void sendConnectPacket(){
			
			byte[] connReq=new byte[100];
			// bytes 0-1 hold the packet header
			int pos=2;
			
			byte[] extra=";vpn=1;compressor=0".getBytes();
			
			
			ByteUtil.byte_write_u32(connection_Id, connReq, pos);
			pos=pos+4;
			
			System.out.println("Opcode here "+opCode);
			// A non-numeric opCode leaves those four bytes zero, since new arrays are zero-filled,
			// and pos still advances by four.
			try {
				
				int in=Integer.parseInt(opCode);
				ByteUtil.byte_write_u32(in, connReq, pos);
				
			} catch (NumberFormatException nfe) {
				
			}
			pos+=4;
			
			System.arraycopy(extra, 0, connReq, pos, extra.length);
			pos=pos+extra.length;
			
			
			
			byte[] connBuff=new byte[pos];
			System.arraycopy(connReq, 0, connBuff, 0, pos);
			
			ByteUtil.byte_write_header(PACKET_CONN, pos-2, connBuff, 0);
			Log.i("tcpsocket", "sending connect packet opcode "+opCode);
			transport_send(connBuff,connBuff.length,false);
			
		
	}

	
	
	
	/**
	 * The second header at offset 2 gives the TUNNEL_TYPE; RTPX then carries messages from offset
	 * 6, each a u8 length followed by that many bytes.
	 */
	private void rtpHandeler(byte[] packet){
		
		int rtpType=-1;
		int rtpLength =-1;
		int rtpCount =-1;
		int callID=-1;
		int rtcpType=-1;
		
		if(packet.length < 6)
			return;
		// end bounds parsing by the outer header length, so for UDP the unused tail of the
		// 2048-byte buffer is never read; outer length 30 gives end 32.
		int end=Math.min(packet.length, 2+ByteUtil.header_getpacket_len(packet, 0));
		
		rtpType=ByteUtil.header_getpacket_type(packet, 2);
		rtpLength=ByteUtil.header_getpacket_len(packet, 2);
		System.out.println(" Rtp Length  "+rtpLength);
		// inner header length field packs the call id (low byte) and the RTP count
		callID=rtpLength%256;
		// A packed length of 770 gives call id 770 % 256 = 2 and count 770 / 256 = 3, the same
		// packing sendRtpToTunnel writes.
		rtpCount=rtpLength/256;
		int u8pos=6;
		
		if(rtpType==TUNNEL_TYPE_RTPX){
			
			 rtcpType =ByteUtil.byte_read_u16(packet, 4);
			System.out.println("Call ID "+callID+" RTP Count of RTP "+rtpCount+" ");
			for (int i = 0; i < rtpCount; i++) {
		          if(u8pos >= end)
		        	  break;
		          int rtpMSGLen = ByteUtil.byte_read_u8(packet, u8pos);
		          u8pos++;
		          // A message that runs past end stops the loop; earlier messages are already
		          // delivered, and the rest are lost.
		          if(rtpMSGLen < 0 || rtpMSGLen > end - u8pos)
		        	  break;
		          byte[] rtp = new byte[rtpMSGLen];
		          System.arraycopy(packet, u8pos, rtp, 0, rtpMSGLen);
		          u8pos += rtpMSGLen;
		          tunnelReceiver.onRtpReceived(rtp,rtpMSGLen);
		        }
		}

	}
	

	/**
	 * Sends one VPN packet to the channel address. sendBuff is 2048 bytes, so len must be at most
	 * 2046.
	 */
	public void sendvpnpacket(byte[] connBuff, int len){
		
		byte[] sendBuff = new byte[2048];
		
		int[] compress_len = new int[1];
		byte[] compressed=new byte[len*10];
		int ret = -1;
		if(compression){
			Minilzo minizo = new Minilzo();
			ret = minizo.LZOCompress(connBuff,len,compressed, compress_len);
		}
		
		// For example, 1400 bytes compressing to 900 go out as a 902-byte PACKET_COMPRESSED frame;
		// a result of 1400 or more sends the raw 1402-byte PACKET_DATA frame.
		if(compression && ret==0 && len>compress_len[0]){
				System.out.println("LZO: Data compress  "+len+" to  "+compress_len[0]);
				len=compress_len[0];
				ByteUtil.byte_write_header(PACKET_COMPRESSED, len,sendBuff,0);
				System.arraycopy(compressed, 0,sendBuff,2,len);
				transport_send(sendBuff,len+2,true);
		}else{
				ByteUtil.byte_write_header(PACKET_DATA, len,sendBuff,0);
				System.arraycopy(connBuff, 0 ,sendBuff,2,len);
				transport_send(sendBuff,len+2,true);
		}
	}
	
	public boolean isConnected(){
		return connected;
	}
	
	/**
	 * Runs on the Timer thread every 4 seconds: while disconnected it retries connect(); once
	 * connected it pings and forces a reconnect after 30 seconds without a reply.
	 */
	class PingTimer extends TimerTask {
		long lastPingSent;
		long lastPingReceived;

		public void run() {

			Log.e("TunnelHandler", "Ping Timer Connected " + connected);

			if (!connected) {
				System.out.println("Sending Connect 1");
				connect();
			} else {
				System.out.println("onPingTimer 1  ");
				// With the 4-second period this holds on nearly every run, so a ping goes out
				// about every 4 seconds.
				if (System.currentTimeMillis() - lastPingSent > 3000) {
					// Send Ping
					System.out.println("Sending ping ");
					sendPing();
					lastPingSent = System.currentTimeMillis();
				}

				if (System.currentTimeMillis() - lastPingReceived > 30000) {

					System.out.println("Sending Connect 2");

					connected = false;
					connect();
				}
			}

		}
	}

	
	
	
	
	
	/**
	 * Ping frame: header length 9, a zero byte, then byte_in and byte_out as u32; the sent length
	 * 11 is 2+9, so 4 of the 15 allocated bytes stay unsent.
	 */
	public void sendPing(){
		byte[] buf=new byte[15];
		ByteUtil.byte_write_header(PACKET_PING, 9, buf, 0);
		ByteUtil.byte_write_u8(0x00,buf,2);
		ByteUtil.byte_write_u32(byte_in,buf,3);
		ByteUtil.byte_write_u32(byte_out,buf,7);
		transport_send(buf,11,true);
		Log.e("Request", "Send  Ping Request");
		

	}
	
	
	
	/**
	 * The inner header at offset 2 packs rtpCount*256+callId, the outer length rtpLen+2 covers
	 * that inner header, and RTP bytes start at 4, so rtpLen must stay at most 508 in the 512-byte
	 * buffer.
	 */
	private void sendRtpToTunnel(byte[] rtpBuff,int rtpLen,int callId,int rtpCount,int type){
		byte[] buf=new byte[512];
		ByteUtil.byte_write_header(type,rtpCount*256+callId,buf,2);
		ByteUtil.byte_write_header(PACKET_AUDIO,rtpLen+2,buf,0);
		if(rtpLen>0)
			System.arraycopy(rtpBuff, 0, buf, 4, rtpLen);
		
		if(type==TUNNEL_TYPE_SILENCE)
			silenceSend=true;
		else
			silenceSend=false;
		
		transport_send(buf,rtpLen+4,true);
	

	}
	
	int silenceCounter=0;
	/**
	 * Records whether the most recent audio frame sent was a silence frame.
	 */
	boolean silenceSend=false;
	

}
