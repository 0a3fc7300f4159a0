/*
 * Splits a character stream into records of pipe-separated string fields, one record per line.
 * readFields pulls characters one at a time through append, which copies them into a growing char
 * buffer and counts delimiters until a line terminator arrives. getFields then cuts that buffer
 * into strings. Single-character fields 0-9 and A-F map to shared constant strings, and short
 * fields equal to the same column of the previous rows reuse that cached String instance. A record
 * whose field count differs from the one given to the constructor raises MalformedRecordException
 * with its line number.
 */
package fensarix.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads pipe-delimited records, one per line.<br />
 */
public final class PipeDelimReader
    extends BufferedReader {


    /**
     * Required field count per record; 0 or less disables the check in readFields.
     */
    private final int m_intExpectedFields;



    /**
     * Counts every character taken from the stream, terminators included.
     */
    private long m_lngCharsRead = 0;
    private int m_intLinesRead = 0;

/**
 * Set to the first of '\n' or '\r' seen. Only that character ends records afterwards and the other
 * is dropped, so with "a|b\r\n" lines each record ends at '\r' and the following '\n' is skipped.
 */
private int lineTerminator = -1;
    /**
     * Holds the current line without its terminator, followed by a '\0' marker that getFields
     * treats as the last delimiter.
     */
    private char[] m_buffer = new char[20];
    private int m_intBufferPtr = 0;
    /**
     * Fields in the current line: one per '|' plus one at the terminator, so an empty line yields
     * one empty field.
     */
    public int m_intFields = 0;

    private static final String[] numBuffer =
{"0","1","2","3","4","5","6","7","8","9"};

/**
 * Per-column cache of fields of at most 16 characters, compared by fieldMatch against the next
 * row.
 */
private String[] m_strsPrevRow = null;
private boolean m_bUsePrevRowBuffering = true;

    /**
     * Creates new reader
     * @param reader Reader to wrap
     * @param expectedFields Number of fields each record must have; 0 for any
     */
    public PipeDelimReader(final Reader reader, final int expectedFields) {
        super(reader, 32768);
        m_intExpectedFields = expectedFields;
    }


    /**
     * Creates new reader
     * @param reader Reader to wrap
     */
    public PipeDelimReader(final Reader reader) {
        this(reader, 0);
    }


    /**
     * Returns number of characters read so far
     * @return Number of characters read
     */
    public long getCharsRead() {
        return m_lngCharsRead;
    }


    public int getLineNumber() {
        return m_intLinesRead;
    }


    public void setRowBuffering(final boolean val) {
        // Turning buffering off drops the cache; turning it back on lets getFields build a fresh
        // one.
        if (!val && m_strsPrevRow != null) m_strsPrevRow = null;
        m_bUsePrevRowBuffering = val;
    }


    /**
     * Reads a series of fields.
     * @return Array of fields from one line if read; null if end of stream
     */
    public final String[] readFields()
        throws IOException {

        // Both are reset so each line overwrites the previous one in the same buffer.
        m_intBufferPtr = 0;
        m_intFields = 0;
        int c;

        while ((c = super.read()) != -1) {
            m_lngCharsRead++;
            if (append((char) c)) {
                final String[] retval = getFields();
                // On the failing line m_intLinesRead has already been incremented, so the
                // exception carries that line's 1-based position.
                if (m_intExpectedFields > 0
                 && m_intExpectedFields != retval.length) {
                    throw new MalformedRecordException(
                        "Expected " + m_intExpectedFields
                      + " field(s); got " + retval.length + ".",
                        getLineNumber());
                }
                return retval;
            }
        }
        close();
        return null;
    }

    public void close()
        throws IOException {
        // A null buffer marks the reader closed, so the close made by readFields at end of stream
        // and any later call run only once.
        if (m_buffer == null) return;
        super.close();
        m_buffer = null;
    }

    private boolean append(final char c) {

        if (c == '\n' || c == '\r') {
            if (lineTerminator == -1) lineTerminator = c;
            if (c == lineTerminator) {
                m_intFields++;
                m_intLinesRead++;
                m_buffer[m_intBufferPtr] = '\0';
                return true;
            }
        } else {
            if (c == '|') m_intFields++;
            // Grows by 20 once two slots remain, keeping room for the '\0' marker and for
            // getFields reading one character past a field start; a 20-char buffer becomes 40 when
            // the pointer reaches 18.
            if (m_intBufferPtr >= m_buffer.length - 2) {
                final char[] nBuffer = new char[m_buffer.length + 20];
                System.arraycopy(m_buffer, 0, nBuffer, 0, m_buffer.length);
                m_buffer = nBuffer;
            }
            m_buffer[m_intBufferPtr++] = c;
        }
        return false;
    }

    private String[] getFields() {
        final String[] retval = new String[m_intFields];
        // A change in field count replaces the cache, so values are reused only between rows with
        // the same number of fields.
        if ( m_bUsePrevRowBuffering
          && (m_strsPrevRow == null || m_strsPrevRow.length != m_intFields) )
            m_strsPrevRow = new String[m_intFields];

        int startPtr = 0;

        for(int i = 0; i < m_intFields; i++) {
            // startPtr always points at a field's first character; each branch moves it past the
            // field and its delimiter.
            if (m_buffer[startPtr] == '|' || m_buffer[startPtr] == '\0') {
                retval[i] = "";
                startPtr++;
            } else if ( (m_buffer[startPtr+1] == '|'
                      || m_buffer[startPtr+1] == '\0')
                      && m_buffer[startPtr] >= '0'
                      && m_buffer[startPtr] <= '9' ) {
                // A lone digit such as "7" followed by '|' becomes the shared constant string, and
                // startPtr advances by two.
                retval[i] = numBuffer[m_buffer[startPtr] - '0'];
                startPtr += 2;
            } else if ( (m_buffer[startPtr+1] == '|'
                      || m_buffer[startPtr+1] == '\0')
                      && m_buffer[startPtr] == 'A' ) {
                retval[i] = "A";
                startPtr += 2;
            } else if ( (m_buffer[startPtr+1] == '|'
                      || m_buffer[startPtr+1] == '\0')
                      && m_buffer[startPtr] == 'B' ) {
                retval[i] = "B";
                startPtr += 2;
            } else if ( (m_buffer[startPtr+1] == '|'
                      || m_buffer[startPtr+1] == '\0')
                      && m_buffer[startPtr] == 'C' ) {
                retval[i] = "C";
                startPtr += 2;
            } else if ( (m_buffer[startPtr+1] == '|'
                      || m_buffer[startPtr+1] == '\0')
                      && m_buffer[startPtr] == 'D' ) {
                retval[i] = "D";
                startPtr += 2;
            } else if ( (m_buffer[startPtr+1] == '|'
                      || m_buffer[startPtr+1] == '\0')
                      && m_buffer[startPtr] == 'E' ) {
                retval[i] = "E";
                startPtr += 2;
            } else if ( (m_buffer[startPtr+1] == '|'
                      || m_buffer[startPtr+1] == '\0')
                      && m_buffer[startPtr] == 'F' ) {
                retval[i] = "F";
                startPtr += 2;
            } else {
                // reuse the previous row's String if this field is identical
                if (m_bUsePrevRowBuffering) {
                    final String prevField = fieldMatch( startPtr, i );
                    if (prevField != null) {
                        retval[i] = prevField;
                        // Skips the matched characters plus the delimiter after them.
                        startPtr += prevField.length() + 1;
                        continue;
                    }
                }

                // The search starts at j = 1 because this branch runs only when the first
                // character is neither '|' nor '\0'.
                for (int j = 1; j < (m_buffer.length - startPtr); j++) {
                    if (m_buffer[startPtr+j] == '|'
                     || m_buffer[startPtr+j] == '\0') {
                        retval[i] = new String(m_buffer, startPtr, j);
                        if ( m_bUsePrevRowBuffering
                          && retval[i].length() <= 16 )
                            m_strsPrevRow[i] = retval[i];
                        startPtr += j + 1;
                        break;
                    }
                }
            }
        }
        return retval;
    }

    private String fieldMatch(final int prevPtr, final int fieldNo) {
        if (m_strsPrevRow == null) return null;
        if (m_strsPrevRow.length <= fieldNo) return null;
        final String prevField = m_strsPrevRow[fieldNo];
        if (prevField == null) return null;
        // Too little buffer left for the cached text plus a delimiter means no match.
        if ((m_buffer.length - prevPtr) <= prevField.length()) return null;
        // The cached text must end exactly at a delimiter, so "AB" does not match the start of
        // "ABC".
        if ( m_buffer[prevPtr + prevField.length()] != '|'
          && m_buffer[prevPtr + prevField.length()] != '\0' ) return null;
        for (int i = (prevField.length() - 1); i >= 0; i--) {
            if ( prevField.charAt(i) != m_buffer[prevPtr + i] ) return null;
        }
        return prevField;
    }






    public static class MalformedRecordException
        extends IOException {
        /**
         * 1-based line number of the record that failed.
         */
        public final int lineNumber;
        public MalformedRecordException(
                final String message,
                final int lineNumber) {
            super(message);
            this.lineNumber = lineNumber;
        }
    }



}
