/*
 * Static helpers that each bundle a short call sequence: appending strings to a caller's
 * StringBuilder and returning or logging it, building Intents, list items and map entries, and
 * small integer or float arithmetic. The methods share no state and work only on their arguments,
 * so any builder, list, map or set passed in is changed in place for the caller.
 */
package app.util.common.shared;

import android.content.Intent;
import android.util.Log;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvalio.itelmobiledialer.ims.IMSFragmentActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.AppUtil;
import com.elvalio.itelmobiledialer.util.ListItem;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;

/**
 * Shared helpers for common app operations.
 */
public class AppUtils {

    /**
     * Linear mapping; for example v=5, min=2, scale=10 and offset=1 gives (5-2)*10+1 = 31.
     */
    public static float mapValue(float v, float min, float scale, float offset) {
        return (v - min) * scale + offset;
    }

    /**
     * The result lies in [base, base + varying), as nextRandom() is non-negative. A varying of
     * zero throws ArithmeticException.
     */
    public static int randomInRange(int varying, int base) {
        return AppUtil.nextRandom() % varying + base;
    }

    /**
     * Text goes onto the caller's builder, so anything already in it is part of the returned
     * string and the builder keeps the new text afterwards.
     */
    public static String appendTwo(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }

    public static String appendThree(StringBuilder sb, String first, String second, String third) {
        sb.append(first);
        sb.append(second);
        sb.append(third);
        return sb.toString();
    }

    public static String appendPositionDescription(XmlPullParser parser, StringBuilder sb, String suffix) {
        sb.append(parser.getPositionDescription());
        sb.append(suffix);
        return sb.toString();
    }

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder().append(text);
    }

    // Stores the list under the key and returns a new list holding the first value
    public static ArrayList putListAndStartNew(int key, HashMap map, ArrayList list, int capacity, String firstValue) {
        // The old list is stored before the new one is made, and a key already in the map is
        // replaced. Capacity only presizes the new list; a negative capacity throws
        // IllegalArgumentException.
        map.put(key, list);
        ArrayList newList = new ArrayList<>(capacity);
        newList.add(firstValue);
        return newList;
    }

    // Adds the value, stores the other list under the key and returns a new empty list
    public static ArrayList addPutAndStartNew(ArrayList list, String value, int key, HashMap map, ArrayList listToStore, int capacity) {
        // The value goes into list, but listToStore is what the map receives; the stored list
        // holds the value only when both arguments are the same object.
        list.add(value);
        map.put(key, listToStore);
        return new ArrayList<>(capacity);
    }

    public static void setTextColorResource(IMSFragmentActivity activity, int colorRes, TextView view) {
        view.setTextColor(activity.getResources().getColor(colorRes));
    }

    public static void appendAndHandle(ByteArray target, ByteArray source, char separator, SIPProvider provider, ByteArray message) {
        // Source and separator are appended to target before the provider is called, and the
        // provider is given message, not target.
        target.append(source);
        target.append(separator);
        provider.handleByteArray(message);
    }

    public static void logDebugWithInt(String message, int value, String tag) {
        // The int is appended straight after the message text, so "count=" and 3 log "count=3"
        // under the tag passed last.
        Log.d(tag, message + value);
    }

    public static void addListItem(String first, String second, int firstValue, int secondValue, ArrayList list) {
        list.add(new ListItem(first, second, firstValue, secondValue));
    }

    public static int scaleDifference(int value, int min, int scale, int divisor) {
        // The subtraction and multiplication happen in int before the division, so truncation
        // happens once, at the end: value 75, min 50, scale 100, divisor 50 gives 25*100/50 = 50.
        // A large product can overflow int, and a divisor of zero throws ArithmeticException.
        return (value - min) * scale / divisor;
    }

    public static void appendAndLogVerbose(StringBuilder sb, String text, String tag) {
        sb.append(text);
        // The whole builder is logged, including anything it held before this call, not just the
        // new text.
        Log.v(tag, sb.toString());
    }

    /**
     * Unlike appendThree, this returns nothing; the caller reads the builder itself.
     */
    public static void appendFour(StringBuilder sb, String first, String second, String third, String fourth) {
        sb.append(first);
        sb.append(second);
        sb.append(third);
        sb.append(fourth);
    }

    public static void appendRemoteAddress(Socket socket, StringBuilder sb, String suffix) {
        // An unconnected socket has no remote address, and StringBuilder appends a null object as
        // "null".
        sb.append(socket.getRemoteSocketAddress());
        sb.append(suffix);
    }

    /**
     * Duplicate strings collapse, so the set grows by between zero and four entries.
     */
    public static void addFour(HashSet set, String first, String second, String third, String fourth) {
        set.add(first);
        set.add(second);
        set.add(third);
        set.add(fourth);
    }

    public static int lengthPlus(String text, int extra) {
        // String.valueOf turns a null into "null", so a null text gives 4 + extra instead of
        // throwing.
        return String.valueOf(text).length() + extra;
    }

    public static Intent intentWithExtra(String action, String key, String value) {
        Intent intent = new Intent(action);
        intent.putExtra(key, value);
        return intent;
    }

    public static Object getAddressAt(StunInfo info, int index) {
        // No link in this chain is checked for null, so a missing protocol or address list throws
        // NullPointerException.
        return info.getCurrentSignalingProtocol().getAddressList().get(index);
    }

    public static String concatWithCapacity(int capacity, String text, int value) {
        // Capacity only presizes the builder; "id=" with 7 gives "id=7" whatever the capacity.
        return new StringBuilder(capacity).append(text).append(value).toString();
    }

    public static String concatInt(String text, int value) {
        return text + value;
    }

    public static String concatFragment(String prefix, Fragment fragment, String suffix) {
        // The fragment is added through its toString(), and a null fragment appears as "null".
        return prefix + fragment + suffix;
    }

    public static String concat(String first, String second) {
        return first + second;
    }
}
