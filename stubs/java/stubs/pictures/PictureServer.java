/*
 * Stand-in for the profile-picture server, not part of the app. It speaks the HTTP protocol of the app's
 * ims.ProfilePicManager: every request is a multipart/form-data POST with a "requesttype" part, answered with a
 * "status=<code>,nonce=<nonce>" text or, for a download, the raw picture bytes.
 *   getNonce      username [hash]                     -> 110 new nonce; with a hash: 111 a stored picture has
 *                                                        that hash, 112 none has
 *   uploadImage   username password nonce hash [imageFile]
 *                                                     -> 0 stored, 106 bad nonce, 108 bad password, 109 unknown user,
 *                                                        113 part missing, 114 hash does not match the file (or, with
 *                                                        no file, no stored picture has it), 101 write failed
 *   downloadImage username nonce password [targetUsername]
 *                                                     -> the target's (default: the user's own) picture, or 115 when
 *                                                        it has none
 * password = lowercase hex md5(nonce + username + stored password); a nonce serves one request. The hash is the
 * app's Fletcher-32 over the JPEG, as a decimal string. Accounts, port and picture folder come from a small data
 * file (pictures.txt, which may name the switch stand-in's accounts file); the pictures are kept in the folder it
 * names, with their hash beside them.
 * It listens on 127.0.0.1 only. The app finds it through the operator setting profile_picture_url.
 * Run: java stubs.pictures.PictureServer [data file] [picture folder]
 */
