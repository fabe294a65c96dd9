/*
 * Accepts TCP measurement connections on a listening socket handed over by the control handler and
 * runs each connection as a TcpConnThread on a pool of 16 threads. In UP mode a connection reads
 * and discards the client's data. In DOWN mode it writes one fixed random 8 KiB buffer until a
 * write fails. UP and DOWN report the bit rate about once a second through the callback, and each
 * connection ends with reportClientExit. The accept loop stops when the listening socket fails, as
 * it does when STOP closes it.
 */
package com.solderex.cdmt.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Handles new TCP measurement's connections.
 *
 */
public class TcpHandler implements Runnable {

	private static final long REPORT_INT = 1000 * 1000 * 1000; 	// reporting interval 1sec
	private ExecutorService executor;
	
	private TcpCtrlHandler.Mode mode;
	
	ServerSocket serverSocket = null;
	/**
	 * Accumulated by all connections of this handler together.
	 */
	long   totalBytes = 0;
	
	ReportCallback callback;

	public TcpHandler(ServerSocket serverSocket, TcpCtrlHandler.Mode mode, ReportCallback callback)
	{
		this.serverSocket = serverSocket;
		this.mode = mode;
		this.callback = callback;
		
		// At most 16 connections transfer at once; further accepted sockets wait in the pool's
		// queue until a thread frees up.
		this.executor = Executors.newFixedThreadPool(16, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				return new Thread(r, "TcpConnThread");
			}
		});
	}
	
	@Override
	public void run() {
		System.out.println("Starting new TCP measurement handler.");
		
		boolean stopped = false;
		
		while(!stopped) {
			try {
				Socket newSocket = null;
				
				System.out.println("Waiting for client connections at " + serverSocket.getLocalPort());
				newSocket = serverSocket.accept();
				System.out.println("Client accepted, SO_RCVBUF: " + newSocket.getReceiveBufferSize());
				// The socket is registered with the control side before its transfer starts, so
				// STOP can close it even while it waits in the queue.
				callback.reportNewClient(newSocket);
				
				executor.execute(new TcpConnThread(newSocket, mode));
				
			} catch (IOException e) {
				System.err.println("Cannot accept new measurments, going down.");
				stopped = true;
			} 
		}
		// shutdown lets queued and running connections finish. They end when the peer disconnects
		// or when STOP closes their sockets.
		executor.shutdown();
	}
	
	private void closeIt(Closeable it) {
		if(it != null) try {it.close();} catch (IOException e) { }
	}
	
	private void reportProgress(final double progress) {
		executor.submit(new Runnable() {
			public void run() {
				System.out.println(progress);
			}
		});
	}
	
	private class TcpConnThread implements Runnable {
		
		private volatile boolean hasStopped = false;
		
		private final Socket socket;
		private final TcpCtrlHandler.Mode mode;
		
		public TcpConnThread(Socket socket, TcpCtrlHandler.Mode mode) {
			this.socket = socket;
			this.mode = mode;
		}
		
		@Override
		public void run() {
			System.out.println("TCPConnThread started.");
			InputStream in = null;
			
			double currmbit = 0; // current mbit/s
			long startTime = System.nanoTime();
			long reportStart = startTime;
			long reportBytes = 0;
			long reportDelta = 0;
			
			
			long readLen = 0;
			byte[] chunk = new byte[8192]; // max buffer is 8kB

			if(mode == TcpCtrlHandler.Mode.UP) {
				try {
					// READ PEER'S DATA INTO THE MEMORY
					in = new BufferedInputStream(socket.getInputStream());
					
					// read returns -1 once the client closes its side, which ends the measurement
					// normally.
					while( (readLen = in.read(chunk)) != -1) {
						totalBytes += readLen;
						reportBytes += readLen;
						reportDelta = System.nanoTime() - reportStart;
						if( reportDelta > REPORT_INT) {
							// Bits per nanosecond times 1000 gives Mbit/s. For example, 1,250,000
							// bytes over 1,000,000,000 ns gives 1,250,000 * 8000 / 10^9 = 10
							// Mbit/s.
							currmbit = reportBytes * 8000.0 / reportDelta;
							callback.reportBitRate(socket.getRemoteSocketAddress().toString(), "TCP UP ", currmbit);
							reportBytes = 0;
							// The window restarts after the callback, so time spent reporting is
							// left out of the next interval.
							reportStart = System.nanoTime();
						}
					}
				} catch (IOException e) {
					System.err.println("read failed");
				} finally {
					closeIt(in);
					closeIt(socket);
				}
			}
			else if(mode == TcpCtrlHandler.Mode.DOWN) {
				BufferedOutputStream out = null;
				
				Random rnd = new Random();
				byte [] dummyData = new byte[8192]; // max buffer is 8kB
				// Filled once, so every write sends the same random bytes.
				rnd.nextBytes(dummyData);
				
				try {
					out = new BufferedOutputStream(socket.getOutputStream());
					
					// Runs until a write throws, for example when the client disconnects or STOP
					// closes the socket.
					while(true) {
						out.write(dummyData);
						totalBytes += dummyData.length;
						reportBytes += dummyData.length;
						reportDelta = System.nanoTime() - reportStart;
						if( reportDelta > REPORT_INT) {
							currmbit = reportBytes * 8000.0 / reportDelta;
							System.out.println("              REPORT BYTES: " + reportBytes);
							callback.reportBitRate(socket.getRemoteSocketAddress().toString(), "TCP DOWN ", currmbit);
							reportBytes = 0;
							reportStart = System.nanoTime();
						}
					}
				} catch (IOException ie) {
					System.err.println("TCPConn: write failed, going down.");
				} finally {
					closeIt(out);
					closeIt(socket);	
				}
			}
			// Reached after the UP or DOWN branch ends. The socket is closed by then, but a closed
			// socket still returns the address it was connected to.
			callback.reportClientExit(socket.getRemoteSocketAddress().toString());
		}
	}
}
