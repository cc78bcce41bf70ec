/*
 * Runs TopUpEngine, taken from getInstance, against a TopUpServer started on a free port with the
 * DATA rows, and watches the engine's broadcasts through a Broadcasts helper. Each test writes
 * request frames onto the engine's own socket with PacketWriter. It then blocks until the matching
 * broadcast and reads the parsed reply from engine fields such as countryData, operatorList,
 * amountInfo, topUpStatus and statusList. The first test runs the whole order: login, countries,
 * operators, fixed amounts, price, top-up and status check. tearDown disconnects the engine before
 * the server closes.
 */
package com.elvalio.itelmobiledialer.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.elvalio.itelmobiledialer.Broadcasts;

import stubs.topup.TopUpServer;

/** The real TopUpEngine against the top-up stand-in: the top-up job and each refusal. */
@RunWith(RobolectricTestRunner.class)
public class TopUpEngineTest {

    /**
     * Each broadcast action is this prefix plus a suffix, as in P + "TOP_UP".
     */
    private static final String P = "com.elvalio.itelmobiledialer.topup.";
    /**
     * The rows are pipe-separated and set the server's behaviour. The 10 and 5000 of operator 7
     * are the bounds in the refusal message, operator 8 alone lists fixed amounts, and operator
     * 7's 2547 is a prefix that 254712345678 matches. The 100 KES price of 1.02 USD equals 100 /
     * 129.50 + 0.25 = 0.772 + 0.25 = 1.022.
     */
    private static final String DATA = String.join("\n",
            "setting|system_currency|USD", "setting|fee|0.25", "setting|processing_seconds|1",
            "setting|first_request_id|1001", "user|alice|alice123|40.00",
            "country|254|Kenya|KES|129.50", "country|880|Bangladesh|BDT|110",
            "operator|7|254|Safaricom|2547|10|5000|", "operator|8|254|Airtel Kenya|25473|50|3000|50,100,200,500",
            "operator|21|880|Grameenphone|88017|20|2000|",
            "service|9|7|Airtime", "service|10|7|Data bundle", "service|12|8|Airtime", "service|41|21|Airtime");

