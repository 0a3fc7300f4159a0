package fensarix.utils;

import java.util.ArrayList;
import java.util.regex.Pattern;

public final class StringUtils {

    private StringUtils() {}



    /**
     * Platform line separator, read once when the class loads.
     */
    public static final String eol = System.getProperty("line.separator");

    /**
     * Returns true if string is null or empty
     * @param text String to check
     * @return true if string is null or empty
     */
    public static final boolean isEmpty(final String text) {
        // Only null and "" count as empty; whitespace does not.
        return text == null || "".equals(text);
    }

    /**
     * Returns empty for any null objects passed in (converse to what
     * is usually expected!)
     * @param text String to check
     * @return empty string if text is null, otherwise text
     */
    public static final String safe(final String text) {
        return text == null ? "" : text;
    }

    /**
     * Returns null for any empty strings passed in (converse to what
     * is usually expected!)
     * @param text String to check
     * @return null if text is empty, otherwise text
     */
    public static final String unsafe(final String text) {
        // Null input returns null too.
        return "".equals(text) ? null : text;
    }

    public static final int CASE_DEFAULT = 0;
    public static final int CASE_UPPER = 1;
    public static final int CASE_LOWER = 2;

    /**
     * Indexed by the CASE_ constants.
     */
    public static final String[] CASE_LIST = {"DEFAULT","UPPER","LOWER"};


    /**
     * Any value other than CASE_UPPER or CASE_LOWER returns the text unchanged.
     */
    public static final String caseConvert(final String text, final int textCase) {
        if (text == null) return null;

        switch (textCase) {
            case CASE_UPPER:
                return text.toUpperCase();

            case CASE_LOWER:
                return text.toLowerCase();

            default:
                return text;
        }
    }

    /**
     * True for text of two or more chars that starts and ends with a single quote, for example
     * "''".
     */
    public static final boolean isSQLString(final String text) {
        return (text != null
             && text.length() >= 2
             && text.charAt(0) == '\''
             && text.charAt(text.length()-1) == '\'');
    }

    /**
     * Removes pipe characters from the SQL string, doubles single quotes,
     * and adds single quotes around the passed-in text.
     * @param text String to filter
     * @return filtered String
     */
    public static final String sqlFilter(final String text) {
        // Null and "" come back as SQL NULL, as an empty bound value is stored.
        if (isEmpty(text)) return "NULL";

        // Common one-char values return shared literals and skip the buffer.
        if (text.length() == 1) {
            switch (text.charAt(0)) {
                case '0': return "'0'";
                case '1': return "'1'";
                case '2': return "'2'";
                case '3': return "'3'";
                case '4': return "'4'";
                case '5': return "'5'";
                case '6': return "'6'";
                case '7': return "'7'";
                case '8': return "'8'";
                case '9': return "'9'";
                case 'A': return "'A'";
                case 'B': return "'B'";
                case 'C': return "'C'";
                case 'D': return "'D'";
                case 'E': return "'E'";
                case 'F': return "'F'";
            }
        }

        final StringBuffer sb = new StringBuffer(text.length()+2);
        char c = '\0';

        sb.append('\'');
        for (int i = 0; i < text.length(); i++) {
            c = text.charAt(i);
            // Doubling quotes and dropping pipes, "O'B|x" becomes "'O''Bx'"; pipes are dropped
            // because they delimit fields.
            if (c == '\'') sb.append("''");
            else if (c != '|') sb.append(text.charAt(i));
        }
        sb.append('\'');
        return sb.toString();
    }

    private static final Pattern patDQuote = Pattern.compile("''");

    /**
     * Removes the quotation marks from an SQL string and replaces internal
     * doubled single quotes with single quotes.
     * @param text SQL String to filter
     * @return filtered String
     */
    public static final String sqlDeFilter(String text) {
        // Text that isn't quoted comes back unchanged, so a second call on its own output does
        // nothing.
        if (!isSQLString(text)) return text;
        if (text.length() == 2) return "";
        if (text.length() == 3) {
            final char c = text.charAt(1);
            switch (c) {
                case '0': return "0";
                case '1': return "1";
                case '2': return "2";
                case '3': return "3";
                case '4': return "4";
                case '5': return "5";
                case '6': return "6";
                case '7': return "7";
                case '8': return "8";
                case '9': return "9";
                case 'A': return "A";
                case 'B': return "B";
                case 'C': return "C";
                case 'D': return "D";
                case 'E': return "E";
                case 'F': return "F";
            }
        }
        // Strips the outer quotes and then folds "''" back to "'", undoing sqlFilter except for
        // the removed pipes.
        text = text.substring(1, text.length()-1);
        if (text.indexOf('\'') >= 0)
            text = patDQuote.matcher(text).replaceAll("'");
        return text;
    }


