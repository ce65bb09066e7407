/*
 * Sends form requests over TLS and hands back the response body. HTTP_Request opens the socket,
 * writes a hand-built HTTP/1.0 GET or POST, reads until the server closes, and returns the body
 * only on status 200. vpnDetails and tunnelDetails wrap it, encoding their arguments as form data
 * and reporting the outcome through fixed slots of a String array instead of throwing.
 */
package com.jaltemex.common;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class HttpHandler{
	
	public String HTTP_Request( String host, int port, String file, String op, String data ) 
			throws UnknownHostException, IOException {
		//Connect to host system
		InetAddress d = null;
		try {
			//resolve address
			d = InetAddress.getByName( host );
		} catch ( Exception e ) {
			System.out.println( "HTTP_Domain Exception " +e.getMessage());
			throw e;
		}

		//TLS over the connection, checked against the host name
		SSLSocket sIO = (SSLSocket) ( (SSLSocketFactory) SSLSocketFactory.getDefault() ).createSocket( new Socket( d, port ), host, port, true );
		SSLParameters tls = sIO.getSSLParameters();
		// Endpoint identification "HTTPS" makes the handshake check the server certificate against
		// host. Closing sIO also closes the wrapped socket, because autoClose was passed as true.
		tls.setEndpointIdentificationAlgorithm( "HTTPS" );
		sIO.setSSLParameters( tls );
		OutputStream oS = sIO.getOutputStream();
		InputStream iS = sIO.getInputStream();

		//Format HTTP request
		String r = null;
		// HTTP/1.0 with Connection: Close makes the server end the stream after one response,
		// which the read loop relies on. For GET, data becomes the query string after '?'.
		if ( op.equals( "GET" ) )
			r = "GET "+ file + "?" + data + " HTTP/1.0\r\nAccept: */*\r\nHost: " +
					host + "\r\nConnection: Close\r\n\r\n";
		else if ( op.equals( "POST" ) )
			r = "POST " + file + " HTTP/1.0\r\nAccept: */*\r\nHost: " +
					host + "\r\nContent-Type: application/x-www-form-urlencoded\r\n" +
					"Content-Length: " + data.getBytes().length + "\r\n\r\n" + data;
		else {
			System.out.println( "Invalid HTTP method" );
			sIO.close();
			return null;
		}

		//Send HTTP request to server
		oS.write( r.getBytes() );
		oS.flush();

		//Read server response
		byte[] b = new byte[ 4096 ];
		int tmp = 0;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Reads to end of stream, so headers and body are all held in memory before parsing.
		while ( (tmp=iS.read( b, 0, b.length )) != -1 )
			bytes.write( b, 0, tmp );
		String buf = bytes.toString( "UTF-8" );

		//if 200 OK return the body, otherwise null (also for a response too short to hold a status)
		String message = null;
		// The status is the three characters after the first space. For "HTTP/1.0 200 OK" the
		// space is at 8, so substring(9, 12) gives "200". A reply cut to "HTTP/1.0 2" has length
		// 10, which is less than 12, so code is "".
		String code = buf.indexOf( " " )+4 <= buf.length() ? buf.substring( buf.indexOf( " " )+1, buf.indexOf( " " )+4 ) : "";
		if ( code.equals( "200" ) )    // Success
			message = buf.substring( buf.indexOf( "\r\n\r\n" )+4 );
		else {
			System.out.println( "HTTP request failed" );
		}

		sIO.close();
		return message;
	}

	/**
	 * Returns ten slots: slot 0 holds the body (null unless the status is 200), slot 1 an
	 * IOException message and slot 2 any other exception's message. User, pass and record are
	 * trimmed before encoding; pin and uuid are not.
	 */
	public  String[] vpnDetails(String username, String pass, String pin, int mnc, int mcc,
					  String record, String host, int port, String file, String uuid,int logout){
		System.out.println(" User Details "+username+" "+"****"+" "+record+" "+host+" "+port+" "+file+" UUID "+uuid+" Logout "+logout);
		String[] responses = new String[10];
			try {
				System.out.println("Response from Server>> ");
				responses[0]= HTTP_Request(host,port,file,"POST",
						"user="+URLEncoder.encode(username.trim(),"UTF-8")+"&pass="+URLEncoder.encode(pass.trim(),"UTF-8")+"&pin="+URLEncoder.encode(pin,"UTF-8")
								+"&mnc="+mnc+"&mcc="+mcc+"&record="+URLEncoder.encode(record.trim(),"UTF-8")+"&uuid="+URLEncoder.encode(uuid,"UTF-8")+"&logout="+logout);
				System.out.println("Respose from Server " + responses[0]);
			} catch (IOException e) {
				e.printStackTrace();
				responses[1]= "Exception: here: " + e.getMessage();
				System.out.println("Exception from URL "+responses[1]);

			} catch (Exception e) {
				responses[2]= "Exception: here: " + e.getMessage();
				System.out.println("Exception from URL "+responses[2]);
			}
			return responses;

	}

	/**
	 * GETs the encoded token from a fixed host on port 443. Slot 0 holds the body and slot 1 an
	 * IOException message; other exceptions reach the caller.
	 */
	public  String[] tunnelDetails(String token){
		System.out.println(" User Details "+token);
		Log.e("HTTPVERIFY", "Json Url " + "/");
		String[] responses = new String[2];
			try {
				System.out.println("Response from Server>> ");
				responses[0]= HTTP_Request("tunnel-gateway.example",443,"/","GET",
						"app="+URLEncoder.encode(token,"UTF-8"));
			} catch (IOException e1) {
				e1.printStackTrace();
				responses[1]= "Exception: here: " + e1.getMessage();
				System.out.println("Exception from URL "+responses[1]);

			}
		System.out.println("All Respone"+responses[0]);

			return responses;
	}

	public void getTunnelRequest(String token){
		String url="tunnel-gateway.example/?app="+token;

		JsonObjectRequest jsObjRequest = new JsonObjectRequest
				(Request.Method.GET, url,null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// display response
						System.out.println("Response from main tunnel  Server>> "+response.toString());
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

					}
				});
	}

}
