package com.evvevia.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;

public class LiveClient extends Thread implements Runnable 
{
	String _category = "";
	Socket _socket;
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
			_socket = new Socket(InetAddress.getByName("live.example"), 9090);			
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
		catch(Exception e){} 		
	}	
	public void close()
	{
		try 
		{
			// Shutting input down first unblocks the pending read in run().
			_socket.shutdownInput();
			_socket.shutdownOutput();
			_socket.close();
		} 
		catch(Exception e) {}
	}
}
