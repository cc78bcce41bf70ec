/*
 * Stand-in for the operator's top-up server, not part of the app. It speaks the top-up protocol as the app's
 * TopUpEngine speaks it (TCP frames: u16 type | u16 length of the whole frame | fields of u16 id, u16 len, bytes),
 * listens on 127.0.0.1 only and works from a small data file (topup-data.txt): users with password and balance,
 * countries, operators with number prefixes and amount ranges, service types. Login is by nonce and MD5; it
 * refuses a wrong password (514), prices amounts and refuses those outside an operator's range, keeps the
 * requests it accepted (pending, then success after the processing time; failure for a number that is not the
 * operator's) and answers status checks only for request ids it issued to that user.
 * Run: java stubs.topup.TopUpServer [port] [data file]
 */
package stubs.topup;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import stubs.server.StandInServer;

public class TopUpServer extends StandInServer {

    static final class User {
        String name, password;
        BigDecimal balance;
    }

    static final class Country {
        int id;
        String name, currency;
        BigDecimal rate;
    }

    static final class Operator {
        int id, countryId;
        String name;
        List<String> prefixes = new ArrayList<>();
        BigDecimal min, max;
        List<String> amounts = new ArrayList<>();
        List<int[]> services = new ArrayList<>();
        List<String> serviceNames = new ArrayList<>();
    }

    static final class Request {
        int id;
        String user, number, amount, message;
        int status; // 1 success, 0 failure, 2 pending
        long doneAt;
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<Integer, Country> countries = new LinkedHashMap<>();
    final Map<Integer, Operator> operators = new LinkedHashMap<>();
    final Map<Integer, Request> requests = new HashMap<>();
    String systemCurrency = "USD";
    BigDecimal fee = BigDecimal.ZERO;
    long processingMillis = 5000;
    int nextRequestId = 1;

    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9500;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/java/stubs/topup/topup-data.txt");
        TopUpServer server = start(port, data);
        System.out.println("top-up stand-in on 127.0.0.1:" + server.getPort());
    }

    /** Loads the data file and starts listening on 127.0.0.1:port (0 = any free port). */
    public static TopUpServer start(int port, Path dataFile) throws IOException {
        TopUpServer server = new TopUpServer(port);
        server.serve(dataFile, "topup");
        return server;
    }

    TopUpServer(int port) throws IOException {
        super(port);
    }

    @Override
    protected void load(String[] f, String line) {
        switch (f[0]) {
        case "setting":
            if (f[1].equals("system_currency")) systemCurrency = f[2];
            else if (f[1].equals("fee")) fee = new BigDecimal(f[2]);
            else if (f[1].equals("processing_seconds")) processingMillis = Long.parseLong(f[2]) * 1000;
            else if (f[1].equals("first_request_id")) nextRequestId = Integer.parseInt(f[2]);
            break;
        case "user": {
            User u = new User();
            u.name = f[1];
            u.password = f[2];
            u.balance = new BigDecimal(f[3]);
            users.put(u.name, u);
            break;
        }
        case "country": {
            Country c = new Country();
            c.id = Integer.parseInt(f[1]);
            c.name = f[2];
            c.currency = f[3];
            c.rate = new BigDecimal(f[4]);
            countries.put(c.id, c);
            break;
        }
        case "operator": {
            Operator o = new Operator();
            o.id = Integer.parseInt(f[1]);
            o.countryId = Integer.parseInt(f[2]);
            o.name = f[3];
            o.prefixes = split(f[4]);
            o.min = new BigDecimal(f[5]);
            o.max = new BigDecimal(f[6]);
            o.amounts = split(f[7]);
            operators.put(o.id, o);
            break;
        }
        case "service": {
            Operator o = operators.get(Integer.parseInt(f[2]));
            o.services.add(new int[] { Integer.parseInt(f[1]) });
            o.serviceNames.add(f[3]);
            break;
        }
        default:
            throw new IllegalArgumentException("bad data line: " + line);
        }
    }

    private static List<String> split(String s) {
        List<String> list = new ArrayList<>();
        for (String p : s.split(",")) {
            if (!p.trim().isEmpty()) list.add(p.trim());
        }
        return list;
    }

    @Override
    protected void talk(Socket socket) throws IOException {
        new Connection(socket).run();
    }

    // ---- frames ----

    static final class Frame {
        final int type;
        final List<Object[]> fields = new ArrayList<>(); // {Integer id, byte[] value}

        Frame(int type) {
            this.type = type;
        }

        Frame add(int id, String value) {
            fields.add(new Object[] { id, value.getBytes(StandardCharsets.ISO_8859_1) });
            return this;
        }

        Frame add(int id, int shortValue, String name) {
            byte[] n = name.getBytes(StandardCharsets.ISO_8859_1);
            byte[] v = new byte[2 + n.length];
            v[0] = (byte) (shortValue >> 8);
            v[1] = (byte) shortValue;
            System.arraycopy(n, 0, v, 2, n.length);
            fields.add(new Object[] { id, v });
            return this;
        }