    private TopUpServer server;
    private TopUpEngine engine;
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        // Port 0 gives a free port, read back later through getPort; dataFile writes DATA to a
        // file for the server.
        server = TopUpServer.start(0, Broadcasts.dataFile("topup", DATA));
        // Lists the seven actions to watch, registered before any request so no reply is lost.
        broadcasts = new Broadcasts(P + "LOGIN_FAILED", P + "TOP_UP_COUNTRY_LIST", P + "TOP_UP_OPERATOR_LIST",
                P + "TOP_UP_AMOUNT_LIST", P + "TOP_UP_AMOUNT", P + "TOP_UP", P + "TOP_UP_CHECK_STATUS");
        engine = TopUpEngine.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        engine.disconnect();
        broadcasts.close();
        server.close();
    }

    private void login(String user, String password) {
        // The connection settings are static and must be set before connect. A wrong password
        // still connects; the refusal only comes back on the first request, as
        // wrongPasswordIsRefused shows.
        TopUpEngine.setConnectionParams(user, password, "127.0.0.1", server.getPort());
        engine.connect();
        assertTrue(engine.isConnected());
    }

    private void await(String action) throws InterruptedException {
        broadcasts.await(P + action);
    }

    private void send(PacketWriter writer) throws Exception {
        // copyOfMessage trims the writer's buffer to the frame, whose length field
        // TopUpProtocolTest checks.
        engine.getSocket().getOutputStream().write(PacketWriter.copyOfMessage(writer.getBytes()));
    }

    private String hash() {
        // Needs countryData from an earlier country-list reply, so the requests that send it run
        // only after requestCountries or a login reply has filled it.
        return TopUpProtocol.md5(engine.countryData.password + TopUpEngine.userName + TopUpEngine.accessKey);
    }

    private void requestCountries() throws Exception {
        PacketWriter w = new PacketWriter(266);
        w.writeHeader();
        w.writeStringField(769, TopUpEngine.userName);
        send(w);
        await("TOP_UP_COUNTRY_LIST");
    }

    private void requestAmount(String amount, int operatorId, int serviceId) throws Exception {
        PacketWriter w = new PacketWriter(268);
        w.writeHeader();
        w.writeStringField(774, amount);
        w.writeIntField(802, operatorId);
        w.writeIntField(803, serviceId);
        w.writeStringField(769, TopUpEngine.userName);
        w.writeStringField(770, hash());
        send(w);
        await("TOP_UP_AMOUNT");
    }

    private void checkStatus(String... ids) throws Exception {
        PacketWriter w = new PacketWriter(270);
        w.writeHeader();
        // Adds one 784 field per id, so several ids travel in a single request.
        for (String id : ids) w.writeStringField(784, id);
        w.writeStringField(769, TopUpEngine.userName);
        send(w);
        await("TOP_UP_CHECK_STATUS");
    }

    @Test
    public void topUpJob_countriesOperatorsAmountsPriceTopUpAndStatus() throws Exception {
        login("alice", "alice123");
        requestCountries();
        List<String> names = new ArrayList<String>();
        // Countries come back in DATA order.
        for (OperatorItem c : engine.countryData.countries) names.add(c.getName());
        assertEquals(Arrays.asList("Kenya", "Bangladesh"), names);

        // The operator list goes through TopUpProtocol's own sender, which takes the unhashed
        // concatenation and country 254.
        TopUpProtocol.sendOperatorListRequest(engine.getSocket(),
                engine.countryData.password + TopUpEngine.userName + TopUpEngine.accessKey, 254, TopUpEngine.userName);
        await("TOP_UP_OPERATOR_LIST");
        assertEquals("KES", engine.operatorList.currency);
        assertEquals("Safaricom", engine.operatorList.operators.get(0).getName());
        assertEquals(7, engine.operatorList.operators.get(0).getId());
        // serviceTypes lines up with operators: entry 0 holds the two services of operator 7.
        assertEquals(2, engine.operatorList.serviceTypes.get(0).size());
        assertEquals("Data bundle", engine.operatorList.serviceTypes.get(0).get(1).getName());

        // Asks for the fixed amounts of operator 8, the only operator with a list in DATA.
        PacketWriter w = new PacketWriter(529);
        w.writeHeader();
        w.writeIntField(802, 8);
        w.writeStringField(769, TopUpEngine.userName);
        w.writeStringField(770, hash());
        send(w);
        await("TOP_UP_AMOUNT_LIST");
        assertEquals(Arrays.asList("50", "100", "200", "500"), engine.amountList.amounts);

        // Amount 100 is inside operator 7's range of 10 to 5000, so balanceStatus is "0", and the
        // cost is 1.02 by the arithmetic above.
        requestAmount("100", 7, 9);
        assertEquals("0", engine.amountInfo.balanceStatus);
        assertEquals("100", engine.amountInfo.topUpAmount);
        assertEquals("1.02", engine.amountInfo.orgCost);
        assertEquals("USD", engine.amountInfo.systemCurrency);

        w = new PacketWriter(269);
        w.writeHeader();
        w.writeIntField(802, 7);
        w.writeStringField(773, "254712345678");
        w.writeStringField(774, engine.amountInfo.topUpAmount);
        w.writeStringField(769, TopUpEngine.userName);
        w.writeStringField(770, TopUpProtocol.md5(engine.countryData.password + TopUpEngine.userName + TopUpEngine.accessKey));
        send(w);
        await("TOP_UP");
        // The first top-up takes first_request_id 1001 and starts with status "2".
        assertEquals("1001", engine.topUpStatus.topUpId);
        assertEquals("2", engine.topUpStatus.status);

        // the engine logs out and closes after a top-up; the history screen connects again
        Thread.sleep(1200);
        // The 1200 ms sleep outlasts processing_seconds 1, so after logging in again, request 1001
        // reports status "1".
        login("alice", "alice123");
        checkStatus("1001");
        assertEquals(1, engine.statusList.size());
        assertEquals("1001", engine.statusList.get(0).topUpId);
        assertEquals("1", engine.statusList.get(0).status);
    }

    @Test
    public void frameArrivingByteByByteIsReadWhole() throws Exception {
        // A bare ServerSocket on loopback with backlog 1 plays the server, so the test controls
        // how the bytes arrive.
        try (ServerSocket piecemeal = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TopUpEngine.setConnectionParams("alice", "alice123", "127.0.0.1", piecemeal.getLocalPort());
            // connect returns before accept because the OS completes the handshake into the
            // backlog.
            engine.connect();
            PacketWriter w = new PacketWriter(522);
            w.writeHeader();
            // The value is a two-character id followed by the name; the assertions below expect id
            // 254 and "Kenya".
            w.writeStringField(775, "\0\u00feKenya");
            try (Socket s = piecemeal.accept()) {
                // Writing one byte every 20 ms forces the engine's reader to keep reading until
                // the whole frame is in before parsing it.
                for (byte b : PacketWriter.copyOfMessage(w.getBytes())) {
                    s.getOutputStream().write(b);
                    Thread.sleep(20);
                }
                await("TOP_UP_COUNTRY_LIST");
            }
        }
        assertEquals(254, engine.countryData.countries.get(0).getId());
        assertEquals("Kenya", engine.countryData.countries.get(0).getName());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        // The login with a wrong password still connects; the first request then brings
        // LOGIN_FAILED.
        login("alice", "wrong");
        PacketWriter w = new PacketWriter(266);
        w.writeHeader();
        w.writeStringField(769, "alice");
        send(w);
        await("LOGIN_FAILED");
    }

    @Test
    public void amountOutsideTheOperatorsRangeIsRefused() throws Exception {
        login("alice", "alice123");
        requestCountries();
        // Amount 5 is below operator 7's minimum of 10 and gets status "2" with the range message.
        // Amount 75 is not in operator 8's list of 50, 100, 200 and 500. Amount 7000 is above
        // 5000, and the test only requires that it is not accepted.
        requestAmount("5", 7, 9);
        assertEquals("2", engine.amountInfo.balanceStatus);
        assertTrue(engine.amountInfo.statusMessage.contains("between 10 and 5000 KES"));
        requestAmount("75", 8, 12);
        assertEquals("2", engine.amountInfo.balanceStatus);
        requestAmount("7000", 7, 9);
        assertNotEquals("0", engine.amountInfo.balanceStatus);
    }

    @Test
    public void wrongNumberForTheOperatorFails() throws Exception {
        login("alice", "alice123");
        requestCountries();
        requestAmount("100", 7, 9);
        PacketWriter w = new PacketWriter(269);
        w.writeHeader();
        w.writeIntField(802, 7);
        // The number does not start with operator 7's prefix 2547, so the top-up comes back with
        // status "0".
        w.writeStringField(773, "8801712345678");
        w.writeStringField(774, "100");
        w.writeStringField(769, TopUpEngine.userName);
        w.writeStringField(770, hash());
        send(w);
        await("TOP_UP");
        assertEquals("0", engine.topUpStatus.status);
    }

    @Test
    public void unknownRequestIdIsRefused() throws Exception {
        login("alice", "alice123");
        // An unknown id still answers with TOP_UP_CHECK_STATUS, carrying an empty list.
        checkStatus("999999");
        assertEquals(0, engine.statusList.size());
    }
}