    /**
     * Returns index of character inside another string.  This is case
     * insensitive.
     * @param text String to search
     * @param c Character to look for
     * @return index of first occurence of c in text; -1 if not found
     */
    public static final int indexOfIC(final String text, final char c) {
        // Compares after uppercasing the whole text; a null text throws.
        return text.toUpperCase().indexOf(Character.toUpperCase(c));
    }


    /**
     * Returns index of string inside another string.  This is case
     * insensitive.
     * @param text String to search
     * @param subString String to look for
     * @return index of first occurence of subString in text; -1 if not found
     */
    public static final int indexOfIC(final String text, final String subString) {
        return text.toUpperCase().indexOf(subString.toUpperCase());
    }


    /**
     * Converts a string to a "canonical" usable form (is basically an
     * interned String in uppercase).
     * @param text String to canonicalize
     * @return "canonicalized" String
     */
    public static final String canonical(final String text) {
        // Null turns into "", and intern lets equal results be compared with ==.
        return safe(text).trim().toUpperCase().intern();
    }


    /**
     * Splits a string up, generating an array Strings delimited by the delimChar
     * passed in.
     * @param text String to delimit
     * @param delim the character to use as a delimiting character
     * @return array of strings
     */
    public static final String[] breakOn(final String text, final char delim) {
        // Unlike String.split, keeps empty fields at both ends: "a||b|" gives ["a","","b",""], and
        // "" gives [""].
        final ArrayList list = new ArrayList();

        int startIdx = 0;
        final int len = text.length();

        for (int i = 0; i < len; i++) {
            if (text.charAt(i) != delim) continue;
            if (i == startIdx) list.add("");
            else list.add(text.substring(startIdx, i));
            startIdx = i + 1;
        }

        // A delimiter at the end adds a final empty field.
        if (startIdx < len) list.add(text.substring(startIdx));
        else list.add("");

        return (String[])list.toArray(new String[0]);
    }

    /**
     * Pads out string with fill char to reach len characters on the left.
     *
     * @param text Text to pad
     * @param len Length the string must be
     * @param fill Character to use to pad
     * @param elipsis If true, if the string is too long, the
     *                string will be truncated from the left and a "..."
     *                will be prepended to it.
     * @return "padded" String
     */
    public static final String LPad(
            String text,
            int len,
            final char fill,
            final boolean elipsis) {
        text = safe(text);
        if (text.length() == len) return text;
        final StringBuffer sb = new StringBuffer(len);

        if (text.length() > len) {
            // The ellipsis counts toward len, so LPad("abcdef",5,' ',true) gives "...ef"; when len
            // is under 3, plain truncation is used.
            if (elipsis && len >= 3) {
                sb.append("...");
                len -= 3;
            }
            sb.append(text.substring((text.length() - len),  text.length()));
            return sb.toString();
        }

        // Fill goes on the left; a len at or below the text length adds nothing.
        while (sb.length() + text.length() < len) {
            sb.append(fill);
        }

        sb.append(text);

        return sb.toString();
    }

    /**
     * Pads out string with fill char to reach len characters on the right.
     *
     * @param text Text to pad
     * @param len Length the string must be
     * @param fill Character to use to pad
     * @param elipsis If true, if the string is too long, the
     *                string will be truncated and a "..." will be
     *                appended to it.
     * @return "padded" String
     */
    public static final String RPad(
            String text,
            int len,
            final char fill,
            boolean elipsis) {
        text = safe(text);
        if (text.length() == len) return text;
        final StringBuffer sb = new StringBuffer(len);

        if (text.length() > len) {
            // RPad("abcdef",5,' ',true) gives "ab..."; when len is under 3, the ellipsis is
            // dropped and plain truncation is used.
            if (elipsis && len >= 3) len -= 3;
            else elipsis = false;
            sb.append(text.substring(0, len));
            if (elipsis) sb.append("...");
            return sb.toString();
        }

        sb.append(text);

        while (sb.length() < len) {
            sb.append(fill);
        }

        return sb.toString();
    }


}
