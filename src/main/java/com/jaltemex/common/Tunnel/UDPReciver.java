/*
 * Owns one UDP socket for the tunnel. As a thread it blocks in receive and passes each datagram to
 * its DataReceiver, while send writes through the same socket to the tunnel address or to any
 * given one.
 */
package com.jaltemex.common.Tunnel;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class UDPReciver  extends Thread{

   
    InetAddress ip;
    int port;
    DataReceiver dataReceiver;

    volatile boolean running=true;
    DatagramSocket clientSocket;

    /**
     * If socket creation fails, clientSocket stays null.
     */
    public UDPReciver(InetAddress ip,int port){
    	this.ip=ip;
    	this.port=port;
    
    	
    	try {
			 this.clientSocket = new DatagramSocket();
		} catch (SocketException e) {
			e.printStackTrace();
		}
    	
    
    	
    }

   
    
    public void run() {

        DatagramPacket rPacket;
        
        while(running) {
            try {
                // Each datagram gets a fresh array, so the handler may keep it; DatagramSocket
                // cuts datagrams longer than 2048 bytes to that size.
                byte[] receiveData=new byte[2048];
                
                
                rPacket=new DatagramPacket(receiveData, receiveData.length);

                clientSocket.receive(rPacket);

                System.out.println("Received UDP Packet ");
               
                dataReceiver.dataReceived(rPacket.getData(), rPacket.getLength());
            } catch (IOException e) {
            	  // Receive errors are only logged, and the loop tries again while running is
            	  // true.
            	  System.out.println("Error from UDP "+e.getMessage());
                  e.printStackTrace();
            }
        }
    }
    
    public void send(byte[] data,int len,InetAddress ip,int port){
        System.out.println("\n Sending to udp Lenth "+len);
        DatagramPacket sPacket=new DatagramPacket(data,len,ip, port);
 
        try {
			clientSocket.send(sPacket);
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

    public void send(byte[] data,int len){
    	send(data,len,ip,port);
    }

    /**
     * Closing the old socket makes a receive blocked on it throw; run() then loops onto the new
     * socket, which is bound to a fresh ephemeral port.
     */
    public void reconnect(){

        System.out.println("Call From UDP Stop");
        clientSocket.close();

        try {
			this.clientSocket = new DatagramSocket();
		} catch (SocketException e) {
			e.printStackTrace();
		}

    }
    
    /**
     * Closing the socket unblocks receive(). The loop then ends because running is already false.
     */
    public void disconnect(){
        running=false;
        if(clientSocket!=null)
        	clientSocket.close();
    }
    
    public Thread getThread(){
        return this;
    }
}
