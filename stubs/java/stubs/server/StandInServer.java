/*
 * Part of the stand-ins, not part of the app: what the top-up and money stand-ins share. A server that listens on
 * 127.0.0.1 only, loads its data file (one record a line, fields split by '|'; blank lines and # comments skipped),
 * talks with each client on its own thread, and the frame layout both speak (u16 type | u16 length of the whole
 * frame | fields of u16 id, u16 len, bytes).
 */
package stubs.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

public abstract class StandInServer implements AutoCloseable {

    private final ServerSocket serverSocket;
    private volatile boolean open = true;

    protected StandInServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    /** Loads the data file, then accepts clients on threads named name-stand-in and name-connection. */
    protected void serve(Path dataFile, String name) throws IOException {
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            load(line.split("\\|", -1), line);
        }
        Thread t = new Thread(() -> acceptLoop(name), name + "-stand-in");
        t.setDaemon(true);
        t.start();
    }

    /** One record of the data file: its fields and the whole line. */
    protected abstract void load(String[] f, String line);

    /** Talks with one client until it leaves or the connection ends; the socket is closed afterwards. */
    protected abstract void talk(Socket socket) throws IOException;

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        open = false;
        serverSocket.close();
    }

    private void acceptLoop(String name) {
        while (open) {
            try {
                Socket s = serverSocket.accept();
                Thread t = new Thread(() -> {
                    try {
                        talk(s);
                    } catch (IOException e) {
                        // client closed or connection ended
                    } finally {
                        try {
                            s.close();
                        } catch (IOException ignored) {
                        }
                    }
                }, name + "-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (open) e.printStackTrace();
            }
        }
    }

    protected static int u16(byte[] b, int p) {
        return ((b[p] & 0xFF) << 8) | (b[p + 1] & 0xFF);
    }

    private static void put16(byte[] b, int p, int value) {
        b[p] = (byte) (value >> 8);
        b[p + 1] = (byte) value;
    }

    /** A whole frame from its type and fields {Integer id, value}; bytes gives a value's bytes. */
    protected static byte[] encodeFrame(int type, List<Object[]> fields, Function<Object, byte[]> bytes) {
        List<byte[]> values = new ArrayList<>();
        int length = 4;
        for (Object[] f : fields) {
            byte[] v = bytes.apply(f[1]);
            values.add(v);
            length += 4 + v.length;
        }
        byte[] out = new byte[length];
        put16(out, 0, type);
        put16(out, 2, length);
        int p = 4;
        for (int i = 0; i < fields.size(); i++) {
            byte[] v = values.get(i);
            put16(out, p, (Integer) fields.get(i)[0]);
            put16(out, p + 2, v.length);
            System.arraycopy(v, 0, out, p + 4, v.length);
            p += 4 + v.length;
        }
        return out;
    }

    /** The fields {Integer id, value} of a whole frame; value makes a field's value of its bytes. */
    protected static List<Object[]> decodeFields(byte[] b, Function<byte[], Object> value) {
        List<Object[]> fields = new ArrayList<>();
        int p = 4;
        while (p + 4 <= b.length) {
            int id = u16(b, p);
            int len = u16(b, p + 2);
            p += 4;
            if (p + len > b.length) break;
            fields.add(new Object[] { id, value.apply(Arrays.copyOfRange(b, p, p + len)) });
            p += len;
        }
        return fields;
    }

    /** The whole frame whose first four bytes are head: reads the rest of it. */
    protected static byte[] readRest(DataInputStream in, byte[] head) throws IOException {
        int length = u16(head, 2);
        if (length < 4) throw new IOException("bad frame length " + length);
        byte[] frame = new byte[length];
        System.arraycopy(head, 0, frame, 0, 4);
        in.readFully(frame, 4, length - 4);
        return frame;
    }

    /** Lowercase hex MD5 of the string's UTF-8 bytes. */
    public static String md5Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
