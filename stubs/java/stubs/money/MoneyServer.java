/*
 * Stand-in for the mobile-money server, not part of the app. It speaks the protocol of the app's
 * MoneyRequestFactory and MobileMoneySession (TCP frames: u16 type | u16 length of the whole frame | fields of
 * u16 id, u16 len, bytes; requests may come masked by MoneyRequestFactory.xorWithRandomKey), listens on 127.0.0.1
 * only and works from a small data file (money-data.txt): clients with secret and balance, paying agents with
 * their float, countries with currency, rate, limits and agent. Requests are signed with
 * md5hex(userName + clientId + secret). The amount check answers 0 or one of the codes
 * -10 (not a positive amount), -5 (no rate for the country), -8 (below the country's minimum),
 * -9 (above its maximum), -2 (amount + fee above the client's balance), -4 (payout above the agent's float).
 * A confirmed transfer is stored pending (2) and becomes done (1) after the processing time; the server then
 * sends its status on the connection that made it, and answers status requests for the client's own transfers.
 * Run: java stubs.money.MoneyServer [port] [data file]
 */
package stubs.money;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import stubs.server.StandInServer;

public class MoneyServer extends StandInServer {

    // request types
    static final int LOGIN = 0x0482, COUNTRY_LIST = 0x010A, STATUS = 0x010E, BALANCE = 0x0484, TRANSFER = 0x0486,
            CONFIRM_TRANSFER = 0x0488;
    // reply types
    static final int LOGIN_REPLY = 0x0483, COUNTRY_LIST_REPLY = 0x020A, STATUS_REPLY = 0x020E, BALANCE_REPLY = 0x0485,
            TRANSFER_REPLY = 0x0487, CONFIRM_TRANSFER_REPLY = 0x0489;
    // request fields
    static final int F_CLIENT = 0x0301, F_SIG = 0x0302, F_USER = 0x0481, F_AMOUNT = 0x031F, F_PHONE = 0x044C,
            F_NAME = 0x0263, F_CURRENCY = 0x0305, F_COUNTRY = 0x0306, F_REFERENCE = 0x032A, F_TRANSFER_ID = 0x048D;
    // reply fields
    static final int F_CODE = 0x0490, F_MESSAGE = 0x0491, F_EXTRA = 0x0492, F_COUNTRY_NAME = 0x0307,
            F_TRANSFER_STATUS = 0x048E;

    static final class Client {
        String id, secret, currency;
        BigDecimal balance;
    }

    static final class Country {
        String code, name, currency, agent;
        BigDecimal rate, min, max;
    }

    static final class Transfer {
        int id;
        String client, phone, name, payout;
        int status; // 2 pending, 1 done
        Connection origin;
    }