package stubs.pictures;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class PictureServer implements AutoCloseable {

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> nonces = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Path store;
    private final HttpServer server;
    /** Told (username, hash) of each picture stored, as the operator's switch learns it. */
    public volatile java.util.function.BiConsumer<String, String> onStored;
    /** When set, the operator's accounts (e.g. the switch's, with its signups): a username's password, or null. */
    public volatile java.util.function.Function<String, String> accounts;

    public PictureServer(Path dataFile) throws IOException {
        this(dataFile, null);
    }

    /** storeOverride, when not null, replaces the data file's "store" folder (e.g. a temporary folder). */
    public PictureServer(Path dataFile, Path storeOverride) throws IOException {
        int port = 0;
        Path storePath = null;
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.indexOf('=') < 0) {
                continue;
            }
            String key = line.substring(0, line.indexOf('=')).trim();
            String value = line.substring(line.indexOf('=') + 1).trim();
            if (key.equals("port")) {
                port = Integer.parseInt(value);
            } else if (key.equals("store")) {
                storePath = dataFile.toAbsolutePath().getParent().resolve(value);
            } else if (key.equals("accounts")) {
                // The switch stand-in's accounts file: "username password ..." a line.
                Path accounts = dataFile.toAbsolutePath().getParent().resolve(value);
                for (String account : Files.readAllLines(accounts, StandardCharsets.UTF_8)) {
                    String[] fields = account.trim().split("\\s+");
                    if (fields.length >= 2 && !fields[0].startsWith("#")) {
                        passwords.put(fields[0], fields[1]);
                    }
                }
            } else if (key.equals("user") && value.indexOf(':') > 0) {
                passwords.put(value.substring(0, value.indexOf(':')), value.substring(value.indexOf(':') + 1));
            }
        }
        if (storeOverride != null) {
            storePath = storeOverride;
        }
        if (storePath == null) {
            throw new IOException("no store folder in " + dataFile);
        }
        store = storePath;
        Files.createDirectories(store);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        String type = "text/plain";
        try {
            Map<String, byte[]> parts = readParts(exchange);
            String requestType = text(parts, "requesttype");
            if ("getNonce".equals(requestType)) {
                reply = status(getNonce(text(parts, "username"), text(parts, "hash")));
            } else if ("uploadImage".equals(requestType)) {
                reply = status(upload(parts));
            } else if ("downloadImage".equals(requestType)) {
                Object result = download(parts);
                if (result instanceof byte[]) {
                    reply = (byte[]) result;
                    type = "image/jpeg";
                } else {
                    reply = status((Integer) result);
                }
            } else {
                reply = status(113);
            }
        } catch (RuntimeException e) {
            reply = status(101);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private byte[] status(int code) {
        return status(code, "-");
    }

    private byte[] status(Object[] codeAndNonce) {
        return status((Integer) codeAndNonce[0], (String) codeAndNonce[1]);
    }

    private static byte[] status(int code, String nonce) {
        return ("status=" + code + ",nonce=" + nonce).getBytes(StandardCharsets.UTF_8);
    }

    private synchronized Object[] getNonce(String username, String hash) throws IOException {
        if (username == null) {
            return new Object[]{113, "-"};
        }
        if (password(username) == null) {
            return new Object[]{109, "-"};
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String nonce = hex(bytes);
        nonces.put(username, nonce);
        if (hash == null) {
            return new Object[]{110, nonce};
        }
        return new Object[]{findByHash(hash) != null ? 111 : 112, nonce};
    }

    /** 0 when the user, the nonce (used up here) and the password check out, else the failure code. */
    private synchronized int authenticate(String username, String nonce, String password) {
        if (username == null || nonce == null || password == null) {
            return 113;
        }
        String stored = password(username);
        if (stored == null) {
            return 109;
        }
        if (!nonce.equals(nonces.get(username))) {
            return 106;
        }
        nonces.remove(username);
        if (!md5Hex(nonce + username + stored).equals(password)) {
            return 108;
        }
        return 0;
    }

    private int upload(Map<String, byte[]> parts) throws IOException {
        String username = text(parts, "username");
        String hash = text(parts, "hash");
        int auth = authenticate(username, text(parts, "nonce"), text(parts, "password"));
        if (auth != 0) {
            return auth;
        }
        if (hash == null) {
            return 113;
        }
        byte[] image = parts.get("imageFile");
        if (image == null) {
            Path existing = findByHash(hash);
            if (existing == null) {
                return 114;
            }
            image = Files.readAllBytes(existing);
        } else if (!String.valueOf(fletcher32(image)).equals(hash)) {
            return 114;
        }
        try {
            Files.write(store.resolve(username + ".jpg"), image);
            Files.write(store.resolve(username + ".hash"), hash.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return 101;
        }
        if (onStored != null) {
            onStored.accept(username, hash);
        }
        return 0;
    }

    private String password(String username) {
        String stored = accounts == null ? null : accounts.apply(username);
        return stored != null ? stored : passwords.get(username);
    }

    private Object download(Map<String, byte[]> parts) throws IOException {
        String username = text(parts, "username");
        int auth = authenticate(username, text(parts, "nonce"), text(parts, "password"));
        if (auth != 0) {
            return auth;
        }
        String target = text(parts, "targetUsername");
        if (target == null) {
            target = username;
        }
        if (target.contains("/") || target.contains("\\") || target.contains("..")) {
            return 114;
        }
        Path picture = store.resolve(target + ".jpg");
        if (!Files.isRegularFile(picture)) {
            return 115;
        }
        return Files.readAllBytes(picture);
    }

    /** The stored hash of a user's picture, or null; a switch may announce it to the user's contacts. */
    public String getPictureHash(String username) throws IOException {
        Path hash = store.resolve(username + ".hash");
        return Files.isRegularFile(hash) ? new String(Files.readAllBytes(hash), StandardCharsets.UTF_8).trim() : null;
    }

    private Path findByHash(String hash) throws IOException {
        try (java.util.stream.Stream<Path> files = Files.list(store)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = file.getFileName().toString();
                if (name.endsWith(".hash") && new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim().equals(hash)) {
                    Path picture = store.resolve(name.substring(0, name.length() - 5) + ".jpg");
                    if (Files.isRegularFile(picture)) {
                        return picture;
                    }
                }
            }
        }
        return null;
    }

    /** Same checksum as the app's upload: padded to even length, big-endian words, blocks of 359. */
    public static long fletcher32(byte[] data) {
        if (data.length % 2 == 1) {
            data = java.util.Arrays.copyOf(data, data.length + 1);
        }
        int index = 0;
        int remaining = data.length / 2;
        long sum1 = 0xffffL;
        long sum2 = 0xffffL;
        while (remaining > 0) {
            int block = Math.min(359, remaining);
            remaining -= block;
            do {
                sum1 += (long) ((data[index] & 0xff) << 8 | data[index + 1] & 0xff);
                sum2 += sum1;
                index += 2;
            } while (--block > 0);
            sum1 = (sum1 >> 16) + (sum1 & 0xffffL);
            sum2 = (sum2 >> 16) + (sum2 & 0xffffL);
        }
        return ((sum1 & 0xffffL) + (sum1 >> 16)) | (((sum2 & 0xffffL) + (sum2 >> 16)) << 16);
    }

    public static String md5Hex(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String text(Map<String, byte[]> parts, String name) {
        byte[] value = parts.get(name);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    /** Splits a multipart/form-data body into its parts, by the name in each Content-Disposition. */
    static Map<String, byte[]> readParts(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = new HashMap<>();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null || contentType.indexOf("boundary=") < 0) {
            return parts;
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).trim();
        if (boundary.indexOf(';') >= 0) {
            boundary = boundary.substring(0, boundary.indexOf(';'));
        }
        boundary = boundary.replace("\"", "");
        byte[] body = readAll(exchange.getRequestBody());
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd > 0 && headerEnd < next) {
                String headers = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1);
                String name = null;
                for (String header : headers.split("\r\n")) {
                    int at = header.indexOf("name=\"");
                    if (header.toLowerCase().startsWith("content-disposition") && at >= 0) {
                        name = header.substring(at + 6, header.indexOf('"', at + 6));
                    }
                }
                int dataStart = headerEnd + 4;
                int dataEnd = next - 2; // CRLF before the next delimiter
                if (name != null && dataEnd >= dataStart) {
                    byte[] value = new byte[dataEnd - dataStart];
                    System.arraycopy(body, dataStart, value, 0, value.length);
                    parts.put(name, value);
                }
            }
            pos = next;
        }
        return parts;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args.length > 0 ? args[0] : "stubs/java/stubs/pictures/pictures.txt");
        PictureServer server = new PictureServer(data, args.length > 1 ? Paths.get(args[1]) : null);
        server.start();
        System.out.println("Picture stand-in on 127.0.0.1:" + server.getPort());
    }
}
