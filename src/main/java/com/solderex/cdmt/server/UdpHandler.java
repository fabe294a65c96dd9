/*
 * Measures UDP throughput and one-way delay between this node and a peer, in one of three modes
 * fixed at construction and run once on a thread via run(). In UP it receives datagrams and
 * reports the received bit rate. In DOWN it sends paced datagrams to a fixed address and reports
 * the sent bit rate. In DELAY it answers each probe with an acknowledgement and reports the mean
 * delay. Every datagram starts with a 12-byte big-endian header: an int sequence number, then a
 * long wall-clock millisecond timestamp. Each loop runs until the volatile stopped flag is set or
 * socket I/O fails, and the given socket is closed when it ends.
 */
package com.solderex.cdmt.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.BitSet;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;

public class UdpHandler implements Runnable {
    /**
     * One report period of one second, in nanoseconds, compared against System.nanoTime
     * differences. DOWN also splits it into twentieths, giving 50 ms pacing periods.
     */
    private static final long REPORT_INT = 1000000000L; //nsec


    ExecutorService executor =  Executors.newFixedThreadPool(1);

    /**
     * Volatile, so a value set from another thread is seen by the loops. It is checked only
     * between datagrams, so a loop blocked in receive keeps waiting until a datagram arrives or
     * the socket fails.
     */
    volatile boolean stopped = false;
    private TcpCtrlHandler.Mode mode = null;
    ReportCallback callback = null;
    DatagramSocket datagramSocket = null;

    /**
     * Counts bytes in UP mode only. DOWN counts into a local of the same name, so this field is
     * not updated there.
     */
    private long totalBytes = 0;
    private long totalDelayMsgs = 0;
    private InetAddress srcIp = null;
    private int port = 0;
    private int datagramSize = TcpCtrlHandler.DEFAULT_UDP_DATAGRAM_SIZE;

    /**
     * Both stay zero for the receive-only constructor, and only DOWN reads them.
     */
    private final long targetBytesPerSec;
    private final long targetBytesPerCheckPeriod;

    /**
     * Fixes UP mode and leaves the destination address, port and pacing targets unset, so it only
     * suits inbound throughput.
     */
    public UdpHandler(DatagramSocket s, ReportCallback cb) {
        mode = TcpCtrlHandler.Mode.UP;
        datagramSocket =s;
        callback = cb;
        targetBytesPerSec = 0;
        targetBytesPerCheckPeriod = 0;
    }

    /**
     * rate is in Mbit/s and is widened to long before scaling, so large rates do not overflow int.
     * For rate 100 the target is 100*1_000_000/8 = 12_500_000 bytes/s, or 625_000 bytes per 50 ms
     * check period. srcIp and port are where DOWN datagrams and DELAY acknowledgements go.
     */
    public UdpHandler(DatagramSocket s, InetAddress srcIp, int port, int datagramSize, int rate, TcpCtrlHandler.Mode mode, ReportCallback cb) {
        this.mode = mode;
        datagramSocket = s;
        this.port = port;
        this.datagramSize = datagramSize;
        this.srcIp = srcIp;
        callback = cb;

        // rate in Mbit/s
        targetBytesPerSec = rate * 1_000_000L / 8;

        // check for max rate 20 times per second
        targetBytesPerCheckPeriod = targetBytesPerSec/20;
    }

    /**
     * A null or unmatched mode returns without touching or closing the socket.
     */
    @Override
    public void run() {
        if (this.mode == TcpCtrlHandler.Mode.UP) {
            startUplinkMeasurement();
        } else if (this.mode == TcpCtrlHandler.Mode.DOWN) {
            startDownlinkMeasurement();
        } else if (this.mode == TcpCtrlHandler.Mode.DELAY) {
            startDelayMeasurement();
        }


    }

