package com.melnovo.standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Melnovo VCI adapter and the vehicle behind it (a device; NOT the real
 * adapter). A small TCP server on 127.0.0.1 that answers the engine stand-in's frames
 * (stubs/native/com.melnovo.smandroid.c describes them) from a vehicle data file
 * (stubs/data/melnovo-vehicle.txt). The engine finds it through the system property
 * melnovo.vci.address ("127.0.0.1:port").
 *
 * <p>Run alone: {@code java -cp target/test-classes com.melnovo.standin.MelnovoVciStandIn
 * [dataFile] [port]} (defaults stubs/data/melnovo-vehicle.txt and 35000).
 */
public final class MelnovoVciStandIn implements Closeable {

    public static final String DEFAULT_DATA = "stubs/data/melnovo-vehicle.txt";

    private final ServerSocket server;
    private String serial = "";
    private String firmware = "";
    private final Map<Integer, List<String>> dtcs = new LinkedHashMap<>();
    private final Map<String, String> values = new LinkedHashMap<>();

    private MelnovoVciStandIn(File data, int port) throws IOException {
        load(data);
        server = new ServerSocket(port, 4, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::acceptLoop, "melnovo-vci-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    /** Starts the adapter on 127.0.0.1; port 0 picks a free port. */
    public static MelnovoVciStandIn start(File data, int port) throws IOException {
        return new MelnovoVciStandIn(data, port);
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The value for the property melnovo.vci.address. */
    public String address() {
        return "127.0.0.1:" + port();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        File data = new File(args.length > 0 ? args[0] : DEFAULT_DATA);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 35000;
        MelnovoVciStandIn adapter = start(data, port);
        System.out.println("Melnovo VCI stand-in listening on " + adapter.address());
        Thread.currentThread().join();
    }

    private void load(File data) throws IOException {
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(new FileInputStream(data), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\\|");
                if (f[0].equals("serial") && f.length > 1) serial = f[1];
                else if (f[0].equals("firmware") && f.length > 1) firmware = f[1];
                else if (f[0].equals("dtc") && f.length > 3) {
                    dtcs.computeIfAbsent(Integer.parseInt(f[1]), k -> new ArrayList<>()).add(f[2] + "," + f[3]);
                } else if (f[0].equals("value") && f.length > 3) {
                    values.put(f[1] + "|" + f[2], f[3]);
                }
            }
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread worker = new Thread(() -> serve(client), "melnovo-vci-stand-in-client");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] header = new byte[4];
            while (true) {
                in.readFully(header);
                int command = header[0] & 0xff;
                int length = (header[1] & 0xff) | ((header[2] & 0xff) << 8);
                byte[] payload = new byte[length];
                in.readFully(payload);
                byte[] reply = (header[3] & 0xff) == checksum(command, length)
                        ? answer(command, payload) : status(0x12, "");
                out.write(frame(command, reply));
                out.flush();
            }
        } catch (IOException endOfLink) {
            // The engine closed the link.
        }
    }

    private synchronized byte[] answer(int command, byte[] payload) {
        int ecu = payload.length > 0 ? payload[0] & 0xff : -1;
        switch (command) {
            case 0x01:
                return status(0, serial + "|" + firmware);
            case 0x21: {
                List<String> codes = dtcs.get(ecu);
                return codes == null ? status(0x31, "") : status(0, String.join(";", codes));
            }
            case 0x22: {
                String key = new String(payload, 1, Math.max(0, payload.length - 1), StandardCharsets.UTF_8);
                String value = values.get(ecu + "|" + key);
                return value == null ? status(0x31, "") : status(0, value);
            }
            case 0x23:
                if (!dtcs.containsKey(ecu)) return status(0x31, "");
                dtcs.get(ecu).clear();
                return status(0, "");
            default:
                return status(0x11, "");
        }
    }

    private static byte[] status(int status, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(status);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
        return out.toByteArray();
    }

    private static byte[] frame(int command, byte[] payload) {
        byte[] frame = new byte[payload.length + 4];
        frame[0] = (byte) command;
        frame[1] = (byte) payload.length;
        frame[2] = (byte) (payload.length >>> 8);
        frame[3] = (byte) checksum(command, payload.length);
        System.arraycopy(payload, 0, frame, 4, payload.length);
        return frame;
    }

    private static int checksum(int command, int length) {
        return (command + 0x55 + ((length >>> 8) & 0xff) + (length & 0xff)) & 0xff;
    }
}
