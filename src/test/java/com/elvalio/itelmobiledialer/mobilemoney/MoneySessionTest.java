/*
 * Covers MobileMoneySession in two ways. It decodes hand-built reply frames, and it runs live
 * requests against a MoneyServer loaded from DATA. Each live test connects the singleton session
 * and sends requests via MoneySocketSender. It then blocks on the matching broadcast through
 * Broadcasts and reads what the session stored: the country list, login state, or the amount
 * check's code and quote. Each amount test hits exactly one refusal code.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.elvalio.itelmobiledialer.Broadcasts;

import stubs.money.MoneyServer;

/** Reply parsing, and each refusal code of the amount check from the money stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MoneySessionTest {

    /**
     * Rows are separated by "|". The tests below read the KE row as rate 129.50 per USD with
     * limits 5 and 1000, and the UG row as rate 3700 with agent kampala-pay. The TZ row has an
     * empty rate.
     */
    static final String DATA = String.join("\n",
            "setting|fee_percent|2", "setting|processing_seconds|1", "setting|first_transfer_id|5001",
            "client|alice|alice123|300.00|USD", "client|bob|bob456|10.00|USD",
            "agent|nairobi-pay|60000", "agent|kampala-pay|100000", "agent|dar-pay|500000",
            "country|KE|Kenya|KES|129.50|5|1000|nairobi-pay", "country|UG|Uganda|UGX|3700|5|500|kampala-pay",
            "country|TZ|Tanzania|TZS||5|800|dar-pay");

    private MoneyServer server;
    private MobileMoneySession session;
    private Broadcasts broadcasts;

    static MoneyServer startServer() throws Exception {
        // Port 0 lets the server pick a port, which connectAs reads back through getPort.
        return MoneyServer.start(0, Broadcasts.dataFile("money", DATA));
    }

    @Before
    public void setUp() throws Exception {
        server = startServer();
        // The four actions the tests await, spelled as the app broadcasts them.
        broadcasts = new Broadcasts("login_success_action", "counrty_list_action", "amount_action",
                "money_transfer_action");
        // The session is a singleton shared by every test, which is why tearDown disconnects it.
        session = MobileMoneySession.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        session.disconnect();
        broadcasts.close();
        server.close();
    }

    private void connectAs(String user, String password) {
        // start sets the static credentials and address that connect then uses.
        MobileMoneySession.start(user, password, "127.0.0.1", server.getPort());
        session.connect();
        assertTrue(session.isConnected());
    }

    private String amountCheck(String amount, String country) throws InterruptedException {
        // Receiver phone, name and reason are fixed, so only the amount and country vary between
        // checks.
        MoneySocketSender.send(session.getSocket(), MoneyRequestFactory.buildTransferRequest(
                MobileMoneySession.clientId, MobileMoneySession.secret, MoneySocketSender.userName,
                amount, "254712345678", "Jane", country, "rent"));
        broadcasts.await("amount_action");
        // The code is read from amountResponse, which the session fills before the amount_action
        // broadcast is awaited.
        return session.amountResponse.code;
    }

    /**
     * Appends a big-endian 2-byte id, a 2-byte length and the UTF-8 bytes. For example, field(out,
     * 0x0306, "KE") adds 03 06 00 02 and then the two letters. ByteArrayOutputStream.write keeps
     * only the low byte, so lengths above 65535 keep just their low 16 bits.
     */
    private static void field(ByteArrayOutputStream out, int id, String value) {
        byte[] v = value.getBytes(StandardCharsets.UTF_8);
        out.write(id >> 8);
        out.write(id);
        out.write(v.length >> 8);
        out.write(v.length);
        out.write(v, 0, v.length);
    }

    /**
     * Adds a 4-byte header: the 2-byte type, then the 2-byte total length including the header
     * itself. The five country fields below take 6+9+7+6+10 = 38 bytes, giving a frame of 42.
     */
    private static byte[] frame(int type, ByteArrayOutputStream fields) {
        byte[] body = fields.toByteArray();
        byte[] f = new byte[4 + body.length];
        f[0] = (byte) (type >> 8);
        f[1] = (byte) type;
        f[2] = (byte) (f.length >> 8);
        f[3] = (byte) f.length;
        System.arraycopy(body, 0, f, 4, body.length);
        return f;
    }

    @Test
    public void repliesDecode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        field(out, 0x0306, "KE");
        field(out, 0x0307, "Kenya");
        field(out, 0x0305, "KES");
        field(out, 0x0306, "UG");
        field(out, 0x0307, "Uganda");
        // The five fields yield two countries. The second has no currency field, and only its code
        // is checked.
        ArrayList<Country> countries = MobileMoneySession.readCountries(frame(0x020A, out));
        assertEquals(2, countries.size());
        assertEquals("Kenya", countries.get(0).name);
        assertEquals("KES", countries.get(0).currency);
        assertEquals("UG", countries.get(1).code);

        out = new ByteArrayOutputStream();
        field(out, 0x048D, "5001");
        field(out, 0x048E, "2");
        field(out, 0x0492, "pending");
        field(out, 0x048D, "5002");
        field(out, 0x048E, "1");
        // Likewise, five fields give two transfers, and the second one lacks the third field.
        ArrayList<TransferResponse> transfers = MobileMoneySession.readTransfers(frame(0x020E, out));
        assertEquals(2, transfers.size());
        assertEquals("5001", transfers.get(0).code);
        assertEquals("2", transfers.get(0).message);
        assertEquals("pending", transfers.get(0).extra);
        assertEquals("1", transfers.get(1).message);

        out = new ByteArrayOutputStream();
        field(out, 0x0490, "-8");
        field(out, 0x0491, "");
        // An empty value decodes to "" rather than null.
        TransferResponse result = MobileMoneySession.readResult(frame(0x0487, out));
        assertEquals("-8", result.code);
        assertEquals("", result.message);
    }

    @Test
    public void loginAndCountryList() throws Exception {
        connectAs("alice", "alice123");
        MoneySocketSender.sendLogin(session.getSocket(), MobileMoneySession.clientId, MobileMoneySession.secret);
        broadcasts.await("login_success_action");
        MoneySocketSender.send(session.getSocket(), MoneyRequestFactory.buildCountryListRequest(MobileMoneySession.clientId));
        broadcasts.await("counrty_list_action");
        assertEquals(3, session.countries.size());
        assertEquals("Tanzania", session.countries.get(2).name);
    }

    @Test
    public void wrongSecretIsRefusedAtLogin() throws Exception {
        connectAs("alice", "nope");
        MoneySocketSender.sendLogin(session.getSocket(), MobileMoneySession.clientId, MobileMoneySession.secret);
        // Polls for up to five seconds, idling the main looper, until the session drops the
        // refused connection.
        long end = System.currentTimeMillis() + 5000;
        while (session.isConnected() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(session.isConnected());
        assertFalse(broadcasts.seen("login_success_action"));
    }

    @Test
    public void acceptedAmountIsQuoted() throws Exception {
        connectAs("alice", "alice123");
        // 100 USD at 129.50 gives 12950.00 KES. The 2% fee is 2.00, making a total of 102.00.
        assertEquals("0", amountCheck("100", "KE"));
        assertEquals("Jane receives 12950.00 KES. Fee 2.00 USD, total 102.00 USD.", session.amountResponse.extra);
    }

    @Test
    public void invalidAmountIsMinus10() throws Exception {
        connectAs("alice", "alice123");
        // A non-number and a negative amount both get -10.
        assertEquals("-10", amountCheck("abc", "KE"));
        assertEquals("-10", amountCheck("-3", "KE"));
    }

    @Test
    public void noRateIsMinus5() throws Exception {
        connectAs("alice", "alice123");
        // TZ has no rate.
        assertEquals("-5", amountCheck("50", "TZ"));
    }

    @Test
    public void belowMinimumIsMinus8() throws Exception {
        connectAs("alice", "alice123");
        // 2 is below the KE minimum of 5.
        assertEquals("-8", amountCheck("2", "KE"));
    }

    @Test
    public void aboveMaximumIsMinus9() throws Exception {
        connectAs("alice", "alice123");
        // 1200 is above the KE maximum of 1000.
        assertEquals("-9", amountCheck("1200", "KE"));
    }

    @Test
    public void lowBalanceIsMinus2() throws Exception {
        connectAs("bob", "bob456");
        // Bob holds 10.00 USD, and 9.90 plus its 2% fee of 0.198 comes to 10.098, over his
        // balance.
        assertEquals("-2", amountCheck("9.90", "KE"));
    }

    @Test
    public void agentLowBalanceIsMinus4() throws Exception {
        connectAs("alice", "alice123");
        // 30 USD at 3700 is 111000 UGX, more than the 100000 that kampala-pay holds.
        assertEquals("-4", amountCheck("30", "UG"));
    }
}
