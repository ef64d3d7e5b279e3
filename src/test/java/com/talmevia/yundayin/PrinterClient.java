/*
 * A daemon thread appends each received chunk as hex to a shared buffer and wakes any waiter.
 * expect and expectClosed wait on the same monitor with a ten-second deadline. A consumed offset
 * makes successive expect calls match in the order the server sent, so tests alternate send and
 * expect, then close.
 */
package com.talmevia.yundayin;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * Plays the printer on the server's TCP port: sends hex frames and records, as hex, everything the
 * server sends.
 */
class PrinterClient implements AutoCloseable {
    /**
     * Upper case so that searches match the hex literals the tests write.
     */
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    final String mac;
    private final Socket socket;
    private final StringBuilder received = new StringBuilder();
    /**
     * Offset into received, counted in hex characters, up to which earlier expect calls have
     * matched.
     */
    private int consumed;
    private boolean closed;

    PrinterClient(int port, String mac) {
        this.mac = mac;
        try {
            socket = new Socket("localhost", port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Daemon, so a reader blocked on the socket never keeps the JVM running.
        Thread reader = new Thread(this::read);
        reader.setDaemon(true);
        reader.start();
    }

    static String ascii(String text) {
        // For example "AB" becomes "4142".
        return HEX.formatHex(text.getBytes(StandardCharsets.US_ASCII));
    }

    private void read() {
        byte[] buf = new byte[8192];
        try {
            // read returns -1 at end of stream, which ends the loop; with a non-empty buffer it
            // never returns 0.
            for (int n; (n = socket.getInputStream().read(buf)) > 0; ) {
                // Appends and notifies under the monitor that expect and expectClosed wait on.
                synchronized (this) {
                    received.append(HEX.formatHex(buf, 0, n));
                    notifyAll();
                }
            }
        } catch (IOException ignored) {
            // closed by the test
        }
        // Reached on end of stream or on error, so a waiting expect fails at once instead of at
        // its deadline.
        synchronized (this) {
            closed = true;
            notifyAll();
        }
    }

    void send(String hex) {
        try {
            socket.getOutputStream().write(HEX.parseHex(hex));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Waits until the server sends these bytes after what earlier calls consumed, and consumes them. */
    synchronized void expect(String hex) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            int at = received.indexOf(hex, consumed);
            // A match must start at an even offset to line up with byte boundaries. For example,
            // searching "11" in "0111" first hits offset 1, which straddles two bytes, and then
            // offset 2. A miss gives -1, and -1 % 2 is -1, so a miss leaves the loop.
            while (at % 2 == 1) {
                at = received.indexOf(hex, at + 1);
            }
            if (at >= 0) {
                // Bytes before the match are skipped, and the next expect searches only after it.
                consumed = at + hex.length();
                return;
            }
            long left = deadline - System.currentTimeMillis();
            // A closed socket can bring no more bytes, so the test fails now rather than wait for
            // the deadline.
            if (left <= 0 || closed) {
                fail("server did not send " + hex + ", it sent " + received.substring(consumed));
            }
            waitFor(left);
        }
    }

    /** Waits until the server closes the connection. */
    synchronized void expectClosed() {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!closed && System.currentTimeMillis() < deadline) {
            waitFor(deadline - System.currentTimeMillis());
        }
        if (!closed) {
            fail("server kept the connection open");
        }
    }

    private void waitFor(long millis) {
        try {
            // wait(0) would wait with no limit, so the wait is at least one millisecond; it
            // releases the monitor so the reader thread can append.
            wait(Math.max(1, millis));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
