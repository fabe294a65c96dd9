/*
 * Starts a TcpCtrlHandler on a free loopback port in a thread of its own, opens a control socket
 * to it and exchanges text commands and one-line replies. Each START names a second free port,
 * where the test produces or consumes TCP or UDP traffic. It then skips control lines until a rate
 * report or a stop line arrives. The fields server, ctrl, in and out hold one test's connection,
 * so startServer or connect must run before send and awaitLine; tearDown releases whichever fields
 * were set.
 */
package com.solderex.cdmt.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the server over its control port on loopback, one test a job.
 */
public class LTEMeasurementServerTest {

	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	private static final long MEASURE_NS = 1_200_000_000L; // a little over one report interval
	/**
	 * The server's whole reply for a port below 1024 or above 65535; tests compare the full line.
	 */
	private static final String INVALID_PORT = "ERROR invalid port (<1024 or >65535) received.";

	private TcpCtrlHandler server;
	/**
	 * Starts null in each test instance; connect keeps retrying until it is set, so a reconnect
	 * must null it first.
	 */
	private Socket ctrl;
	private BufferedReader in;
	private PrintWriter out;

	@AfterEach
	void tearDown() throws IOException {
		// Either field may still be null, as in the delay test, which never starts a server or
		// connects.
		if(ctrl != null) ctrl.close();
		if(server != null) server.stopMe();
	}

