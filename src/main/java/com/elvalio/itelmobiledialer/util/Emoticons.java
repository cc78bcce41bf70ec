package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.elvalio.mobiledialer.inaani.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The emoticons of the picker, and the drawing of their codes in message text.
 */
public class Emoticons {

    /** Indexed by the id the emoticon pad reports. */
    public static final List<Emoticon> list = Collections.unmodifiableList(Arrays.asList(
            new Emoticon(":)", R.drawable.emoticon_smile),
            new Emoticon(":(", R.drawable.emoticon_sad),
            new Emoticon(";)", R.drawable.emoticon_wink),
            new Emoticon(":D", R.drawable.emoticon_laugh),
            new Emoticon(":P", R.drawable.emoticon_tongue),
            new Emoticon(":O", R.drawable.emoticon_surprised),
            new Emoticon(":'(", R.drawable.emoticon_cry),
            new Emoticon("<3", R.drawable.emoticon_heart)));

    /** The text with every emoticon code drawn as its image; the longest code wins at a position. */
    public static CharSequence applyEmoticons(Context context, String text) {
        // text must not be null.
        SpannableString spannable = new SpannableString(text);
        int i = 0;
        while (i < text.length()) {
            Emoticon match = null;
            for (Emoticon emoticon : list) {
                if (text.startsWith(emoticon.code, i)
                        && (match == null || emoticon.code.length() > match.code.length())) {
                    match = emoticon;
                }
            }
            if (match == null) {
                // With no code at this position, move on by one character.
                i++;
            } else {
                spannable.setSpan(new ImageSpan(context, match.icon, ImageSpan.ALIGN_BOTTOM), i,
                        i + match.code.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Jumping past the matched code keeps spans from overlapping; e.g. ":)" at 0 means
                // the next check starts at 2.
                i += match.code.length();
            }
        }
        return spannable;
    }
}