    final Map<String, Client> clients = new LinkedHashMap<>();
    final Map<String, BigDecimal> agents = new HashMap<>();
    final Map<String, Country> countries = new LinkedHashMap<>();
    final Map<Integer, Transfer> transfers = new HashMap<>();
    BigDecimal feePercent = BigDecimal.ZERO;
    long processingMillis = 4000;
    int nextTransferId = 1;

    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "money-stand-in-timer");
        t.setDaemon(true);
        return t;
    });

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9600;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/java/stubs/money/money-data.txt");
        MoneyServer server = start(port, data);
        System.out.println("money stand-in on 127.0.0.1:" + server.getPort());
    }

    /** Loads the data file and starts listening on 127.0.0.1:port (0 = any free port). */
    public static MoneyServer start(int port, Path dataFile) throws IOException {
        MoneyServer server = new MoneyServer(port);
        server.serve(dataFile, "money");
        return server;
    }

    MoneyServer(int port) throws IOException {
        super(port);
    }

    @Override
    public void close() throws IOException {
        timer.shutdownNow();
        super.close();
    }

    @Override
    protected void load(String[] f, String line) {
        switch (f[0]) {
        case "setting":
            if (f[1].equals("fee_percent")) feePercent = new BigDecimal(f[2]);
            else if (f[1].equals("processing_seconds")) processingMillis = Long.parseLong(f[2]) * 1000;
            else if (f[1].equals("first_transfer_id")) nextTransferId = Integer.parseInt(f[2]);
            break;
        case "client": {
            Client c = new Client();
            c.id = f[1];
            c.secret = f[2];
            c.balance = new BigDecimal(f[3]);
            c.currency = f[4];
            clients.put(c.id, c);
            break;
        }
        case "agent":
            agents.put(f[1], new BigDecimal(f[2]));
            break;
        case "country": {
            Country c = new Country();
            c.code = f[1];
            c.name = f[2];
            c.currency = f[3];
            c.rate = f[4].trim().isEmpty() ? null : new BigDecimal(f[4]);
            c.min = new BigDecimal(f[5]);
            c.max = new BigDecimal(f[6]);
            c.agent = f[7];
            countries.put(c.code, c);
            break;
        }
        default:
            throw new IllegalArgumentException("bad data line: " + line);
        }
    }

    @Override
    protected void talk(Socket socket) throws IOException {
        new Connection(socket).run();
    }

    // ---- frames ----

    static final class Frame {
        final int type;
        final List<Object[]> fields = new ArrayList<>(); // {Integer id, String value}

        Frame(int type) {
            this.type = type;
        }

        Frame add(int id, String value) {
            fields.add(new Object[] { id, value });
            return this;
        }

        String get(int id) {
            for (Object[] f : fields) {
                if ((Integer) f[0] == id) return (String) f[1];
            }
            return "";
        }

        List<String> getAll(int id) {
            List<String> list = new ArrayList<>();
            for (Object[] f : fields) {
                if ((Integer) f[0] == id) list.add((String) f[1]);
            }
            return list;
        }

        byte[] encode() {
            return encodeFrame(type, fields, v -> ((String) v).getBytes(StandardCharsets.UTF_8));
        }

        static Frame decode(byte[] b) {
            Frame frame = new Frame(u16(b, 0));
            frame.fields.addAll(decodeFields(b, v -> new String(v, StandardCharsets.ISO_8859_1)));
            return frame;
        }

        /**
         * Reads one request. A plain frame starts with its type (0x01.. or 0x04..); a masked one with its key
         * length K (10..15) and 0, then K-2 more key bytes, then the frame XORed with the key.
         */
        static Frame read(DataInputStream in) throws IOException {
            int b0 = in.readUnsignedByte();
            int b1 = in.readUnsignedByte();
            byte[] key = null;
            byte[] head = new byte[4];
            if (b0 >= 10 && b0 <= 15 && b1 == 0) {
                key = new byte[b0];
                key[0] = (byte) b0;
                key[1] = 0;
                in.readFully(key, 2, b0 - 2);
                in.readFully(head);
                for (int i = 0; i < 4; i++) head[i] ^= key[i % key.length];
            } else {
                head[0] = (byte) b0;
                head[1] = (byte) b1;
                in.readFully(head, 2, 2);
            }
            byte[] frame = readRest(in, head);
            if (key != null) {
                for (int i = 4; i < frame.length; i++) frame[i] ^= key[i % key.length];
            }
            return decode(frame);
        }
    }

    /** The signed requests' client, or null when the client is unknown or the signature is wrong. */
    Client signedClient(Frame f) {
        Client c = clients.get(f.get(F_CLIENT));
        if (c == null) return null;
        String expected = md5Hex(f.get(F_USER) + c.id + c.secret);
        return expected.equalsIgnoreCase(f.get(F_SIG)) ? c : null;
    }

    BigDecimal fee(BigDecimal amount) {
        return amount.multiply(feePercent).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
    }

    /** The amount check: "0" or the refusal code. */
    String check(Client client, String amountText, Country country) {
        BigDecimal amount;
        try {
            amount = new BigDecimal(amountText.trim());
        } catch (NumberFormatException e) {
            return "-10";
        }
        if (amount.signum() <= 0 || amount.scale() > 2) return "-10";
        if (country == null || country.rate == null) return "-5";
        if (amount.compareTo(country.min) < 0) return "-8";
        if (amount.compareTo(country.max) > 0) return "-9";
        if (amount.add(fee(amount)).compareTo(client.balance) > 0) return "-2";
        BigDecimal agentFloat = agents.get(country.agent);
        if (agentFloat == null || payout(amount, country).compareTo(agentFloat) > 0) return "-4";
        return "0";
    }

    static BigDecimal payout(BigDecimal amount, Country country) {
        return amount.multiply(country.rate).setScale(2, RoundingMode.HALF_UP);
    }

    // ---- one client ----

    final class Connection {
        private final Socket socket;
        private OutputStream out;

        Connection(Socket socket) {
            this.socket = socket;
        }

        void run() throws IOException {
            out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (!socket.isClosed()) {
                handle(Frame.read(in));
            }
        }

        synchronized void send(Frame frame) {
            try {
                out.write(frame.encode());
                out.flush();
            } catch (IOException e) {
                // the client has gone; its transfers stay stored
            }
        }

        void handle(Frame f) {
            switch (f.type) {
            case LOGIN: {
                Client c = f.get(F_USER).isEmpty() ? null : signedClient(f);
                send(new Frame(LOGIN_REPLY).add(F_CODE, c == null ? "-1" : "0")
                        .add(F_MESSAGE, c == null ? "Login refused: unknown client or wrong secret" : ""));
                break;
            }
            case COUNTRY_LIST: {
                if (!clients.containsKey(f.get(F_CLIENT))) {
                    send(new Frame(LOGIN_REPLY).add(F_CODE, "-1").add(F_MESSAGE, "Unknown client"));
                    break;
                }
                Frame reply = new Frame(COUNTRY_LIST_REPLY);
                for (Country c : countries.values()) {
                    reply.add(F_COUNTRY, c.code).add(F_COUNTRY_NAME, c.name).add(F_CURRENCY, c.currency);
                }
                send(reply);
                break;
            }
            case BALANCE:
            case TRANSFER: {
                Client c = signedClient(f);
                int replyType = f.type == BALANCE ? BALANCE_REPLY : TRANSFER_REPLY;
                if (c == null) {
                    send(new Frame(replyType).add(F_CODE, "-1").add(F_MESSAGE, "Signature check failed"));
                    break;
                }
                Country country = f.type == BALANCE ? null : countries.get(f.get(F_COUNTRY));
                String code;
                synchronized (MoneyServer.this) {
                    code = f.type == BALANCE ? checkBalance(c, f.get(F_AMOUNT)) : check(c, f.get(F_AMOUNT), country);
                }
                Frame reply = new Frame(replyType).add(F_CODE, code).add(F_MESSAGE, "");
                if (code.equals("0") && country != null) {
                    BigDecimal amount = new BigDecimal(f.get(F_AMOUNT).trim());
                    BigDecimal fee = fee(amount);
                    reply.add(F_EXTRA, f.get(F_NAME) + " receives " + payout(amount, country).toPlainString() + " "
                            + country.currency + ". Fee " + fee.toPlainString() + " " + c.currency + ", total "
                            + amount.add(fee).toPlainString() + " " + c.currency + ".");
                }
                send(reply);
                break;
            }
            case CONFIRM_TRANSFER: {
                Client c = signedClient(f);
                Frame reply = new Frame(CONFIRM_TRANSFER_REPLY);
                if (c == null) {
                    send(reply.add(F_TRANSFER_STATUS, "0").add(F_EXTRA, "Transfer refused: signature check failed"));
                    break;
                }
                Country country = countries.get(f.get(F_COUNTRY));
                Transfer t = null;
                String refusal = null;
                synchronized (MoneyServer.this) {
                    String code = check(c, f.get(F_AMOUNT), country);
                    if (!code.equals("0")) {
                        refusal = "Transfer refused (code " + code + ")";
                    } else if (!country.currency.equals(f.get(F_CURRENCY))) {
                        refusal = "Transfer refused: " + country.name + " pays out in " + country.currency;
                    } else {
                        BigDecimal amount = new BigDecimal(f.get(F_AMOUNT).trim());
                        BigDecimal payout = payout(amount, country);
                        c.balance = c.balance.subtract(amount.add(fee(amount)));
                        agents.put(country.agent, agents.get(country.agent).subtract(payout));
                        t = new Transfer();
                        t.id = nextTransferId++;
                        t.client = c.id;
                        t.phone = f.get(F_PHONE);
                        t.name = f.get(F_NAME);
                        t.payout = payout.toPlainString() + " " + country.currency;
                        t.status = 2;
                        t.origin = this;
                        transfers.put(t.id, t);
                    }
                }
                if (t == null) {
                    send(reply.add(F_TRANSFER_STATUS, "0").add(F_EXTRA, refusal));
                    break;
                }
                send(record(reply, t));
                final Transfer done = t;
                timer.schedule(() -> complete(done), processingMillis, TimeUnit.MILLISECONDS);
                break;
            }
            case STATUS: {
                Client c = signedClient(f);
                Frame reply = new Frame(STATUS_REPLY);
                if (c != null) {
                    for (String id : f.getAll(F_TRANSFER_ID)) {
                        Transfer t;
                        try {
                            t = transfers.get(Integer.parseInt(id.trim()));
                        } catch (NumberFormatException e) {
                            t = null;
                        }
                        if (t != null && t.client.equals(c.id)) record(reply, t);
                    }
                }
                send(reply);
                break;
            }
            default:
                send(new Frame(0x02FF).add(F_MESSAGE, "Unknown request"));
            }
        }
    }

    String checkBalance(Client client, String amountText) {
        BigDecimal amount;
        try {
            amount = new BigDecimal(amountText.trim());
        } catch (NumberFormatException e) {
            return "-10";
        }
        if (amount.signum() <= 0 || amount.scale() > 2) return "-10";
        return amount.add(fee(amount)).compareTo(client.balance) > 0 ? "-2" : "0";
    }

    Frame record(Frame reply, Transfer t) {
        String text = t.status == 2 ? "Transfer " + t.id + " to " + t.name + " is pending."
                : "Transfer " + t.id + " to " + t.name + " (" + t.phone + ") is done: " + t.payout + " paid out.";
        return reply.add(F_TRANSFER_ID, String.valueOf(t.id)).add(F_TRANSFER_STATUS, String.valueOf(t.status))
                .add(F_EXTRA, text);
    }

    void complete(Transfer t) {
        synchronized (this) {
            t.status = 1;
        }
        if (t.origin != null) {
            t.origin.send(record(new Frame(STATUS_REPLY), t));
        }
    }
}
