/*
 * Accepts control connections one at a time on the control port and reads space-separated text
 * commands of the form TYPE PROTOCOL MODE PORT [SIZE [RATE]], in any letter case. START opens or
 * reuses a measurement socket for a port and hands it to a TcpHandler or UdpHandler on a cached
 * thread pool. STOP closes the sockets registered for that port. Handlers report back through the
 * ReportCallback methods, which write result lines through the shared out writer to whichever
 * control connection is current. The port-keyed maps are touched by both the control thread and
 * handler threads; STOP and all callback methods synchronize on this object.
 */
package com.solderex.cdmt.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Handles incoming TCP control connection.
 *
 *
 */
public class TcpCtrlHandler implements Runnable, ReportCallback {

	
	
	/**
	 * One second in nanoseconds: 1000*1000*1000 = 10^9. This is below the int maximum of
	 * 2147483647, so the int product does not overflow before it is widened to long.
	 */
	public static final long REPORT_INT = 1000 * 1000 * 1000; // reporting interval 1sec
	public static final String CMD_ACK_OK 	 = "OK";
	public static final String CMD_ACK_ERROR = "ERROR";
	
	/**
	 * Set by stopMe from another thread and volatile so that run sees it. The accept loop only
	 * checks it between control connections.
	 */
	private volatile boolean hasStopped = false;
	private enum Protocol { UDP, TCP };
	protected enum Mode { UP, DOWN, DELAY };	
	private enum CommandType { START, STOP }
	
	/**
	 * Field positions in a split command line. For example, 'START TCP UP 5001' gives type START,
	 * protocol TCP, mode UP and port 5001, and size and rate keep their defaults.
	 */
	private static final int POS_TYPE = 0;
	private static final int POS_PROT = 1;
	private static final int POS_MODE = 2;
	private static final int POS_PORT = 3;
	private static final int POS_SIZE = 4;
	private static final int POS_RATE = 5;
	
	
	/**
	 * Each START submits one handler here, and a cached pool creates threads as needed, so
	 * concurrent measurements are not capped at this level.
	 */
	ExecutorService executorService = Executors.newCachedThreadPool();

	
	ServerSocket serverSocket;
	
	/**
	 * Reader and writer of the current control connection. Because reportToClient writes through
	 * out, handler callbacks reach whichever client is connected at that moment.
	 */
	BufferedReader in;
	BufferedWriter out;
	
	int ctrlPort;
	
	/**
	 * Filled by reportNewClient and emptied for a port by handleStopCmd, which closes every socket
	 * in the list.
	 */
	private Map<Integer,List<Socket>> measurements = new HashMap<Integer, List<Socket>>(); // List of TCP clients for each measurement port
	private Map<Integer,ServerSocket> pendingMeasurements = new HashMap<Integer,ServerSocket>(); // List of server socket for pending TCP measurements
	/**
	 * UDP measurement sockets per port, stored on START and removed and closed on STOP.
	 */
	private Map<Integer,DatagramSocket> pendingUdpMeasurements = new HashMap<Integer,DatagramSocket>();
	
	
	/**
	 * Max tolerated amount of invalid commands received from one command line.
	 */
	public static final int MAX_CMD_ERRORS = 3;

	/**
	 * Used when a START line has no size field; the value is then clamped into
	 * [UDP_DATAGRAM_SIZE_MIN, UDP_DATAGRAM_SIZE_MAX] in handleStartCmd.
	 */
	public static final int DEFAULT_UDP_DATAGRAM_SIZE = 1400;
	
	/**
	 * Min UDP datagram size is 12 bytes.
	 */
	public static final int UDP_DATAGRAM_SIZE_MIN = 12;
	public static final int UDP_DATAGRAM_SIZE_MAX = 8192;
	
