package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

/**
 * The one connection to the money server. Requests are written by the screen's tasks through
 * MoneySocketSender; a reader thread parses the replies, leaves their data in this session and
 * tells the screen with a broadcast.
 *
 * Replies are frames like the requests: u16 type | u16 length (whole frame) | fields
 * (u16 id | u16 len | bytes).
 */
public class MobileMoneySession {

    private static final String TAG = "LogMobileMoney";

    // reply types
    static final int LOGIN_REPLY = 0x0483;
    static final int COUNTRY_LIST_REPLY = 0x020A;
    static final int STATUS_REPLY = 0x020E;
    static final int BALANCE_REPLY = 0x0485;
    static final int TRANSFER_REPLY = 0x0487;
    static final int CONFIRM_TRANSFER_REPLY = 0x0489;

    // reply fields
    static final int FIELD_CODE = 0x0490;
    static final int FIELD_MESSAGE = 0x0491;
    static final int FIELD_EXTRA = 0x0492;
    static final int FIELD_COUNTRY_CODE = 0x0306;
    static final int FIELD_COUNTRY_NAME = 0x0307;
    static final int FIELD_CURRENCY = 0x0305;
    static final int FIELD_TRANSFER_ID = 0x048D;
    static final int FIELD_TRANSFER_STATUS = 0x048E;

    private static MobileMoneySession instance = null;
    public static ProgressDialog progressDialog = null;
    public static String clientId = "";
    public static String secret = "";
    private static String serverHost = "";
    private static int serverPort = 0;

    Context context;
    private Socket socket = null;
    private volatile boolean running = false;

    public volatile ArrayList<Country> countries = null;
    public volatile ArrayList<TransferResponse> pendingTransfers = null;
    public volatile TransferResponse amountResponse = null;
    public volatile TransferResponse transferResponse = null;

    private MobileMoneySession() {
    }

    public static MobileMoneySession getInstance(Context context) {
        if (instance == null) {
            instance = new MobileMoneySession();
        }
        instance.context = context;
        progressDialog = new ProgressDialog(context);
        return instance;
    }

    /**
     * Keeps the server address and the dialer credentials for the screen's tasks: the dialer user
     * name is the client id and the account name, the dialer password the secret.
     */
    public static void start(String user, String password, String host, int port) {
        clientId = user;
        secret = password;
        MoneySocketSender.userName = user;
        serverHost = host;
        serverPort = port;
    }