        String get(int id) {
            for (Object[] f : fields) {
                if ((Integer) f[0] == id) return new String((byte[]) f[1], StandardCharsets.ISO_8859_1);
            }
            return null;
        }

        List<String> getAll(int id) {
            List<String> list = new ArrayList<>();
            for (Object[] f : fields) {
                if ((Integer) f[0] == id) list.add(new String((byte[]) f[1], StandardCharsets.ISO_8859_1));
            }
            return list;
        }

        int getShort(int id) {
            for (Object[] f : fields) {
                if ((Integer) f[0] == id) {
                    byte[] v = (byte[]) f[1];
                    return v.length >= 2 ? ((v[0] & 0xFF) << 8) | (v[1] & 0xFF) : -1;
                }
            }
            return -1;
        }

        /** Encodes with the length of the whole frame, header included. */
        byte[] encode() {
            return encodeFrame(type, fields, v -> (byte[]) v);
        }

        static Frame decode(byte[] b) {
            Frame frame = new Frame(u16(b, 0));
            frame.fields.addAll(decodeFields(b, v -> v));
            return frame;
        }

        static Frame read(DataInputStream in) throws IOException {
            byte[] head = new byte[4];
            in.readFully(head);
            return decode(readRest(in, head));
        }
    }

    /** Leading zeros of the hex digest are not compared, so a digest without them is accepted too. */
    public static boolean hashMatches(String received, String input) {
        if (received == null) return false;
        return stripZeros(received.toLowerCase()).equals(stripZeros(md5Hex(input)));
    }

    private static String stripZeros(String s) {
        int i = 0;
        while (i < s.length() - 1 && s.charAt(i) == '0') i++;
        return s.substring(i);
    }

    // ---- one client ----

    final class Connection {
        private final Socket socket;
        private OutputStream out;
        private String challenge;
        private String nonce;
        private User user;
        private final List<Frame> waiting = new ArrayList<>();
        private int quotedOperator = -1;
        private String quotedAmount;
        private BigDecimal quotedCost;

        Connection(Socket socket) {
            this.socket = socket;
        }

        void run() throws IOException {
            out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            challenge = Long.toHexString(random.nextLong());
            nonce = challenge;
            send(new Frame(271).add(770, challenge));
            while (!socket.isClosed()) {
                Frame frame = Frame.read(in);
                if (user == null && frame.type != 527) {
                    // requests that come before the challenge is answered wait for it
                    waiting.add(frame);
                    continue;
                }
                handle(frame);
                if (user != null && !waiting.isEmpty()) {
                    List<Frame> pending = new ArrayList<>(waiting);
                    waiting.clear();
                    for (Frame f : pending) handle(f);
                }
            }
        }

        private void send(Frame frame) throws IOException {
            synchronized (this) {
                out.write(frame.encode());
                out.flush();
            }
        }

        private void refuseLogin() throws IOException {
            send(new Frame(514));
            socket.close();
        }

        private boolean signed(Frame f) {
            String u = f.get(769);
            return user != null && user.name.equals(u) && hashMatches(f.get(770), nonce + user.name + user.password);
        }