	public static final int DEFAULT_UDP_TARGET_KBITS = 1000000;
	
	
	/**
	 * Binds the control port once, then serves clients one after another. A second client waits in
	 * the backlog until the current connection ends, or until that connection is dropped after
	 * MAX_CMD_ERRORS bad commands.
	 */
	public void run() {
		
		in = null;
		out = null;
		Socket socket = null;
		int invalidCmdsCounter = 0;
	    
		try {
			// If binding fails, for example because the port is taken, run returns and no commands
			// are ever served.
			serverSocket = new ServerSocket(ctrlPort);
			
			System.out.println("Created server socket, waiting for clients to connect.");
			System.out.println("SO_RCVBUF: " + serverSocket.getReceiveBufferSize());
		} catch (IOException e) {
			System.out.println("Could not create server socket.");
			return;
		}
		
		while(!hasStopped)
		{
			String cmd;
			try {
				socket = serverSocket.accept();
				// Disables Nagle's algorithm so that short ack and report lines go out without
				// waiting to be coalesced.
				socket.setTcpNoDelay(true);
				System.out.println("Connection accepted from " + socket.getInetAddress().getHostAddress() );
				
				InetAddress srcIp = socket.getInetAddress();
				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
				// The strike count starts again for each new control connection.
				invalidCmdsCounter = 0;
				
				// Read commands from client
				while((cmd = in.readLine()) != null) {
					
					CommandType cmdType = null;
					Protocol protocol = null;
					Mode mode = null;
					int port = -1;
					
					// Defaults that apply when a START line has fewer than five or six fields.
					int size = DEFAULT_UDP_DATAGRAM_SIZE;
					int targetRate = 1000;
					
					// Upper-casing lets Enum.valueOf match input such as 'start tcp up 5001'. The
					// upper-cased line is also what gets logged and passed on.
					cmd = cmd.toUpperCase();
					// Splits on single spaces, so two spaces in a row give an empty field, which
					// fails valueOf or parseInt and counts as a strike.
					String parts[] = cmd.split(" ");
					
					try {
						cmdType = CommandType.valueOf(parts[POS_TYPE]);
						protocol = Protocol.valueOf(parts[POS_PROT]);
						mode = Mode.valueOf(parts[POS_MODE]);
						port = Integer.parseInt(parts[POS_PORT]);
						if(parts.length > POS_SIZE) {
							size = Integer.parseInt(parts[POS_SIZE]);
						}
						if(parts.length > POS_RATE) {
							targetRate = Integer.parseInt(parts[POS_RATE]);
						}
					} catch (IndexOutOfBoundsException ioobe) {
						// Reached when the line has fewer than four fields; for example, 'START
						// TCP UP' has no parts[3].
						invalidCmdsCounter++;
						System.err.println("Ignoring invalid command (Strike: " + invalidCmdsCounter + "): '" + cmd + "'");
						if(invalidCmdsCounter >= MAX_CMD_ERRORS) {
							System.err.println("Strike " + invalidCmdsCounter + ", You're out " + socket.getInetAddress().getHostAddress() + "!");
							break;
						}
						continue;
					} catch (IllegalArgumentException iae) {
						// Unknown enum names and non-numeric fields both land here, because
						// NumberFormatException is an IllegalArgumentException. The third strike
						// (MAX_CMD_ERRORS = 3) breaks out of the read loop, and the finally block
						// closes the connection.
						invalidCmdsCounter++;
						System.err.println("Ignoring invalid command (Strike: " + invalidCmdsCounter + "): '" + cmd + "'");
						if(invalidCmdsCounter >= MAX_CMD_ERRORS) {
							System.err.println("Strike " + invalidCmdsCounter + ", You're out " + socket.getInetAddress().getHostAddress() + "!");
							break;
						}
						continue;
					}
					
					switch(cmdType) {
					
						case START: {
							handleStartCmd(cmd, mode, port, size, targetRate, protocol, srcIp); 
						  break;
						}
						
						case STOP: {
							handleStopCmd(cmd, port, protocol);
						  break;
						}
						
						default:
						  break;
					}
				}
				
			} catch (IOException e) {
				// A failing accept also lands here. Once stopMe has closed the server socket, the
				// loop sees hasStopped and exits.
				System.out.println("Error: Socket to client is broken.");
			} finally {
				if(in != null) { try { in.close(); } catch (IOException e) { } }
				if(out != null) { try { out.close(); } catch (IOException e) { } }
				if(socket != null) { try { socket.close(); } catch (IOException e) { } }
			}
		}
	}
	
	/**
	 * Meant to be called from another thread. Closing the server socket makes a blocked accept
	 * throw, which lets run reach its hasStopped check.
	 */
	public void stopMe() {
		hasStopped = true;
		
		try {
			if(serverSocket != null)
				serverSocket.close();
			if(in != null)
				in.close();
		} catch (IOException e) {
		} finally {
			in = null;
			serverSocket = null;
		}
	}
	
