/*
 * Reads the operator settings file into public fields: parse reads UTF-8 lines, skips blank and
 * '#' lines, and hands each key and value to set, which converts them with flag, number, list or
 * address. A later line for the same key overwrites the earlier value, except
 * signalling_protocols, whose entries are appended. The parsed protocols come with a cursor,
 * currentProtocol, that setCurrentSignalingProtocol moves and getCurrentSignalingProtocol reads;
 * with no protocols listed, the switch address is offered as a single udp protocol. A malformed
 * line, number or address aborts the whole parse with an IOException.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The operator's settings, as served by the provisioning service and saved in the file
 * STUN_INFO_<op_code>[_n]. The file is plain text, one "key=value" per line; lists are
 * comma-separated and addresses are "host:port". Lines starting with '#' are ignored.
 */
public class StunInfo {

    public boolean CALLTHROUGH;
    public boolean VOIP;
    public boolean AUTO_PROVISION;
    public boolean IM;
    public boolean SMS;
    public boolean TOPUP;
    public boolean VIDEO;
    public boolean VAS;
    public boolean RATE;
    public boolean FILE_TRANSFER;
    public int DID_AUTHENTICATION_TYPE;

    /**
     * Start empty rather than null, so readers need no null check when a key is absent.
     */
    public ByteArray IVR_EXTENSION = new ByteArray("");
    public ByteArray VOICE_MAIL_EXTENSION = new ByteArray("");
    public ByteArray SUPPORT_EXTENSION = new ByteArray("");

    public List<String> signupNumbers = new ArrayList<String>();
    public List<String> duSignallingDomain = new ArrayList<String>();
    public List<String> operatorWebsite = new ArrayList<String>();

    public ByteArray profilePictureBaseUrl = new ByteArray("");
    public ByteArray autoUpdateUrl = new ByteArray("");
    public ByteArray moneyTransferIP = new ByteArray("");
    public int moneyTransferPort;

    public String operatorName = "";
    public String switchIp = "0.0.0.0";
    public int switchPort;
    /**
     * Null when the key is absent or its value is empty.
     */
    public InetSocketAddress topUpServer;
    public InetSocketAddress smsServer;
    public String loginUrlPrefix = "";
    public boolean rateEnabled;
    public boolean reregisterOnNetwork;

    private List<SignalingProtocol> signalingProtocols = new ArrayList<SignalingProtocol>();
    /**
     * Index into signalingProtocols, kept in range by setCurrentSignalingProtocol and rechecked on
     * read.
     */
    private int currentProtocol;

    /**
     * One way of reaching the switch: a transport name and the addresses to try in turn.
     */
    public static class SignalingProtocol {
        private final String name;
        /**
         * getAddressList returns this list itself; set fills it while parsing.
         */
        private final List<InetSocketAddress> addressList = new ArrayList<InetSocketAddress>();

        public SignalingProtocol(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public List<InetSocketAddress> getAddressList() {
            return addressList;
        }
    }