        void handle(Frame f) throws IOException {
            switch (f.type) {
            case 527: { // challenge response: H(challenge + user + password), bound to this connection
                User found = null;
                for (User u : users.values()) {
                    if (hashMatches(f.get(770), challenge + u.name + u.password)) found = u;
                }
                if (found == null) {
                    refuseLogin();
                } else {
                    user = found;
                }
                break;
            }
            case 266: { // country list
                if (!user.name.equals(f.get(769))) {
                    refuseLogin();
                    break;
                }
                nonce = Long.toHexString(random.nextLong());
                Frame reply = new Frame(522).add(770, nonce);
                for (Country c : countries.values()) reply.add(775, c.id, c.name);
                send(reply);
                break;
            }
            case 267: { // operators, with their service types, of a country
                if (!signed(f)) {
                    refuseLogin();
                    break;
                }
                Country c = countries.get(f.getShort(799));
                Frame reply = new Frame(523).add(776, c == null ? "" : c.currency);
                for (Operator o : operators.values()) {
                    if (c == null || o.countryId != c.id) continue;
                    reply.add(772, o.id, o.name);
                    for (int i = 0; i < o.services.size(); i++) {
                        reply.add(787, o.services.get(i)[0], o.serviceNames.get(i));
                    }
                }
                send(reply);
                break;
            }
            case 529: { // fixed amounts of an operator
                if (!signed(f)) {
                    refuseLogin();
                    break;
                }
                Operator o = operators.get(f.getShort(802));
                Frame reply = new Frame(530);
                if (o != null) {
                    for (String a : o.amounts) reply.add(768, a);
                }
                send(reply);
                break;
            }
            case 268: { // amount check and price
                if (!signed(f)) {
                    refuseLogin();
                    break;
                }
                String amount = f.get(774) == null ? "" : f.get(774).trim();
                Operator o = operators.get(f.getShort(802));
                int serviceId = f.getShort(803);
                String[] result = check(o, serviceId, amount);
                if (result[0].equals("0") && cost(o, amount).compareTo(user.balance) > 0) {
                    result = new String[] { "1", "Insufficient balance: the top-up costs " + cost(o, amount).toPlainString()
                            + " " + systemCurrency + ", your balance is " + user.balance.toPlainString() + " " + systemCurrency };
                }
                Frame reply = new Frame(524).add(800, result[0]).add(774, amount);
                if (result[0].equals("0")) {
                    BigDecimal cost = cost(o, amount);
                    quotedOperator = o.id;
                    quotedAmount = amount;
                    quotedCost = cost;
                    reply.add(778, cost.toPlainString()).add(804, systemCurrency);
                }
                reply.add(795, result[1]);
                send(reply);
                break;
            }
            case 269: { // the top-up
                if (!signed(f)) {
                    refuseLogin();
                    break;
                }
                Request r = new Request();
                synchronized (TopUpServer.this) {
                    r.id = nextRequestId++;
                    requests.put(r.id, r);
                }
                r.user = user.name;
                r.number = f.get(773) == null ? "" : f.get(773).replaceAll("[^0-9]", "");
                r.amount = f.get(774) == null ? "" : f.get(774);
                Operator o = operators.get(f.getShort(802));
                if (o == null || o.id != quotedOperator || !r.amount.equals(quotedAmount)) {
                    r.status = 0;
                    r.message = "Top-up refused: the amount was not priced for this operator";
                } else if (quotedCost.compareTo(user.balance) > 0) {
                    r.status = 0;
                    r.message = "Top-up refused: insufficient balance";
                } else if (!matchesPrefix(o, r.number)) {
                    r.status = 0;
                    r.message = "Top-up failed: " + r.number + " is not a " + o.name + " number";
                } else {
                    user.balance = user.balance.subtract(quotedCost);
                    r.status = 2;
                    r.doneAt = System.currentTimeMillis() + processingMillis;
                    r.message = "Top-up of " + r.amount + " " + countries.get(o.countryId).currency + " to "
                            + r.number + " accepted (request " + r.id + ")";
                }
                quotedOperator = -1;
                send(statusRecord(new Frame(525), r));
                break;
            }
            case 270: { // status of earlier requests; unknown ids are refused (left out)
                if (!user.name.equals(f.get(769))) {
                    refuseLogin();
                    break;
                }
                Frame reply = new Frame(526);
                for (String id : f.getAll(784)) {
                    Request r;
                    try {
                        r = requests.get(Integer.parseInt(id.trim()));
                    } catch (NumberFormatException e) {
                        r = null;
                    }
                    if (r == null || !r.user.equals(user.name)) continue;
                    statusRecord(reply, r);
                }
                send(reply);
                break;
            }
            case 258: // logout
                socket.close();
                break;
            default:
                send(new Frame(0x02FF).add(795, "Unknown request"));
            }
        }

        private Frame statusRecord(Frame reply, Request r) {
            if (r.status == 2 && System.currentTimeMillis() >= r.doneAt) {
                r.status = 1;
                r.message = "Top-up of " + r.amount + " to " + r.number + " completed (request " + r.id + ")";
            }
            String type = r.status == 1 ? "SUCCESS" : r.status == 0 ? "FAILED" : "PENDING";
            return reply.add(784, String.valueOf(r.id)).add(791, String.valueOf(r.status)).add(798, type)
                    .add(795, r.message);
        }
    }

    /** {result, message}: "0" accepted; "1" balance; "2" range; "3" invalid amount; "4" unknown operator/service. */
    String[] check(Operator o, int serviceId, String amount) {
        if (o == null) return new String[] { "4", "Unknown operator" };
        boolean serviceKnown = false;
        for (int[] s : o.services) serviceKnown |= s[0] == serviceId;
        if (!serviceKnown) return new String[] { "4", "Unknown service type for " + o.name };
        BigDecimal value;
        try {
            value = new BigDecimal(amount);
        } catch (NumberFormatException e) {
            return new String[] { "3", "Invalid amount: " + amount };
        }
        String currency = countries.get(o.countryId).currency;
        if (value.signum() <= 0) return new String[] { "3", "Invalid amount: " + amount };
        if (!o.amounts.isEmpty()) {
            boolean listed = false;
            for (String a : o.amounts) listed |= new BigDecimal(a).compareTo(value) == 0;
            if (!listed) return new String[] { "2", "The amount must be one of " + String.join(", ", o.amounts) + " " + currency };
        }
        if (value.compareTo(o.min) < 0 || value.compareTo(o.max) > 0) {
            return new String[] { "2", "The amount must be between " + o.min.toPlainString() + " and "
                    + o.max.toPlainString() + " " + currency };
        }
        return new String[] { "0", "Amount accepted" };
    }

    BigDecimal cost(Operator o, String amount) {
        Country c = countries.get(o.countryId);
        return new BigDecimal(amount).divide(c.rate, 2, RoundingMode.HALF_UP).add(fee).setScale(2, RoundingMode.HALF_UP);
    }

    static boolean matchesPrefix(Operator o, String number) {
        for (String p : o.prefixes) {
            if (number.startsWith(p)) return true;
        }
        return o.prefixes.isEmpty();
    }
}