	private static int freePort() throws IOException {
		// Binding port 0 lets the system pick a free port; the socket closes right away, so the
		// number is free only until something else takes it.
		try(ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
	}

	/** Runs the control handler in a thread of its own, as the program does, and connects to it. */
	private void startServer(TcpCtrlHandler handler) throws Exception {
		server = handler;
		// The thread is never joined; the handler is stopped only through stopMe in tearDown.
		new Thread(server).start();
		connect(server.ctrlPort);
	}

	private void connect(int port) throws Exception {
		// Refused connects mean the handler is not listening yet; retries sleep 100 ms and the
		// 52nd refusal is rethrown, about 5.1 s in all.
		for(int tries = 0; ctrl == null; tries++) {
			try { ctrl = new Socket(LOOPBACK, port); }
			catch (ConnectException e) { if(tries > 50) throw e; Thread.sleep(100); }
		}
		// A reply that never comes fails the test with a timeout after 5 s instead of hanging it.
		ctrl.setSoTimeout(5000);
		in = new BufferedReader(new InputStreamReader(ctrl.getInputStream()));
		// Auto-flush makes each println reach the server at once.
		out = new PrintWriter(ctrl.getOutputStream(), true);
	}

	private String send(String cmd) throws IOException {
		out.println(cmd);
		// Returns null once the server has closed the control connection.
		return in.readLine();
	}

	private static String ready(int port) {
		return "OK measurement handler ready at port " + port;
	}

	/** Skips control lines up to the next one that matches regex. */
	private String awaitLine(String regex) throws IOException {
		String line;
		// End of stream gives a null line, so the match throws and fails the test; every line read
		// before the match is discarded.
		while(!(line = in.readLine()).matches(regex)) { }
		return line;
	}

	/** Skips control lines up to the next rate report of the given kind and returns its Mbit/s. */
	private double awaitRate(String info) throws IOException {
		// A report is the kind, two spaces, then the number: for "UDP UP  4.5", substring(6 + 2)
		// gives "4.5".
		return Double.parseDouble(awaitLine(info + "  .*").substring(info.length() + 2));
	}

	private static String captureOutput(Runnable r) {
		PrintStream oldOut = System.out, oldErr = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		// Standard error is sent into the same buffer, so both streams are captured in order.
		System.setErr(System.out);
		try { r.run(); } finally { System.setOut(oldOut); System.setErr(oldErr); }
		return buf.toString();
	}

	@Test
	void startListensOnTheGivenPortOrTheDefault() throws Exception {
		int port = freePort();
		// main has to return for the capture to end; the handler it starts is not kept in server,
		// so tearDown does not stop it.
		assertTrue(captureOutput(() -> LTEMeasurementServer.main(new String[] { "" + port }))
				.contains("Started CDMT control API at " + port + "."));
		connect(port);
		assertEquals(INVALID_PORT, send("START TCP UP 80"));

		// A port that does not parse prints the error and usage, then falls back to DEFAULT_PORT.
		String printed = captureOutput(() -> LTEMeasurementServer.main(new String[] { "abc" }));
		assertTrue(printed.contains("Could not parse port: abc"));
		assertTrue(printed.contains("Usage: "));
		assertTrue(printed.contains("Started CDMT control API at " + LTEMeasurementServer.DEFAULT_PORT + "."));
	}

	@Test
	void tcpUplinkReportsRateAndClientExit() throws Exception {
		startServer(new TcpCtrlHandler(freePort()));
		int port = freePort();
		assertEquals(ready(port), send("START TCP UP " + port));
		try(Socket client = new Socket(LOOPBACK, port)) {
			OutputStream os = client.getOutputStream();
			// Writes zero-filled 8 KB blocks for MEASURE_NS; closing the socket is the client exit
			// that leads to "OK measurement stopped".
			for(long end = System.nanoTime() + MEASURE_NS; System.nanoTime() < end; ) os.write(new byte[8192]);
		}
		assertTrue(awaitRate("TCP UP") > 0);
		awaitLine("OK measurement stopped");
	}

	@Test
	void tcpDownlinkSendsDataAndReportsRate() throws Exception {
		startServer(new TcpCtrlHandler(freePort()));
		int port = freePort();
		assertEquals(ready(port), send("START TCP DOWN " + port));
		try(Socket client = new Socket(LOOPBACK, port)) {
			InputStream is = client.getInputStream();
			byte[] buf = new byte[8192];
			// Every read has to return data, so the server must keep sending for the whole span.
			for(long end = System.nanoTime() + MEASURE_NS; System.nanoTime() < end; ) assertTrue(is.read(buf) > 0);
		}
		assertTrue(awaitRate("TCP DOWN") > 0);
		awaitLine("OK measurement stopped");
	}

	@Test
	void udpUplinkReportsRateUntilStopped() throws Exception {
		startServer(new TcpCtrlHandler(freePort()));
		int port = freePort();
		assertEquals(ready(port), send("START UDP UP " + port));
		try(DatagramSocket client = new DatagramSocket()) {
			byte[] data = new byte[1400];
			// Stops after 1000 datagrams, or sooner once the server has written a control line,
			// usually the first report.
			for(int seq = 0; seq < 1000 && !in.ready(); seq++) {
				// Header of 12 bytes, an int sequence number and a long send time in ms; the other
				// 1388 bytes stay zero.
				ByteBuffer.wrap(data).putInt(seq).putLong(System.currentTimeMillis());
				client.send(new DatagramPacket(data, data.length, LOOPBACK, port));
				Thread.sleep(2);
			}
		}
		assertTrue(awaitRate("UDP UP") > 0);
		assertEquals("OK", send("STOP UDP UP " + port));
		// Binding the same port throws unless the server has released it.
		new DatagramSocket(port).close(); // the measurement socket is closed
	}

	@Test
	void udpDownlinkSendsSizedDatagramsAtTheAskedRate() throws Exception {
		startServer(new TcpCtrlHandler(freePort()));
		// The client binds first because its port is the downlink target.
		try(DatagramSocket client = new DatagramSocket(0, LOOPBACK)) {
			client.setSoTimeout(5000);
			int port = client.getLocalPort();
			// With arguments 5 and 2 the test expects datagrams of exactly UDP_DATAGRAM_SIZE_MIN
			// bytes and a reported rate between 1 and 3 Mbit/s.
			assertEquals(ready(port), send("START UDP DOWN " + port + " 5 2"));
			DatagramPacket packet = new DatagramPacket(new byte[9000], 9000);
			client.receive(packet);
			assertEquals(TcpCtrlHandler.UDP_DATAGRAM_SIZE_MIN, packet.getLength());
			int firstSeq = ByteBuffer.wrap(packet.getData()).getInt();
			// Reusing the packet is enough here because only the leading sequence number is read.
			client.receive(packet);
			assertTrue(ByteBuffer.wrap(packet.getData()).getInt() > firstSeq);
			double rate = awaitRate("UDP DOWN");
			assertTrue(rate > 1 && rate < 3, "asked 2 Mbit/s, reported " + rate);
			// Reports may come before the OK, so the reply is found with awaitLine rather than
			// send.
			out.println("STOP UDP DOWN " + port);
			awaitLine("OK");
		}
	}

	@Test
	void udpDelayAcksEachProbeAndReportsDelay() throws Exception {
		final BlockingQueue<Double> delays = new LinkedBlockingQueue<Double>();
		// Never started; it only serves as the callback, and the override collects each reported
		// delay.
		TcpCtrlHandler callback = new TcpCtrlHandler(0) {
			@Override
			public synchronized void reportDelay(String ip, double delay) { delays.add(delay); }
		};
		try(DatagramSocket measurement = new DatagramSocket(0, LOOPBACK); DatagramSocket client = new DatagramSocket(0, LOOPBACK)) {
			client.setSoTimeout(5000);
			new Thread(new UdpHandler(measurement, LOOPBACK, client.getLocalPort(), 1400, 1000, TcpCtrlHandler.Mode.DELAY, callback)).start();
			ByteBuffer probe = ByteBuffer.allocate(12);
			DatagramPacket ack = new DatagramPacket(new byte[32], 32);
			// Sends at most 100 probes, 50 ms apart, until the callback has reported a delay.
			for(int seq = 0; seq < 100 && delays.isEmpty(); seq++) {
				probe.clear();
				probe.putInt(seq).putLong(System.currentTimeMillis());
				client.send(new DatagramPacket(probe.array(), 12, LOOPBACK, measurement.getLocalPort()));
				client.receive(ack);
				// Each ack is 20 bytes and starts with the sequence number of its probe.
				assertEquals(20, ack.getLength());
				assertEquals(seq, ByteBuffer.wrap(ack.getData()).getInt());
				Thread.sleep(50);
			}
		}
		// A null from poll after 1 s fails the test when unboxed.
		double delay = delays.poll(1, TimeUnit.SECONDS);
		assertTrue(delay >= 0 && delay < 1000, "delay (ms) on loopback: " + delay);
	}

	@Test
	void stopClosesTcpConnectionsAndPort() throws Exception {
		startServer(new TcpCtrlHandler(freePort()));
		int port = freePort();
		assertEquals(ready(port), send("START TCP UP " + port));
		try(Socket first = new Socket(LOOPBACK, port); Socket second = new Socket(LOOPBACK, port)) {
			awaitLine("OK measurement started");
			awaitLine("OK measurement started"); // both clients are known now
			out.println("STOP TCP UP " + port);
			awaitLine("OK");
			first.setSoTimeout(5000);
			// -1 shows the server closed its side of the connection.
			assertEquals(-1, first.getInputStream().read());
		}
		// the port is gone once the handler's blocked accept has returned
		boolean refused = false;
		for(int tries = 0; tries < 50 && !refused; tries++) {
			try { new Socket(LOOPBACK, port).close(); Thread.sleep(100); }
			catch (ConnectException e) { refused = true; }
		}
		assertTrue(refused);
	}

	@Test
	void commandErrorsAreAnsweredAndThirdStrikeCloses() throws Exception {
		startServer(new TcpCtrlHandler(freePort()));
		// Lowercase is accepted: the reply concerns the port, 1023 being just under the allowed
		// range.
		assertEquals(INVALID_PORT, send("start tcp up 1023"));
		assertEquals(INVALID_PORT, send("START UDP UP 65536"));
		// Both ports stay bound inside this block, so creating the measurement socket fails.
		try(ServerSocket tcpTaken = new ServerSocket(0); DatagramSocket udpTaken = new DatagramSocket(0)) {
			assertEquals("ERROR failed to create measurement socket at port " + tcpTaken.getLocalPort(),
					send("START TCP UP " + tcpTaken.getLocalPort()));
			assertEquals("ERROR failed to create measurement socket at port " + udpTaken.getLocalPort(),
					send("START UDP DELAY " + udpTaken.getLocalPort()));
		}
		// Two malformed lines get no reply read here; the third bad line makes the server close,
		// so readLine returns null.
		out.println("HELLO");
		out.println("START TCP");
		assertNull(send("START TCP UP port"));

		// The handler still accepts a new control connection after closing the last one.
		ctrl.close();
		ctrl = null;
		connect(server.ctrlPort);
		assertEquals(INVALID_PORT, send("START TCP DOWN 80"));
	}

	@Test
	void tcpReceiveBufferFollowsTheSetting() throws Exception {
		final BlockingQueue<Integer> rcvbufs = new LinkedBlockingQueue<Integer>();
		startServer(new TcpCtrlHandler(freePort()) {
			@Override
			public synchronized void reportNewClient(Socket s) {
				try { rcvbufs.add(s.getReceiveBufferSize()); } catch (SocketException e) { }
				super.reportNewClient(s);
			}
		});
		try {
			for(String setting : new String[] { "20000", "many" }) {
				// Set before each START, which the test relies on to apply the setting to the new
				// measurement port.
				System.setProperty("CDMT_TCP_SO_RCVBUF", setting);
				int port = freePort();
				assertEquals(ready(port), send("START TCP UP " + port));
				// Connecting and closing at once is enough to trigger reportNewClient and then the
				// stop line.
				new Socket(LOOPBACK, port).close();
				int rcvbuf = rcvbufs.poll(5, TimeUnit.SECONDS);
				// the kernel may double what is asked; an invalid setting leaves its default
				assertEquals(setting.equals("20000"), rcvbuf >= 20000 && rcvbuf <= 40000, "SO_RCVBUF " + rcvbuf);
				awaitLine("OK measurement stopped");
			}
		} finally {
			// Cleared so the setting cannot reach later tests.
			System.clearProperty("CDMT_TCP_SO_RCVBUF");
		}
	}
}