    private void startUplinkMeasurement() {
        long startTime = System.nanoTime();
        // Sized to the largest allowed datagram, so getLength reports the full payload of any
        // datagram up to that size.
        byte[] datagramBuffer = new byte[TcpCtrlHandler.UDP_DATAGRAM_SIZE_MAX];

        try {

            // report intervall
            long reportPeriodStartTs = startTime;

            //delay metrics
            long reportPeriodBytes = 0;
            long reportPeriodTimeDelta = 0;
            long reportPeriodDatagrams = 0;
            double reportPeriodDelay = 0;


            // Holds exactly the 12-byte header: 4 bytes of sequence number followed by 8 bytes of
            // timestamp.
            ByteBuffer bb = ByteBuffer.allocate(3*Integer.BYTES);



            while (!stopped) {
                DatagramPacket packet = new DatagramPacket(datagramBuffer, datagramBuffer.length);

                datagramSocket.receive(packet);

                long receiveTs = System.currentTimeMillis();

                byte[] data = packet.getData();
                long senderTs = 0L;
                int sequenceNo = 0;
                BitSet rcvdPacketsSet = new BitSet(100_000);
                long maxSeqNo = 0;
                long minSeqNo = Long.MAX_VALUE;

                // Shorter datagrams are ignored entirely: they are neither counted nor able to
                // trigger a report.
                if (packet.getLength() >= 3*Integer.BYTES) {

                    //todo rework buffers
                    bb.rewind();
                    // Copies the header and reads it back in the sender's order. ByteBuffer
                    // defaults to big-endian, which matches what DOWN writes.
                    bb.put(data, 0, 3 * Integer.BYTES);
                    bb.rewind();
                    sequenceNo = bb.getInt();
                    senderTs = bb.getLong();
                    if (sequenceNo > maxSeqNo) maxSeqNo = sequenceNo;
                    if (sequenceNo < minSeqNo) minSeqNo = sequenceNo;
                    if (sequenceNo >= 0) rcvdPacketsSet.set(sequenceNo);

                    // Subtracts the sender's wall-clock milliseconds from the local clock, so this
                    // is a true one-way delay only if both clocks agree. Values outside 0 to 5000
                    // ms are still summed.
                    double delayMs = receiveTs - senderTs;
                    if (delayMs < 0 || delayMs > 5000) {
                        System.err.println("Nodes are not synced, delay metric will be incorrect!");
                    }

                    reportPeriodDelay += delayMs;

                    reportPeriodDatagrams++;
                    totalBytes += packet.getLength();
                    reportPeriodBytes += packet.getLength();
                    reportPeriodTimeDelta = System.nanoTime() - reportPeriodStartTs;

                    // check if report period reached
                    if (reportPeriodTimeDelta > REPORT_INT) {
                        // bytes*8000/nanoseconds gives Mbit/s; for example, 125_000_000 bytes over
                        // 1_000_000_000 ns gives 1000. The check only runs when a datagram
                        // arrives, so periods stretch when traffic pauses.
                        callback.reportBitRate(packet.getSocketAddress().toString(), "UDP UP ", reportPeriodBytes*8000./reportPeriodTimeDelta);
                        // reset
                        reportPeriodBytes = 0;
                        reportPeriodDatagrams = 0;
                        reportPeriodDelay = 0;
                        reportPeriodStartTs = System.nanoTime();
                    }
                }

            }
        } catch (IOException e) {
            System.err.println("Could not read UDP datagram.");
        } finally {
            // The handler closes the socket it was given, so callers cannot reuse it after run
            // returns.
            datagramSocket.close();

            // finisher
            System.out.println("UDP measurement stopped."
                    +"\n Measurement time: "+((System.nanoTime()-startTime)/1e9)
                    +"\n Received MiB: "+(totalBytes/(1024.*1024)));
        }
    }