	public TcpCtrlHandler(int port) {
		ctrlPort = port;
	}

	
	/**
	 * Checks the port, gets or creates the measurement socket for the protocol and port, starts a
	 * handler on it and acks OK. A rejected port or a failed socket creation is acked as ERROR,
	 * and no handler is started.
	 */
	private void handleStartCmd(String cmd, Mode mode, int port, int size,
			int rate, Protocol proto, InetAddress srcIp) {
	
		try {
			
			// Clamps the size; for example, 5 becomes 12 and 10000 becomes 8192.
			if(size < UDP_DATAGRAM_SIZE_MIN)
				size = UDP_DATAGRAM_SIZE_MIN;
			else if(size > UDP_DATAGRAM_SIZE_MAX)
				size = UDP_DATAGRAM_SIZE_MAX;
			
			// Check for valid port range
			if(port < 1024 || port > 65535) {
				reportToClient(CMD_ACK_ERROR + " invalid port (<1024 or >65535) received.");
				System.out.println("Received invalid port " + port);
				return;
			}
			
			Object measurementSocket = null;
			try {
				
				if(proto == Protocol.TCP) {
					// A second START on a port whose TCP server socket is still open reuses that
					// socket, so another TcpHandler then accepts on the same socket.
					measurementSocket = pendingMeasurements.get(port);
					if(measurementSocket == null) {
						
						int rcvbuf = -1;
						
						// The optional system property, for example -DCDMT_TCP_SO_RCVBUF=262144,
						// sets the receive buffer. A non-numeric value is reported and ignored,
						// leaving rcvbuf at -1.
						if(System.getProperty("CDMT_TCP_SO_RCVBUF", null) != null) {
							String sorcvbuf = System.getProperty("CDMT_TCP_SO_RCVBUF");
							try{
								rcvbuf = Integer.parseInt(sorcvbuf);
							} catch(NumberFormatException nfe) {
								System.err.print("Invalid CDMT_TCP_SO_RCVBUF given, must be a number!");
							}
						}
						
						// The socket is created unbound so the receive buffer can be set before
						// bind. For buffers above 64K this must happen before bind for accepted
						// sockets to get that size.
						ServerSocket newSocket = new ServerSocket();
						if(rcvbuf > 0) {
							newSocket.setReceiveBufferSize(rcvbuf);
							System.out.println("Client SO_RCV_BUF will be set to " + newSocket.getReceiveBufferSize());
						}
						try {
							newSocket.bind(new InetSocketAddress(port));
						} catch (IOException e) {
							// Closes the unbound socket before rethrowing so it does not leak. A
							// BindException is a SocketException, so it is caught by the handler
							// below.
							newSocket.close();
							throw e;
						}
						measurementSocket = newSocket;
					}
					pendingMeasurements.put(port, (ServerSocket) measurementSocket);
				}
				else if(proto == Protocol.UDP) {
					measurementSocket = pendingUdpMeasurements.get(port);
					if(measurementSocket == null) {
						// UP and DELAY bind the requested port locally. DOWN binds an ephemeral
						// local port, and the requested port goes to the handler together with the
						// client address.
						if(mode == Mode.UP)
							measurementSocket = new DatagramSocket(port);
						else if(mode == Mode.DELAY) {
							measurementSocket = new DatagramSocket(port);
						}
						else if(mode == Mode.DOWN) {
							measurementSocket = new DatagramSocket();
						}
					}
					pendingUdpMeasurements.put(port, (DatagramSocket)measurementSocket);
				}
				
			} catch (SocketException e) {
				System.err.println("Could not create measurement socket at port " + port);
				reportToClient(CMD_ACK_ERROR + " failed to create measurement socket at port " + port);
				return;
			}
			
			// Each START starts a new handler, even when the socket was reused.
			if(proto == Protocol.TCP) {
				executorService.execute(new TcpHandler((ServerSocket) measurementSocket, mode, this));
			}
			else if(proto == Protocol.UDP) {
				
				if(mode == Mode.UP) {
					executorService.execute(new UdpHandler((DatagramSocket) measurementSocket , this));
				}
				else if(mode == Mode.DOWN) {
					executorService.execute(new UdpHandler((DatagramSocket)measurementSocket, srcIp, port, size, rate, mode, this));
				}
				else if(mode == Mode.DELAY) {
					executorService.execute(new UdpHandler((DatagramSocket)measurementSocket, srcIp, port, size, rate, mode, this));
				}
			}
				
			System.out.println("Measurement handler ready at port " + port);
			reportToClient(CMD_ACK_OK + " measurement handler ready at port " + port);
		
		} catch (IOException e) {
			// Other I/O errors end here without any reply to the control client.
			System.err.println("Could not create TCP measurement socket.");
			e.printStackTrace();
		}
	}
	
