/*
 * Tests two number helpers. AppUtil.normalizeNumber turns chat and SMS targets into bare digits
 * with a country prefix when it can tell one from the user's own number.
 * PhoneNumberFormatter.format builds the call-through dial string from the access number kept in
 * the "MobileDialer" preferences, as plain text or URI-encoded.
 */
package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NumberFormattingTest {

    /**
     * The expected national result below replaces the leading 0 with 880, the digits this own
     * number begins with.
     */
    private static final String OWN = "8801711000000";

    // normalising (IM chat and SIP SMS targets)

    @Test
    public void internationalPrefixesAreDropped() {
        // A plus sign or a 00 prefix is dropped, along with spaces and dashes.
        assertEquals("447700900123", AppUtil.normalizeNumber("+44 7700 900123", OWN));
        assertEquals("447700900123", AppUtil.normalizeNumber("0044-7700-900123", OWN));
    }

    @Test
    public void nationalNumberGetsOwnCountryPrefix() {
        assertEquals("8801812345678", AppUtil.normalizeNumber("01812-345678", OWN));
    }

    @Test
    public void nationalNumberStaysWhenPrefixCannotBeTold() {
        assertEquals("0123", AppUtil.normalizeNumber("0123", OWN));
        // With the own value "alice", no digits give a prefix, so the number is returned
        // unchanged.
        assertEquals("01812345678", AppUtil.normalizeNumber("01812345678", "alice"));
    }

    @Test
    public void userNameIsOnlyTrimmed() {
        // Text that is not a number keeps its letters and loses only surrounding spaces.
        assertEquals("alice", AppUtil.normalizeNumber(" alice ", OWN));
    }

    // formatting (call-through dial string)

    private static SharedPreferences prefs(String access) {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        // clear() removes values left by an earlier test, and commit() writes synchronously so the
        // formatter sees the new value.
        prefs.edit().clear().putString("access", access).commit();
        return prefs;
    }

    @Test
    public void numberIsDialledThroughAccessNumberAfterPause() {
        // Gives the access number, a comma, then the target digits with the plus kept and
        // parentheses and spaces removed.
        assertEquals("0800555,+4477009", PhoneNumberFormatter.format("+44 (770) 09", prefs("0800555"), false));
    }

    @Test
    public void withoutAccessNumberTheNumberIsDialledDirectly() {
        // An empty access number gives just the digits of the target.
        assertEquals("01711000000", PhoneNumberFormatter.format("01711-000000", prefs(""), false));
    }

    @Test
    public void uriFormIsEncoded() {
        // In URI form the comma becomes %2C and the plus is left as it is.
        assertEquals("0800555%2C+4477009", PhoneNumberFormatter.format("+4477009", prefs("0800555"), true));
    }
}
