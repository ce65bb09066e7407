package com.jaltemex.common.Tunnel;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class TCPReciever {
    InetAddress ip;
    int port;
    String http_host = "m.facebook.com";
    boolean connected;
    Socket clientSocket = null;
    readerThread readerthread;
    DataInputStream dIn;
    DataOutputStream dOut;
    DataReceiver dataReceiver;

    public TCPReciever (String ip, int port) {
        try {
            this.ip = InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        this.port = port;
        System.out.println(" Server Ip " + ip + " Port " + port);
    }
  public TCPReciever (InetAddress internetAddress, int port) {
	
        this.ip = internetAddress;
        this.port = port;
    }

    public void setHost (String host) {
        this.http_host = host;
    }

    public void Start () throws Exception {

        if (clientSocket != null && !clientSocket.isClosed()) {

            return;
        }
        try {clientSocket = new Socket(ip, port);
            try {

                dOut = new DataOutputStream(clientSocket.getOutputStream());
                dIn = new DataInputStream(clientSocket.getInputStream());


                System.out.println("Fetch Socket From TCp 5");
                String request = "GET / HTTP/1.1\r\n" + "User-Agent: Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US)" + " AppleWebKit/533.4 (KHTML, like Gecko) Chrome/5.0.370.0 Safari/533.4"+"\r\nHost: "+http_host+"\r\nAccept: */*\r\nConnection: Close\r\n\r\n";
                byte[] req=request.getBytes();
                send(req,req.length);

                connected = false;

                Log.e("TCPSocket  ", " Sending http request ");
            } catch (IOException e) {
                e.printStackTrace();
                Stop();
                System.out.println("Stop calling 5");
            }

        } catch (Exception e) {
            Stop();
            Log.e("TCPSocket  ", "Exception from Tcp Receiver " + e.getMessage());
            throw e;
        }
        if (!clientSocket.isClosed()) {
            readerthread = new readerThread(this);
            readerthread.start();
        }
    }

    public void Stop () {
        Log.e("TCPSocket  ", "Socket is stopping");
        connected = false;
        if (clientSocket == null)return;
        try{clientSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            dIn.close();
            dOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        dataReceiver.socketClosed();
        if (readerthread != null) {
            readerthread.running = false;
            readerthread.interrupt();
        }
    }

    public void send (byte[] buf, int length) {
        byte[] data = new byte [length];
        System.arraycopy(buf, 0, data, 0, length);
        try {
            dOut.write(data);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("TCPSocket  ", "Sending exception" + e.getMessage());
            this.Stop();
        }

        Log.i("TCPSocket", "Sending to tcp bytes " + length);
    }

}