	/**
	 * Synchronized with reportNewClient so that no client is added to a port's list while that
	 * list is being closed. Accepted TCP connections are closed first, then the listening socket,
	 * which makes the TcpHandler's accept fail and ends that handler. OK is sent even when nothing
	 * was registered on the port.
	 */
	private synchronized boolean handleStopCmd(String cmd, int port, Protocol protocol) {

		if(protocol == Protocol.TCP) {
			List<Socket> clientSockets = measurements.remove(port);
			
			if(clientSockets != null) {
				for(Socket clientSocket : clientSockets) {
					if(clientSocket != null) {
						try { clientSocket.close(); } catch (IOException e) { }
						System.out.println("Closed a TCP measurement connection.");
					}
				}
			}
			
			ServerSocket measurementSocket = pendingMeasurements.remove(port);
			
			System.out.println("Removed port " + port);
			
			if(measurementSocket != null) {
				try { measurementSocket.close(); } catch (IOException e) { }
				System.out.println("Closed TCP measurement. No new measurements accepted at port " + port);
			}
		}

		else if(protocol == Protocol.UDP) {
			DatagramSocket measurementSocket = pendingUdpMeasurements.remove(port);
			if(measurementSocket != null) {
				// UDP keeps no per-client list, so closing the one socket is all STOP does.
				measurementSocket.close();
				System.out.println("Closed UDP measurement. No new measurements accepted at port " + port);
			}
		}
		reportToClient(CMD_ACK_OK);
		return true;
	}

	/**
	 * Write message and terminate the line using newline character.
	 * @param msg
	 */
	private void reportToClient(String msg) {
		// out stays null until the first control client connects. After a connection ends, out
		// still holds the closed writer, so the write fails and the failure is only logged.
		if(out == null) {
			System.err.println("OutputStream is null");
			return;
		}
		try {
			// The newline ends each message, so the client can read replies line by line.
			out.write(msg + "\n");
			out.flush();
		} catch (IOException ex) {
			System.err.println("Could not write to command socket");
		}

	}
	
	@Override
	public synchronized void reportNewClient(Socket clientSocket) {
		
		System.out.println("Client connected from " +
				clientSocket.getInetAddress().getHostAddress() + 
				":" + 
				clientSocket.getPort());
		
		// Clients are grouped by the local port they connected to, which is the measurement port,
		// so that a STOP on that port can close them all.
		if(measurements.get(clientSocket.getLocalPort()) == null) {
			List<Socket> clients = new ArrayList<Socket>();
			clients.add(clientSocket);
			measurements.put(clientSocket.getLocalPort(), clients);
		}
		else {
			measurements.get(clientSocket.getLocalPort()).add(clientSocket);
		}
		reportToClient(CMD_ACK_OK + " measurement started");
	}


	@Override
	public synchronized void reportBitRate(String ip, String info, double bitrate) {
		// Truncates to four decimals: 12.345678 * 10000 = 123456.78, the long cast gives 123456,
		// and dividing by 10000.0 gives 12.3456.
		String progStr = info + " " + (long)(bitrate*10000)/10000.0;
		System.out.println("Connection from " + ip + " speed (Mbit/s): " + progStr);
		reportToClient(progStr);
	}


	@Override
	public synchronized void reportClientExit(String ip) {
		System.out.println("Client disconnected from " + ip);
		reportToClient(CMD_ACK_OK + " measurement stopped");
	}


	@Override
	public synchronized void reportDelay(String ip, double delay) {
		String delayStr = "Connection from " + ip + " delay (ms): " + delay;
		System.out.println(delayStr);
		reportToClient(delayStr);
	}
	
}