    /**
     * Sends datagramSize-byte datagrams with a fresh header each time. Sending is paced to
     * targetBytesPerSec in 50 ms check periods, and the sent rate is reported about once per
     * second.
     */
    private void startDownlinkMeasurement() {
        Random rnd =new Random();
        long startTime = System.nanoTime();
        long totalBytes =0;
        try {
            long reportPeriodBytes = 0;

            long checkPeriodBytes = 0;
            long reportPeriodTimeDelta = 0;
            long reportPeriodStartTs = startTime;
            long checkPeriodStartTs = startTime;

            int sequenceNo =0;

            byte[] datagramBuffer = new byte[datagramSize];
            // The random filler is drawn once, and only the first 12 bytes change per datagram.
            // datagramSize must be at least 12 for the header copy to fit.
            rnd.nextBytes(datagramBuffer);
            ByteBuffer bb = ByteBuffer.allocate(3*Integer.BYTES);

            // Each pass numbers its datagram starting at 1. When incrementing past
            // Integer.MAX_VALUE turns the value negative, it restarts at 0, so sent sequence
            // numbers are never negative.
            while (!stopped) {

                //memcopy seq no
                sequenceNo = (++sequenceNo<0)?0:sequenceNo;
                bb.rewind();
                bb.putInt(sequenceNo);
                bb.putLong(System.currentTimeMillis());
                bb.rewind();

                // Copies the 12 header bytes over the front of the reused buffer.
                for (int i = 0; i < bb.capacity(); i++) datagramBuffer[i] = bb.get();

                DatagramPacket datagramSent = new DatagramPacket(datagramBuffer, datagramBuffer.length, srcIp, port);


                datagramSocket.send(datagramSent);

                totalBytes += datagramSent.getLength();
                reportPeriodBytes += datagramSent.getLength();
                checkPeriodBytes += datagramSent.getLength();

                // max rate reached, wait out the rest of the check period
                if (checkPeriodBytes >= targetBytesPerCheckPeriod) {
                    // Sleeps until 50 ms after the check period began. If sending already took
                    // longer, the argument is zero or negative and parkNanos returns at once. With
                    // a zero target, as from rate 0, every datagram triggers this wait, so one
                    // datagram goes out per 50 ms.
                    LockSupport.parkNanos(checkPeriodStartTs + REPORT_INT/20 - System.nanoTime());
                    checkPeriodBytes = 0;
                    checkPeriodStartTs = System.nanoTime();
                }

                reportPeriodTimeDelta = System.nanoTime() - reportPeriodStartTs;

                // check if report period reached
                if (reportPeriodTimeDelta > REPORT_INT) {
                    // Uses the same bytes*8000/nanoseconds Mbit/s conversion as UP, labelled with
                    // the destination address.
                    callback.reportBitRate(datagramSent.getSocketAddress().toString(), "UDP DOWN ", reportPeriodBytes*8000./reportPeriodTimeDelta);

                    // reset
                    reportPeriodBytes = 0;
                    reportPeriodStartTs = System.nanoTime();
                }

            }
        } catch (SocketException e) {
            // socket closed, measurement ends
        } catch (IOException e) {
            // send failed, measurement ends
        } finally {
            // As in UP, the given socket is closed here however the loop ends.
            datagramSocket.close();

            // finisher
            System.out.println("UDP measurement stopped."
                    +"\n Measurement time: "+((System.nanoTime()-startTime)/1e9)
                    +"\n Sent MiB: "+(totalBytes/(1024.*1024)));
        }
    }

