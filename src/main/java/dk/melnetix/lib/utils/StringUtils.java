/*
 * Static string helpers: turn detected links into HTML anchors, capitalize the first character,
 * and strip all but a few character kinds.
 */
package dk.melnetix.lib.utils;

import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify;

public class StringUtils {

    public static String linkify(String text) {
        SpannableString ss = new SpannableString(text);
        Linkify.addLinks(ss, Linkify.ALL);

        // The loop relies on these spans coming in ascending, non-overlapping order, because
        // cursor only moves forward.
        URLSpan[] urls = ss.getSpans(0, ss.length(), URLSpan.class);
        StringBuilder builder = new StringBuilder(text.length());

        //replace url char arrays with html links
        int begin, end, cursor = 0;
        for (URLSpan span : urls) {
            begin = ss.getSpanStart(span);
            end = ss.getSpanEnd(span);
            builder.append(text.substring(cursor, begin));

            String t = text.substring(begin, end);
            String link = "<a href=\"" + span.getURL() + "\">" + t + "</a>";
            builder.append(link);
            cursor = end;
        }
        builder.append(text.substring(cursor, text.length()));
        return builder.toString();
    }

    public static String firstToUpperCase(String text) {
        // null and "" come back unchanged; "abc" gives "Abc".
        if (text != null && text.length() > 0) {
            text = Character.toUpperCase(text.charAt(0)) + text.substring(1);
        }
        return text;
    }

    public static String filterString(String input) {
        StringBuilder buffer = new StringBuilder();
        for (int i=0;i<input.length();i++) {
            char c = input.charAt(i);
            // Keeps letters, digits, space characters and '*'; "a-b *c!" gives "ab *c".
            if (Character.isLetterOrDigit(c) || Character.isSpaceChar(c) || c == '*') {
                buffer.append(c);
            }
        }
        return buffer.toString();
    }

}
