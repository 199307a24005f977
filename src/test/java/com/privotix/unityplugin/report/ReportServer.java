package com.privotix.unityplugin.report;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A report server on this machine: takes each report's connection and parses the frame it carries
 * (0x02, the data's byte length and ",", the data, 10 zero bytes) back into the data.
 */
public class ReportServer implements Closeable {
    /**
     * The socket is created unbound so that address reuse can be set before bind; reuse lets a new
     * server take the port again soon after an earlier one closed.
     */
    private final ServerSocket server = new ServerSocket();
    /**
     * Filled by the accept thread and drained by next on the test thread; the blocking queue is
     * the only state the two share.
     */
    private final BlockingQueue<String> records = new LinkedBlockingQueue<>();

    public ReportServer(int port) throws IOException {
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        Thread thread = new Thread(this::serve);
        // As a daemon, a thread still blocked in accept does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void serve() {
        try {
            while (true) {
                try (Socket socket = server.accept()) {
                    // readAllBytes returns only when the client closes. The 3 s timeout turns a
                    // silent client into an IOException, which is skipped while the server is
                    // open.
                    socket.setSoTimeout(3000);
                    byte[] frame = socket.getInputStream().readAllBytes();
                    if (frame.length > 0) {
                        // An empty connection adds no record.
                        records.add(parse(frame));
                    }
                } catch (IOException e) {
                    // An IOException after close ends the loop; while the server is open, the
                    // connection is dropped and accepting goes on.
                    if (server.isClosed()) {
                        return;
                    }
                }
            }
        } catch (RuntimeException e) {
            // A frame whose length is not a number throws out of parse and ends the loop. The "bad
            // server" text is queued so that next returns it instead of timing out.
            records.add("bad server: " + e);
        }
    }

    /**
     * Finds the first comma after the lead byte and reads the decimal length between them. The
     * frame is valid only if the lead byte is 0x02 and exactly 10 zero bytes follow the data. For
     * data "ab", the frame is 0x02, '2', ',', 'a', 'b' and 10 zeros: comma is 2, length is 2, and
     * 2 + 1 + 2 + 10 = 15 equals the frame length, so "ab" is returned.
     */
    static String parse(byte[] frame) {
        int comma = 1;
        while (comma < frame.length && frame[comma] != ',') {
            comma++;
        }
        int length = Integer.parseInt(new String(frame, 1, comma - 1, StandardCharsets.US_ASCII));
        // An exact total length rejects both a short tail and extra bytes; the loop that follows
        // only runs while this check holds.
        boolean zeros = frame.length == comma + 1 + length + 10;
        for (int i = comma + 1 + length; zeros && i < frame.length; i++) {
            zeros = frame[i] == 0;
        }
        if (frame[0] != 0x02 || !zeros) {
            return "bad frame: " + new String(frame, StandardCharsets.UTF_8);
        }
        return new String(frame, comma + 1, length, StandardCharsets.UTF_8);
    }

    /** The next record whose prefix (5th field) is the one given, skipping others; null after 5 s. */
    public String next(String prefix) throws InterruptedException {
        // One deadline covers every poll, so records that are skipped do not extend the 5 s wait.
        long end = System.currentTimeMillis() + 5000;
        String record;
        while ((record = records.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            String[] fields = record.split("\\|", 6);
            // Broken frames and server errors are returned whatever the prefix, so a test sees
            // them instead of waiting out the timeout.
            if (record.startsWith("bad ") || (fields.length == 6 && fields[4].equals(prefix))) {
                return record;
            }
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