    /**
     * Answers each probe of at least 12 bytes with a 20-byte acknowledgement sent from a separate
     * socket to srcIp and port. The mean one-way delay is reported about once per second.
     */
    private void startDelayMeasurement() {

        long startTime = System.nanoTime();
        // Probes longer than 32 bytes are truncated by receive, and only their first 12 bytes are
        // read.
        byte[] datagramBuffer = new byte[32];
        DatagramSocket dgSock = null;

        try {
            // Bound to an ephemeral local port, so acknowledgements leave from a different port
            // than the one probes arrive on.
            dgSock = new DatagramSocket(); // ack socket


            // report intervall
            long reportPeriodStartTs = startTime;
            long reportPeriodTimeDelta = 0;

            //delay metrics
            long reportPeriodDatagrams = 0;
            double reportPeriodDelay = 0;



            while (!stopped) {
                DatagramPacket packet = new DatagramPacket(datagramBuffer, datagramBuffer.length);

                datagramSocket.receive(packet);


                // nanoTime is a local monotonic clock, used only for the values echoed back.
                // currentTimeMillis is the one compared with the sender's wall-clock timestamp.
                long receiveTs = System.nanoTime();
                long receiveMs = System.currentTimeMillis();

                byte[] data = packet.getData();
                long senderTs = 0L;
                int sequenceNo = 0;
                BitSet rcvdPacketsSet = new BitSet(100_000);
                long maxSeqNo = 0;
                long minSeqNo = Long.MAX_VALUE;

                if (packet.getLength() >= 3 * Integer.BYTES) {

                    //todo rework buffers
                    ByteBuffer bb = ByteBuffer.allocate(5 * Integer.BYTES);
                    // The buffer holds 20 bytes. Only 12 are filled from the probe here, and all
                    // 20 are rewritten for the acknowledgement.
                    bb.put(data, 0, 3 * Integer.BYTES);
                    bb.rewind();
                    sequenceNo = bb.getInt();
                    senderTs = bb.getLong();
                    System.out.println("\tRcvd Delay Probe #" + sequenceNo + "\tsent: " + senderTs + "\trcvd: " + receiveTs + " \tdelay: " + (receiveMs - senderTs));

                    // send ack
                    bb.rewind();
                    // The acknowledgement holds the sequence number, then nanoTime at receipt,
                    // then nanoTime just before sending. Their difference is this node's
                    // processing time and does not depend on clock sync.
                    bb.putInt(sequenceNo);
                    bb.putLong(receiveTs);
                    bb.putLong(System.nanoTime());
                    bb.rewind();

                    byte[] ackArr = new byte[bb.remaining()];

                    for (int i = 0; i < ackArr.length; i++) {
                        ackArr[i] = bb.get();
                    }

                    DatagramPacket ackDgPacket = new DatagramPacket(ackArr, ackArr.length, srcIp, port);
                    System.out.println("sent ack with " + ackDgPacket.getLength() + " bytes to " + ackDgPacket.getAddress());
                    // The acknowledgement is sent before the delay bookkeeping, so that work falls
                    // outside the two echoed timestamps.
                    dgSock.send(ackDgPacket);


                    if (sequenceNo > maxSeqNo) maxSeqNo = sequenceNo;
                    if (sequenceNo < minSeqNo) minSeqNo = sequenceNo;
                    if (sequenceNo >= 0) rcvdPacketsSet.set(sequenceNo);

                    // todo synchronise clocks for correct delay calculation
                    double delayMs = receiveMs - senderTs;

                    if (delayMs < 0 || delayMs > 5000) {
                        System.err.println("Nodes are not synced, delay metric will be incorrect!");
                    }

                    totalDelayMsgs++;
                    reportPeriodDelay += delayMs;

                    reportPeriodDatagrams++;

                    // The report divides by reportPeriodDatagrams, which is at least 1 here
                    // because it was just incremented. For probes of 10, 12 and 14 ms the reported
                    // mean is 12.
                    reportPeriodTimeDelta = System.nanoTime() - reportPeriodStartTs;

                    // check if report period reached
                    if (reportPeriodTimeDelta > REPORT_INT) {
                        //report delay
                        callback.reportDelay(packet.getSocketAddress().toString(), reportPeriodDelay / reportPeriodDatagrams);
                        // reset
                        reportPeriodDatagrams = 0;
                        reportPeriodDelay = 0;
                        reportPeriodStartTs = System.nanoTime();
                    }
                }


            }
        } catch (IOException e) {
            System.err.println("Could not read UDP datagram.");
        } finally {
            // Closes both the given socket and, if it was created, the acknowledgement socket.
            datagramSocket.close();
            if (dgSock != null) dgSock.close();

            // finisher
            System.out.println("UDP measurement stopped."
                    +"\n Measurement time: "+((System.nanoTime()-startTime)/1e9)
                    +"\n Received delay msgs: "+ totalDelayMsgs);
        }

    }
}
