/*
 * Starts the control server. It takes an optional port from the first argument, falling back to
 * 8081, and runs a TcpCtrlHandler on its own thread, so main returns while control connections go
 * on being served.
 */
package com.solderex.cdmt.server;

/**
 * Represents the capacity measurement server.
 * 
 */
public class LTEMeasurementServer {
	
	public static final int DEFAULT_PORT = 8081;
	
	public static void main(String[] args) {
		int port = DEFAULT_PORT;
		if(args.length > 0) {
			try {
				port = Integer.parseInt(args[0]);
			} catch (NumberFormatException nfe) {
				System.err.println("Could not parse port: " + args[0]);
				printUsage();
			}
		}
		// Extra arguments only print usage, and the first argument is still used as the port.
		if(args.length > 1) {
			printUsage();
		}

		System.out.println("Started CDMT control API at " + port + ".");
		TcpCtrlHandler ctrlHandler = new TcpCtrlHandler(port);
		Thread t = new Thread(ctrlHandler);
		t.start();
	}
	
	static void printUsage() {
		System.out.println("Usage: LteMeasurementServer <port>");
		System.out.println("\t<port>: control API port, default is "+ DEFAULT_PORT + ".");
	}

}