    public synchronized void connect() {
        if (isConnected()) {
            return;
        }
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(serverHost, serverPort), 10000);
            socket = s;
            running = true;
            new ReaderThread(s).start();
        } catch (Exception e) {
            Log.e(TAG, "Not connected to " + serverHost + ":" + serverPort);
            socket = null;
        }
    }

    public boolean isConnected() {
        Socket s = socket;
        return s != null && s.isConnected() && !s.isClosed() && !s.isInputShutdown()
                && !s.isOutputShutdown();
    }

    public Socket getSocket() {
        return socket;
    }

    /** Connects when not connected, then sends the request (name is logged); false when there is no connection. */
    boolean send(String name, byte[] request) {
        if (!isConnected()) {
            connect();
        }
        if (!isConnected()) {
            return false;
        }
        Log.v(TAG, name + ":");
        MoneySocketSender.send(getSocket(), request);
        return true;
    }

    /** Closes the connection on a background thread (it is called from the UI thread). */
    public void disconnect() {
        running = false;
        final Socket s = socket;
        socket = null;
        if (s != null) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        s.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    /** Reads one reply frame; returns it whole, header included. */
    static byte[] readFrame(DataInputStream in) throws IOException {
        int type = in.readUnsignedShort();
        int length = in.readUnsignedShort();
        if (length < 4) {
            throw new IOException("bad frame length " + length);
        }
        byte[] frame = new byte[length];
        frame[0] = (byte) (type >> 8);
        frame[1] = (byte) type;
        frame[2] = (byte) (length >> 8);
        frame[3] = (byte) length;
        in.readFully(frame, 4, length - 4);
        return frame;
    }

    static int readShort(byte[] b, int offset) {
        return ((b[offset] & 0xFF) << 8) | (b[offset + 1] & 0xFF);
    }

    /** Parses a frame's fields into {id, value} pairs, in order. */
    static ArrayList<Object[]> readFields(byte[] frame) {
        ArrayList<Object[]> fields = new ArrayList<Object[]>();
        int offset = 4;
        while (offset + 4 <= frame.length) {
            int id = readShort(frame, offset);
            int len = readShort(frame, offset + 2);
            offset += 4;
            if (offset + len > frame.length) {
                break;
            }
            fields.add(new Object[] { id, new String(frame, offset, len, java.nio.charset.StandardCharsets.UTF_8) });
            offset += len;
        }
        return fields;
    }

    static TransferResponse readResult(byte[] frame) {
        TransferResponse response = new TransferResponse();
        for (Object[] field : readFields(frame)) {
            int id = (Integer) field[0];
            if (id == FIELD_CODE) {
                response.code = (String) field[1];
            } else if (id == FIELD_MESSAGE) {
                response.message = (String) field[1];
            } else if (id == FIELD_EXTRA) {
                response.extra = (String) field[1];
            }
        }
        return response;
    }

    static ArrayList<Country> readCountries(byte[] frame) {
        ArrayList<Country> list = new ArrayList<Country>();
        Country country = null;
        for (Object[] field : readFields(frame)) {
            int id = (Integer) field[0];
            if (id == FIELD_COUNTRY_CODE) {
                country = new Country();
                country.code = (String) field[1];
                list.add(country);
            } else if (country != null && id == FIELD_COUNTRY_NAME) {
                country.name = (String) field[1];
            } else if (country != null && id == FIELD_CURRENCY) {
                country.currency = (String) field[1];
            }
        }
        return list;
    }

    /** Transfer and status replies: a 0x048D id starts each record. */
    static ArrayList<TransferResponse> readTransfers(byte[] frame) {
        ArrayList<TransferResponse> list = new ArrayList<TransferResponse>();
        TransferResponse record = null;
        for (Object[] field : readFields(frame)) {
            int id = (Integer) field[0];
            if (id == FIELD_TRANSFER_ID) {
                record = new TransferResponse();
                record.code = (String) field[1];
                list.add(record);
            } else if (id == FIELD_TRANSFER_STATUS || id == FIELD_EXTRA) {
                if (record == null) {
                    record = new TransferResponse();
                    list.add(record);
                }
                if (id == FIELD_TRANSFER_STATUS) {
                    record.message = (String) field[1];
                } else {
                    record.extra = (String) field[1];
                }
            }
        }
        return list;
    }

    void processFrame(byte[] frame) {
        int type = readShort(frame, 0);
        Log.v(TAG, "reply type " + Integer.toHexString(type));
        switch (type) {
        case LOGIN_REPLY: {
            final TransferResponse result = readResult(frame);
            if ("0".equals(result.code)) {
                broadcast("login_success_action");
            } else {
                running = false;
                disconnect();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        if (context instanceof MoneyTransferActivity) {
                            MoneyTransferActivity.showMessageDialog((MoneyTransferActivity) context,
                                    result.message.length() > 0 ? result.message
                                            : context.getString(com.elvalio.mobiledialer.inaani.R.string.login_failed),
                                    true);
                        }
                    }
                });
            }
            break;
        }
        case COUNTRY_LIST_REPLY:
            countries = readCountries(frame);
            broadcast("counrty_list_action");
            break;
        case BALANCE_REPLY:
        case TRANSFER_REPLY:
            amountResponse = readResult(frame);
            broadcast("amount_action");
            break;
        case CONFIRM_TRANSFER_REPLY:
        case STATUS_REPLY: {
            ArrayList<TransferResponse> records = readTransfers(frame);
            if (records.isEmpty()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
            }
            // The screen reads one record at a time from transferResponse and clears it when done.
            for (TransferResponse record : records) {
                transferResponse = record;
                broadcast("money_transfer_action");
                for (int i = 0; i < 100 && transferResponse != null && running; i++) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            break;
        }
        default:
            Log.w(TAG, "Unknown reply " + Integer.toHexString(type));
        }
    }

    private void broadcast(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        context.getApplicationContext().sendBroadcast(intent);
    }

    private class ReaderThread extends Thread {
        private final Socket readerSocket;

        ReaderThread(Socket socket) {
            readerSocket = socket;
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(readerSocket.getInputStream());
                while (running && !readerSocket.isClosed()) {
                    processFrame(readFrame(in));
                }
            } catch (IOException e) {
                Log.v(TAG, "connection ended: " + e.getMessage());
            }
            if (socket == readerSocket) {
                disconnect();
            }
        }
    }
}
