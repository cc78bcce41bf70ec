/*
 * A singleton client for the top-up server that owns one socket, a reader thread that blocks on
 * incoming messages, and the latest parsed replies. Callers set the connection parameters
 * statically, call getInstance and then connect. Other classes write outgoing requests to
 * getSocket. ReaderThread reads each reply, processMessage decodes it into a public field, and an
 * app broadcast then announces it. The static userName, accessKey and progressDialog are shared
 * with the request tasks. A top-up result, an unknown message type or a read error each end with a
 * logout request and a disconnect.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

import app.util.common.shared.AppUtils;

public class TopUpEngine {
    /**
     * The constructor is private, so this lazily created instance is the only one; isConnected
     * also requires it to exist.
     */
    private static TopUpEngine tEngine = null;
    private static final String TAG = "TopUpEngine";
    private String LOGTAG = "Connector";
    private Socket socket = null;
    private Context context = null;

    public static String userName = "";
    public static String accessKey = "";
    private static String serverHost = "";
    private static int serverPort = 0;
    /**
     * Each of these holds the latest parsed reply of one kind; it is replaced as a whole when that
     * message arrives and read by screens after the matching broadcast.
     */
    public CountryListData countryData = null;
    public CountryData operatorList = null;
    public TopUpAmountInfo amountInfo = null;
    public TopUpRequestInfo topUpStatus = null;
    public String password = null;
    public ArrayList<TopUpRequestInfo> statusList = null;
    public AmountListHolder amountList = null;
    /**
     * Shared with the request tasks, which dismiss and replace it in onPreExecute; processMessage
     * dismisses it for types 514, 530 and unknown replies.
     */
    public static ProgressDialog progressDialog =null;
    /**
     * The loop flag for ReaderThread; disconnect, unknown replies and read errors clear it, and
     * connect sets it again.
     */
    private boolean running = true;
    ReaderThread readerThread = null;

    private TopUpEngine() {
    }

    /**
     * Creates the instance once but replaces the static progress dialog and the context on every
     * call, so the latest caller's context is used for dialogs and broadcasts.
     */
    public static TopUpEngine getInstance(Context applicationContext) {
        if (tEngine == null) {
            tEngine = new TopUpEngine();
        }
        progressDialog = new ProgressDialog(applicationContext);
        tEngine.context = applicationContext;
        return tEngine;
    }

    /**
     * Must be called before connect, which opens the socket with the host and port; the user name
     * and access key feed the login, top-up and logout digests.
     */
    public static void setConnectionParams(String user, String pass, String host,
            int port) {
        userName = user;
        accessKey = pass;
        serverHost = host;
        serverPort = port;
    }

    /**
     * Stops the reader loop, interrupts the reader thread and closes the socket; closing also ends
     * a blocked read, which then throws out of the loop. A later call finds socket null and only
     * logs a warning.
     */
    public void disconnect() {
        if ((socket != null) && (!socket.isClosed())) {

            Log.i(TAG,
                    "Clossing Connection " + serverHost + " on " + serverPort
                            + "...");
            try {
                running = false;
                readerThread.interrupt();
                socket.close();
                socket = null;
                Log.v(TAG, "Connection Closed");
            } catch (Exception e) {
                Log.e(TAG, "Connection not Closed");
                e.printStackTrace();
            }

        } else {
            Log.w(TAG, "Connection already closed.. Nothing to do..");
        }
    }

    /**
     * Does nothing when already connected. Otherwise it opens a blocking socket to the static host
     * and port and starts a new reader thread. An IOException is only logged, and because the
     * previous socket was null or unusable, isConnected stays false.
     */
    public void connect() {
        try {

            if (isConnected()) {
                Log.w(TAG, "Already connected.. Doing nothing..");
                return;
            }
            Log.i(TAG, "Connecting to " + serverHost + " on " + serverPort
                    + "...");
            socket = new Socket(serverHost, serverPort);
            running = true;
            readerThread = new ReaderThread();
            readerThread.start();
            Log.v(TAG, "Connected");
        } catch (IOException e) {
            Log.e(TAG, "Not Connected");
            e.printStackTrace();
        }
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * True only when the singleton exists and the socket is open, connected and shut down in
     * neither direction.
     */
    public boolean isConnected() {
        return ((tEngine != null)
                && (socket != null)
                && (!socket.isClosed()) && (socket.isConnected())
                && (!socket.isInputShutdown()) && (!socket.isOutputShutdown()));
    }

    /**
     * Reads one framed message: a 2-byte type, a 2-byte total length that includes those 4 header
     * bytes, then the body. A length of 10 yields a 6-byte body and a returned 10-byte array with
     * the header included, so processMessage can use the same offsets as PacketWriter. readFully
     * blocks until every byte arrives and throws EOFException if the stream ends first.
     */
    public byte[] readMessage() throws IOException {
        // DataInputStream adds no buffering, so wrapping the socket stream anew on each call loses
        // no bytes between messages.
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] type = new byte[2];
        in.readFully(type, 0, 2);
        AppUtils.logDebugWithInt("ReadData: Type : ", PacketWriter.readShort(type, 0),
                TAG);

        byte[] length = new byte[2];
        in.readFully(length, 0, 2);

        int messageLength = PacketWriter.readShort(length, 0) - 4;

        byte[] message = new byte[messageLength];
        in.readFully(message, 0, messageLength);

        byte[] returnMessage = new byte[4 + messageLength];
        System.arraycopy(type, 0, returnMessage, 0, 2);
        System.arraycopy(length, 0, returnMessage, 2, 2);
        System.arraycopy(message, 0, returnMessage, 4, messageLength);

        Log.d(TAG, "ReadData: Returnig : " + new String(returnMessage));
        return returnMessage;
    }

    /**
     * Decodes one message by its type. Each field-bearing case walks the fields from offset 4 up
     * to the header length: it reads a 2-byte id and a 2-byte value length, acts on known ids,
     * then skips fieldLen bytes, so unknown ids are ignored.
     */
    public void processMessage(byte[] message) {
        int type = PacketWriter.readShort(message, 0);
        int len = 0;
        int offset = 4;
        String data = "";

        Intent intent = new Intent();

        // The type is logged in hex, so 271 appears as 10f.
        Log.i(TAG, "Message Type: " + Integer.toHexString(type));
        switch (type) {
        // Login challenge: field 770 carries a server password, and the reply is type 527 whose
        // field 770 holds md5(password + userName + accessKey).
        case 271: {
            Log.v(TAG, "processLoginChallengeRequest");
            len = PacketWriter.readLength(message);
            data = "";

            while (offset < len) {
                int fieldId = PacketWriter.readShort(message, offset);
                offset += 2;
                int fieldLen = PacketWriter.readShort(message, offset);
                offset += 2;

                if (fieldId == 770) {
                    data = new String(TopUpProtocol.copyBytes(message, offset,
                            fieldLen));
                    Log.v(TAG, "Password : " + data);
                }
                offset += fieldLen;
            }

            // Kept because later logout digests reuse it; if no 770 field came, it is the empty
            // string.
            password = data;
            
            Log.i(TAG, "Login challenge password: " + password);

            String challengeResponse = TopUpProtocol.md5(password
                    + userName + accessKey);
            Log.v(TAG, "sendLoginChallengeResponse ");
            PacketWriter packetWriter = new PacketWriter(527);
            packetWriter.writeHeader();
            packetWriter.writeStringField(770, challengeResponse);
            try {
                socket.getOutputStream().write(
                        PacketWriter.copyOfMessage(packetWriter.getBytes()));
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "while writing socket closed!!");
            }
            break;
        }
        // Login refused: the dialog is dismissed and LOGIN_FAILED is broadcast, but the connection
        // and reader loop are left running.
        case 514: {
            progressDialog.dismiss();
            Log.i(TAG, "Login Failed");
            intent.setAction("com.elvalio.itelmobiledialer.topup.LOGIN_FAILED");
            context.getApplicationContext().sendBroadcast(intent);
            Log.i(TAG, "Login Failed broadcast Message Sent");
            break;
        }

        // Operator list: 776 sets the currency, and each 772 adds an operator (a 2-byte id, then
        // the name) and starts a new service list. Each following 787 entry goes into the list of
        // the most recent operator.
        case 523: {
            Log.v(TAG, "processTopupOperatorListResponse");
            CountryData cData = new CountryData();
            ArrayList<OperatorItem> operatorAmountList = new ArrayList<OperatorItem>();
            len = PacketWriter.readLength(message);
            data = "";

            while (offset < len) {
                int fieldId = PacketWriter.readShort(message, offset);
                offset += 2;
                int fieldLen = PacketWriter.readShort(message, offset);
                offset += 2;

                if (fieldId == 776) {
                    cData.currency = new String(TopUpProtocol.copyBytes(message,
                            offset, fieldLen));
                    AppUtils.appendAndLogVerbose(AppUtils.newBuilder("Currency : "), cData.currency, TAG);
                } else if (fieldId == 772) {
                    // The new list is added to serviceTypes right after its operator, so
                    // serviceTypes index i belongs to operators index i.
                    operatorAmountList = new ArrayList<OperatorItem>();
                    int operatorId = PacketWriter.readShort(message, offset);
                    String operator = new String(TopUpProtocol.copyBytes(
                            message, offset + 2, fieldLen - 2));
                    Log.v(TAG, "Operator Name : " + operator);
                    OperatorItem item = new OperatorItem(operatorId, operator);
                    cData.operators.add(item);
                    cData.serviceTypes.add(operatorAmountList);
                } else if (fieldId == 787) {

                    int id = PacketWriter.readShort(message, offset);
                    String topUpName = new String(TopUpProtocol.copyBytes(
                            message, offset + 2, fieldLen - 2));

                    Log.v(TAG, "TopUp Name : " + topUpName);

                    OperatorItem item = new OperatorItem(id, topUpName);
                    operatorAmountList.add(item);
                }

                offset += fieldLen;
            }
            // Assigned only after the loop finishes, so the field never holds a partly filled
            // CountryData.
            this.operatorList = cData;
            intent.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP_OPERATOR_LIST");
            context.getApplicationContext().sendBroadcast(intent);
            break;
        }

        // Amount list: each 768 field adds one amount string in arrival order, and other ids are
        // skipped.
        case 530: {
            progressDialog.dismiss();
            Log.v("In method", "processAmountListResponse");

            AmountListHolder list = new AmountListHolder();
            len = PacketWriter.readLength(message);
            Log.v("Jorin", "Message Length : " + len);
            while (offset < len) {
                int fieldId = PacketWriter.readShort(message, offset);
                offset += 2;
                int fieldLen = PacketWriter.readShort(message, offset);
                offset += 2;
                if (fieldId == 768) {
                    data = new String(message, offset, fieldLen);
                    list.amounts.add(data);
                }
                offset += fieldLen;
            }
            amountList = list;
            intent.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT_LIST");
            context.getApplicationContext().sendBroadcast(intent);
            Log.i(LOGTAG, "Broadcasting amount list");
            break;
        }

        // Amount quote: fills balance status (800), status message (795), original cost (778),
        // top-up amount (774) and system currency (804); absent fields stay unset. SendTopUpTask
        // later sends topUpAmount back as field 774.
        case 524: {
            Log.v(TAG, "processTopupAmountResponse");
            TopUpAmountInfo aInfo = new TopUpAmountInfo();
            len = PacketWriter.readLength(message);
            data = "";
            while (offset < len) {
                int fieldId = PacketWriter.readShort(message, offset);
                offset += 2;
                int fieldLen = PacketWriter.readShort(message, offset);
                offset += 2;

                if (fieldId == 800) {

                    aInfo.balanceStatus = new String(
                            TopUpProtocol.copyBytes(message, offset, fieldLen));
                    AppUtils.appendAndLogVerbose(AppUtils.newBuilder("Balance Status : "), aInfo.balanceStatus,
                            TAG);
                } else if (fieldId == 795) {
                    aInfo.statusMessage = new String(TopUpProtocol.copyBytes(
                            message, offset, fieldLen));
                    AppUtils.appendAndLogVerbose(AppUtils.newBuilder("Status Message : "), aInfo.statusMessage,
                            TAG);
                } else if (fieldId == 778) {
                    aInfo.orgCost = new String(TopUpProtocol.copyBytes(message,
                            offset, fieldLen));

                    AppUtils.appendAndLogVerbose(AppUtils.newBuilder("Org cost : "), aInfo.orgCost, TAG);
                } else if (fieldId == 774) {
                    aInfo.topUpAmount = new String(TopUpProtocol.copyBytes(
                            message, offset, fieldLen));
                    AppUtils.appendAndLogVerbose(AppUtils.newBuilder("Top up Amount : "), aInfo.topUpAmount,
                            TAG);
                } else if (fieldId == 804) {

                    aInfo.systemCurrency = new String(TopUpProtocol
                            .copyBytes(message, offset, fieldLen));
                    AppUtils.appendAndLogVerbose(AppUtils.newBuilder("System Currency : "),
                            aInfo.systemCurrency, TAG);
                }
                offset += fieldLen;

            }

            this.amountInfo = aInfo;
            intent.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT");
            context.getApplicationContext().sendBroadcast(intent);
            break;
        }

        // Top-up result: stores the id (784), status (791), status type (798) and message (795),
        // broadcasts TOP_UP, then logs out and closes, so each top-up ends this connection and the
        // next request must reconnect.
        case 525: {
            Log.v(TAG, "processDialerTopupResponse");

            TopUpRequestInfo sInfo = new TopUpRequestInfo();
            len = PacketWriter.readLength(message);
            data = "";
            while (offset < len) {
                int fieldId = PacketWriter.readShort(message, offset);
                offset += 2;
                int fieldLen = PacketWriter.readShort(message, offset);
                offset += 2;

                if (fieldId == 784) {

                    sInfo.topUpId = new String(TopUpProtocol.copyBytes(message,
                            offset, fieldLen));
                    AppUtils.appendAndLogVerbose(AppUtils.newBuilder("Top up ID : "), sInfo.topUpId, TAG);
                } else if (fieldId == 791) {
                    sInfo.status = new String(TopUpProtocol.copyBytes(message,
                            offset, fieldLen));

                    AppUtils.appendAndLogVerbose(AppUtils.newBuilder("Status id : "), sInfo.status, TAG);
                } else if (fieldId == 798) {
                    sInfo.statusType = new String(TopUpProtocol.copyBytes(message,
                            offset, fieldLen));
                    AppUtils.appendAndLogVerbose(AppUtils.newBuilder("Status Type : "), sInfo.statusType, TAG);
                } else if (fieldId == 795) {

                    sInfo.statusMessage = new String(TopUpProtocol.copyBytes(
                            message, offset, fieldLen));
                    AppUtils.appendAndLogVerbose(AppUtils.newBuilder("Status Message : "), sInfo.statusMessage, TAG);
                }
                offset += fieldLen;

            }

            this.topUpStatus = sInfo;
            intent.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP");
            context.getApplicationContext().sendBroadcast(intent);
            // A logout is sent only while the socket is still usable; disconnect runs either way.
            if (isConnected()) {
                String dataPass = TopUpProtocol.md5(password + userName + accessKey);
                TopUpProtocol.sendLogoutRequest(socket, userName, dataPass);
            }
            // disconnect clears running and nulls the socket, so the reader loop stops once this
            // message returns.
            disconnect();
            break;
        }
        
        // Country list: 770 supplies the password that top-up requests later hash, and each 775
        // field adds a country as a 2-byte id plus its name.
        case 522: {
            Log.v(TAG, "processTopupCountryListResponse");
           
            CountryListData countryListData = new CountryListData();
            
            len = PacketWriter.readLength(message);
            while (offset < len) {
                int fieldId = PacketWriter.readShort(message, offset);
                offset += 2;
                int fieldLen = PacketWriter.readShort(message, offset);
                offset += 2;

                if (fieldId == 770) {
                    countryListData.password = new String(TopUpProtocol.copyBytes(message, offset,
                            fieldLen));
                    Log.i(TAG, "Password : " + countryListData.password);
                } else if(fieldId == 775){
                	int id = PacketWriter.readShort(message, offset);
                    String countryName = new String(TopUpProtocol.copyBytes(
                            message, offset + 2, fieldLen - 2));

                    Log.i(TAG, "Country id : "+id+" <-> Country Name : " + countryName);

                    OperatorItem item = new OperatorItem(id, countryName);
                    countryListData.countries.add(item);
                }
                offset += fieldLen;

            }
            this.countryData = countryListData;  
            // Overwrites the engine password too, so later logout digests use whichever of the 271
            // or 522 passwords arrived last.
            this.password = countryListData.password;
                

            intent.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP_COUNTRY_LIST");
            context.getApplicationContext().sendBroadcast(intent);
            break;
        }

        // Status check: records are delimited by field order, not nesting. 784 starts a new
        // record, 791 and 798 fill it, and 795 completes it and adds it to the list, so two ids
        // each followed by 791, 798 and 795 give a two-item list. A record whose 795 never arrives
        // is not added.
        case 526: {
            Log.v(TAG, "processCheckTopupStatusResponse");
            ArrayList<TopUpRequestInfo> infoList = new ArrayList<TopUpRequestInfo>();
            TopUpRequestInfo sInfo = new TopUpRequestInfo();
            len = PacketWriter.readLength(message);
            data = "";
            while (offset < len) {
                int fieldId = PacketWriter.readShort(message, offset);
                offset += 2;
                int fieldLen = PacketWriter.readShort(message, offset);
                offset += 2;

                if (fieldId == 784) {
                    sInfo = new TopUpRequestInfo();
                    sInfo.topUpId = new String(TopUpProtocol.copyBytes(message,
                            offset, fieldLen));

                    AppUtils.appendAndLogVerbose(AppUtils.newBuilder("Top up ID : "), sInfo.topUpId, TAG);
                } else if (fieldId == 791) {
                    sInfo.status = new String(TopUpProtocol.copyBytes(message,
                            offset, fieldLen));

                    AppUtils.appendAndLogVerbose(AppUtils.newBuilder("Status id : "), sInfo.status, TAG);
                } else if (fieldId == 798) {
                    sInfo.statusType = new String(TopUpProtocol.copyBytes(message,
                            offset, fieldLen));
                    AppUtils.appendAndLogVerbose(AppUtils.newBuilder("Status Type : "), sInfo.statusType, TAG);
                } else if (fieldId == 795) {

                    sInfo.statusMessage = new String(TopUpProtocol.copyBytes(
                            message, offset, fieldLen));
                    Log.v(TAG, "Status Message : " + sInfo.statusMessage);
                    infoList.add(sInfo);
                }
                offset += fieldLen;

            }

            this.statusList = infoList;
            intent.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS");
            context.getApplicationContext().sendBroadcast(intent);
            break;
        }

        // Unknown type: the reader stops, a logout is sent if still connected, the socket is
        // closed and any dialog is dismissed.
        default:
            Log.w(TAG, "Unknown Response : " + Integer.toHexString(type));

            running = false;
            if (isConnected()) {
                // The logout digest pairs the stored password with userName and accessKey, in the
                // same order as the login challenge response.
                String dataPass = TopUpProtocol.md5(password + userName + accessKey);
                TopUpProtocol.sendLogoutRequest(socket, userName, dataPass);
            }
            disconnect();
            progressDialog.dismiss();
        }
    }

    /**
     * Runs until running is cleared or the socket stops being connected; each message is read and
     * processed on this thread, so processMessage and its broadcasts run off the UI thread.
     */
    private class ReaderThread extends Thread {

        public ReaderThread() {
        }

        @Override
        public void run() {
            while (running && isConnected()) {
                try {
                    Log.d(TAG, "waiting");
                    // Uses the singleton rather than the enclosing instance; both are the same
                    // object because the constructor is private and only getInstance creates one.
                    byte[] message = tEngine.readMessage();

                    processMessage(message);
                } catch (Exception e) {
                    // Any read or decode failure, including a closed socket or end of stream, ends
                    // the loop after a logout attempt and a disconnect.
                    e.printStackTrace();
                    running = false;
                    if (isConnected()) {
                        String dataPass = TopUpProtocol.md5(password + userName + accessKey);
                        TopUpProtocol.sendLogoutRequest(socket, userName, dataPass);
                    }  
                    disconnect();
                    break;
                }
            }
        }
    }
}