    /**
     * The stream is not closed here, so the caller keeps ownership of it. Lines are trimmed first,
     * so indented comments and spaces around '=' are allowed; a line with no '=' or with nothing
     * before it fails the whole parse.
     */
    public static StunInfo parse(InputStream in) throws IOException {
        StunInfo info = new StunInfo();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            int eq = line.indexOf('=');
            if (eq <= 0) {
                throw new IOException("bad STUN_INFO line: " + line);
            }
            info.set(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return info;
    }

    private void set(String key, String value) throws IOException {
        // Keys match exactly, case included; unknown keys fall through to the default branch.
        switch (key) {
            case "CALLTHROUGH": CALLTHROUGH = flag(value); break;
            case "VOIP": VOIP = flag(value); break;
            case "AUTO_PROVISION": AUTO_PROVISION = flag(value); break;
            case "IM": IM = flag(value); break;
            case "SMS": SMS = flag(value); break;
            case "TOPUP": TOPUP = flag(value); break;
            case "VIDEO": VIDEO = flag(value); break;
            case "VAS": VAS = flag(value); break;
            case "RATE": RATE = flag(value); break;
            case "FILE_TRANSFER": FILE_TRANSFER = flag(value); break;
            case "DID_AUTHENTICATION_TYPE": DID_AUTHENTICATION_TYPE = number(value); break;
            case "IVR_EXTENSION": IVR_EXTENSION = new ByteArray(value); break;
            case "VOICE_MAIL_EXTENSION": VOICE_MAIL_EXTENSION = new ByteArray(value); break;
            case "SUPPORT_EXTENSION": SUPPORT_EXTENSION = new ByteArray(value); break;
            case "signup_numbers": signupNumbers = list(value); break;
            case "sig_domain": duSignallingDomain = list(value); break;
            case "operator_website": operatorWebsite = list(value); break;
            case "profile_picture_url": profilePictureBaseUrl = new ByteArray(value); break;
            case "auto_update_url": autoUpdateUrl = new ByteArray(value); break;
            case "money_transfer": {
                // An empty value resets both parts, to "" and 0.
                InetSocketAddress a = address(value);
                moneyTransferIP = new ByteArray(a == null ? "" : a.getHostString());
                moneyTransferPort = a == null ? 0 : a.getPort();
                break;
            }
            case "operator_name": operatorName = value; break;
            case "switch": {
                InetSocketAddress a = address(value);
                switchIp = a == null ? "0.0.0.0" : a.getHostString();
                switchPort = a == null ? 0 : a.getPort();
                break;
            }
            case "signalling_protocols":
                // name:host:port|host:port,name:host:port
                for (String p : list(value)) {
                    int c = p.indexOf(':');
                    if (c <= 0) throw new IOException("bad signalling protocol: " + p);
                    SignalingProtocol sp = new SignalingProtocol(p.substring(0, c));
                    for (String a : p.substring(c + 1).split("\\|")) {
                        InetSocketAddress addr = address(a);
                        if (addr != null) sp.addressList.add(addr);
                    }
                    // Appends, so a second signalling_protocols line adds to the protocols of the
                    // first.
                    signalingProtocols.add(sp);
                }
                break;
            case "topup_server": topUpServer = address(value); break;
            case "sms_server": smsServer = address(value); break;
            case "login_url_prefix": loginUrlPrefix = value; break;
            case "rate_enabled": rateEnabled = flag(value); break;
            case "reregister_on_network": reregisterOnNetwork = flag(value); break;
            default:
                // keys of later versions are ignored
                break;
        }
    }

    private static boolean flag(String v) {
        // Anything else, including "0", "false" or an empty value, is false; "TRUE" and "Yes"
        // count as true.
        return v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes");
    }

    private static int number(String v) throws IOException {
        try {
            // An empty value gives 0, so "host:" yields port 0.
            return v.length() == 0 ? 0 : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new IOException("bad number: " + v);
        }
    }

    private static List<String> list(String v) {
        List<String> l = new ArrayList<String>();
        // Empty and blank items are dropped: "a, ,b," gives [a, b].
        for (String s : v.split(",")) {
            if (s.trim().length() > 0) l.add(s.trim());
        }
        return l;
    }

    /** "host:port"; an empty value gives null. */
    static InetSocketAddress address(String v) throws IOException {
        if (v.length() == 0) return null;
        // Splits at the last ':'. InetSocketAddress tries to resolve a host name, and a port
        // outside 0 to 65535 makes it throw IllegalArgumentException.
        int c = v.lastIndexOf(':');
        if (c <= 0) throw new IOException("bad address: " + v);
        return new InetSocketAddress(v.substring(0, c), number(v.substring(c + 1)));
    }

    public boolean isSwitchIpIntAndPortInvalid() {
        return switchIp == null || switchIp.length() == 0 || switchIp.equals("0.0.0.0") || switchPort <= 0 || switchPort > 65535;
    }

    public SignalingProtocol getCurrentSignalingProtocol() {
        // With no protocols, a new udp protocol is built on each call; its address list is empty
        // when the switch is invalid, so callers may get no address to try.
        if (signalingProtocols.isEmpty()) {
            SignalingProtocol sp = new SignalingProtocol("udp");
            if (!isSwitchIpIntAndPortInvalid()) {
                sp.addressList.add(new InetSocketAddress(switchIp, switchPort));
            }
            return sp;
        }
        // Rechecks the bound and falls back to the first protocol.
        return signalingProtocols.get(currentProtocol < signalingProtocols.size() ? currentProtocol : 0);
    }

    public int getSignalingProtocolCount() {
        return signalingProtocols.size();
    }

    public void setCurrentSignalingProtocol(int index) {
        // An index out of range, including any index while the list is empty, resets the cursor to
        // 0.
        currentProtocol = (index >= 0 && index < signalingProtocols.size()) ? index : 0;
    }
}
