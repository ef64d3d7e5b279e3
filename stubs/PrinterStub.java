// Stand-in for the cloud printer device: a plain program, not the printer's firmware, and no part
// of the server's build or tests. It speaks the printer's side of the byte protocol (frames
// starting 1A to the server, 1F11.. commands from it) so the server's printer jobs can be run here.
// Run: java stubs/PrinterStub.java [host] [port] [mac] [output file]
// Each line typed on stdin is hex and is sent as it is (e.g. 1A0599 lid open, 1A0688 paper out).

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.HexFormat;

public class PrinterStub {
    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    /** Quiet time after print data before the job counts as printed. */
    private static final int PRINT_SETTLE_MILLIS = 300;

    private static OutputStream out;
    private static volatile String paper = "1A0689";
    private static volatile String lid = "1A0598";

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "localhost";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        String mac = args.length > 2 ? args[2] : "A1B2C3D4E5F6";
        String file = args.length > 3 ? args[3] : "printed.bin";
        try (Socket socket = new Socket(host, port); OutputStream printed = new FileOutputStream(file, true)) {
            out = socket.getOutputStream();
            log("connected to " + host + ":" + port + " as " + mac + ", printing to " + file);
            String ip = socket.getLocalAddress().getHostAddress();
            startDaemon(() -> {
                while (true) {
                    send("1A1801");
                    Thread.sleep(10_000);
                }
            });
            startDaemon(PrinterStub::readStdin);
            InputStream in = socket.getInputStream();
            byte[] buf = new byte[64 * 1024];
            long printedBytes = 0;
            while (true) {
                int n;
                try {
                    n = in.read(buf);
                } catch (SocketTimeoutException e) {
                    log("printed " + printedBytes + " bytes");
                    send("1A0F0C");
                    printedBytes = 0;
                    socket.setSoTimeout(0);
                    continue;
                }
                if (n < 0) {
                    break;
                }
                String hex = HEX.formatHex(buf, 0, n);
                log("<< " + hex);
                for (int i = 0; i < hex.length(); ) {
                    String rest = hex.substring(i);
                    int length = rest.startsWith("1F1144") ? 8 : rest.startsWith("1F11") || rest.startsWith("1B4E16") ? 6 : 0;
                    if (length == 0 || rest.length() < length) {
                        printed.write(buf, i / 2, n - i / 2);
                        printedBytes += n - i / 2;
                        log("print data: " + (n - i / 2) + " bytes");
                        socket.setSoTimeout(PRINT_SETTLE_MILLIS);
                        break;
                    }
                    String reply = answer(rest.substring(0, length), mac, ip);
                    if (reply != null) {
                        send(reply);
                    }
                    i += length;
                }
            }
        }
        log("connection closed by the server");
        System.exit(0);
    }

    private static String answer(String command, String mac, String ip) {
        switch (command) {
            case "1F1120": return "1A0D" + ascii(mac);
            case "1F113E": return "1A33" + String.format("%02X", ip.length()) + ascii(ip);
            case "1F112E": return "1A1C" + ascii("StubWifi") + "0D";
            case "1F1107": return "1A07010203";
            case "1F1109": return "1A08" + ascii(("SN" + mac + "000000000000000").substring(0, 15));
            case "1F1138": return "1A1703";
            case "1F1111": return paper;
            case "1F1112": return lid;
            case "1F112F": return "1A1D00";
            default: return null;
        }
    }

    private static void readStdin() throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.US_ASCII));
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim().toUpperCase();
            if (line.isEmpty()) {
                continue;
            }
            if (line.equals("1A0688") || line.equals("1A0689")) {
                paper = line;
            } else if (line.equals("1A0599") || line.equals("1A0598")) {
                lid = line;
            }
            send(line);
        }
    }

    private static String ascii(String text) {
        return HEX.formatHex(text.getBytes(StandardCharsets.US_ASCII));
    }

    private static synchronized void send(String hex) {
        try {
            out.write(HEX.parseHex(hex));
            out.flush();
            log(">> " + hex);
        } catch (IOException | IllegalArgumentException e) {
            log("cannot send " + hex + ": " + e.getMessage());
        }
    }

    private static void log(String text) {
        System.out.println(LocalTime.now().withNano(0) + " " + text);
    }

    interface Task {
        void run() throws Exception;
    }

    private static void startDaemon(Task task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (Exception e) {
                log("stopped: " + e.getMessage());
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
