/*
 * Reads the TCP tunnel stream for a TCPReciever. It first consumes the HTTP-style response header
 * lines, then reads frames of a two-byte header followed by the payload length the header gives.
 * Each complete frame goes to the DataReceiver. Any read failure stops the receiver and ends the
 * thread.
 */
package com.jaltemex.common.Tunnel;

import android.util.Log;

class readerThread extends Thread{
	
	TCPReciever tcpreciever;
	boolean running;
	public readerThread(TCPReciever tcpr){
		tcpreciever=tcpr;
		running=true;
	}
	
	public void run(){
		
		while(running){
			
			Log.e("TCPSocket  ", "Recieve loop "+ tcpreciever.connected);
		
			if(!tcpreciever.connected){
						// skip the HTTP response headers up to the blank line, reading no further, so
						// that the frames after it stay in the stream
						try {
							while(true){
								String s=tcpreciever.dIn.readLine();
								
								// At end of stream readLine returns null, and the exception that
								// follows is caught below, stopping the receiver.
								if(s.equals(""))
									break;
								System.out.println(s);
							};
							tcpreciever.connected=true;
							tcpreciever.dataReceiver.socketConnected();
						} catch (Exception e) {
							e.printStackTrace();
							tcpreciever.Stop();
							Log.e("TCPSocket  ", "Recieve exception on http recieve"+e.getMessage());
					  		running=false;
						}
			
			}else{

					int len=2;
					int pacLen=-1;
					byte[] data=new byte[2];
					byte[] packet=null;
					try{
					// readFully blocks until every requested byte arrives, so TCP segment
					// boundaries never split a frame.
					tcpreciever.dIn.readFully(data,0,data.length);
					
					pacLen=ByteUtil.header_getpacket_len(data, 0);
			            
						
						byte[] buf=null;
						// A length of zero or less yields a header-only two-byte frame.
						if(pacLen>0){
							len=2+pacLen;
							buf=new byte[pacLen];
							tcpreciever.dIn.readFully(buf,0,buf.length);
						
						}
						
						packet=new byte[len];
						
						System.arraycopy(data,0,packet,0,2);
						if(buf!=null)
							System.arraycopy(buf,0,packet,2,pacLen);
						
					}catch(Exception e){
						
						Log.e("TCPSocket  ", "Recieve exception on data recieve"+e.getMessage());
						
						e.printStackTrace();
						tcpreciever.Stop();
						running=false;
						break;
					}
					
					tcpreciever.dataReceiver.dataReceived(packet, packet.length);
			}
		}
	}
	
}
