package com.evvevia.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class LiveClient extends Thread implements Runnable 
{
	String _category = "";
	// Made before the thread starts, so close() always has it, even before run() connects.
	Socket _socket = new Socket();
	public LiveClient(String category)
	{
		_category = category;
		// Connecting runs on this thread, so the constructor returns without waiting on the
		// network.
		this.start();
	}
	public void run() 
	{
		try 
		{
			_socket.connect(new InetSocketAddress(InetAddress.getByName("live.example"), 9090));			
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(_socket.getOutputStream()));
			out.append("<category name='" + _category + "' action='enter'/>");
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(_socket.getInputStream()));
			// keep the connection open until the server or close() ends it
			try {
				// read() returns -1 once the server closes or close() shuts input down, ending the
				// loop.
				while(in.read() >= 0 ) {}
			} catch(Exception e) {}
			_socket.close();
		}
		catch(Exception e){ try { _socket.close(); } catch(Exception e2) {} } 		
	}	
	public void close()
	{
		try 
		{
			// Shutting input down first unblocks the pending read in run(). A socket not yet
			// connected is only closed, which makes the connect in run() fail.
			if(_socket.isConnected()) {
				_socket.shutdownInput();
				_socket.shutdownOutput();
			}
			_socket.close();
		} 
		catch(Exception e) {}
	}
}
