package com.elvalio.itelmobiledialer.util;

/**
 * An emoticon: the code typed in a message and the drawable shown for it.
 */
public class Emoticon {
    /**
     * The code is matched in message text exactly as typed, case included.
     */
    public final String code;
    public final int icon;

    public Emoticon(String code, int icon) {
        this.code = code;
        this.icon = icon;
    }
}
