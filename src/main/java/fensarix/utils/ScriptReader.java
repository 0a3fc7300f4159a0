package fensarix.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Reads a script file and provides values to a user to configure behaviour
 * of application from a file, rather than groups of static final variables
 * and block by block compilation with different options set.<br />
 */
@SuppressWarnings("unchecked")
public final class ScriptReader
    extends BufferedReader {

    /**
     * Keys are stored in uppercase, so lookups ignore case; a later line with the same key
     * replaces the earlier one.
     */
    private final Map m_map = new HashMap();

    /**
     * Reads all key=value lines from the given reader, then closes it.
     *
     * @throws IOException if problems reading the script exist.
     */
    public ScriptReader(final Reader in,
                        final String[] args)
        throws IOException {
        super(in);
        readIn(args);
        close();
    }


    /**
     * Blank lines, '#' lines and "REM " lines are skipped, and a line whose '=' is missing or
     * first is reported to stderr and ignored.
     */
    private void readIn(final String[] args)
        throws IOException {
        String line = null;
        while ( (line = readLine()) != null) {
            line = line.trim();
            if ( "".equals(line)
              || line.charAt(0) == '#'
              || line.toUpperCase().startsWith("REM ") ) continue;
            final int eq = line.indexOf('=');
            if (eq < 1) {
                System.err.println(
                    "Cannot understand script line: \"" + line + "\"");
                continue;
            }
            final String key = line.substring(0, eq).trim().toUpperCase();
            String value = "";
            if (eq < (line.length() - 1)) {
                // The value is trimmed, so surrounding spaces are lost unless the value is quoted.
                value = line.substring(eq + 1).trim();
            }
            // A quoted value is taken literally, with no $ substitution.
            if ( value.length() > 1
              && value.startsWith("\"")
              && value.endsWith("\"") ) {
                value = value.substring(1, value.length() - 1);
            } else if (value.indexOf('$') >= 0) {
                // Runs from the highest index down so that "$1" doesn't match the front of "$12";
                // args[0] is never substituted, and the quoteReplacement call keeps '$' and '\' in
                // arguments literal.
                for (int i = args.length-1; i > 0; i--)
                    value = value.replaceAll("\\$" + i, Matcher.quoteReplacement(args[i]));
                if (value.indexOf("$DATE") >= 0) {
                    final Calendar calendar = Calendar.getInstance();
                    // Builds yyyymmdd as a number, for example 2024*10000 + 3*100 + 5 gives
                    // 20240305.
                    final int date = calendar.get(Calendar.YEAR) * 10000
                                   + (calendar.get(Calendar.MONTH) + 1) * 100
                                   + calendar.get(Calendar.DATE);
                    value = value.replaceAll("\\$DATE", "" + date);
                }
            }
            m_map.put(key, value);
        }
    }

    /**
     * Read a String value from the script file.
     * @param key Key of value to read.
     * @param def Default value to return.
     * @return String read from file, or def if unable to locate.
     */
    public String get(String key, String def) {
        key = key.toUpperCase();
        final String value = (String)m_map.get(key);
        return value == null ? def : value;
    }

    /**
     * Read a integer value from the script file.
     * @param key Key of value to read.
     * @param def Default value to return.
     * @return Integer read from file, or def if unable to locate.
     */
    public int getInt(String key, int def) {
        key = key.toUpperCase();
        final String value = (String)m_map.get(key);
        try {
            return value == null ? def : Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    /**
     * Read a boolean value from the script file.
     * @param key Key of value to read.
     * @param def Default value to return.
     * @return Boolean read from file, or def if unable to locate.
     */
    public boolean getBoolean(String key, boolean def) {
        key = key.toUpperCase();
        String value = (String)m_map.get(key);
        if (value == null) return def;
        value = value.toUpperCase();
        // An empty value or one starting with F or 0 is false; one starting with T, Y or another
        // digit is true; anything else is false.
        if ("".equals(value) || value.charAt(0) == 'F' || value.charAt(0) == '0')
            return false;
        if (value.charAt(0) == 'T' || value.charAt(0) == 'Y'
         || Character.isDigit(value.charAt(0))) return true;
        return false;
    }



}
