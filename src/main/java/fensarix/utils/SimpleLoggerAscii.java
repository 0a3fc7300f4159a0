package fensarix.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

/**
 * Handles simple logging to a text-based file.<br />
 */
public class SimpleLoggerAscii
    implements Logger {

    /**
     * Both streams are null when no file was given; every method then only checks state and writes
     * nothing.
     */
    private final PrintStream m_objPS;
    private final FileOutputStream m_objFS;
    private long m_lLastTimestamp = 0L;
    private boolean m_bStarted = false;
    private boolean m_bFinished = false;

    public SimpleLoggerAscii(final File file)
        throws FileNotFoundException {
        if (file == null) {
            m_objFS = null;
            m_objPS = null;
        } else {
            m_objFS = new FileOutputStream(file);
            m_objPS = new PrintStream(m_objFS);
        }
    }

    /**
     * Writes a date header at most once per 20 seconds, and only before warnings, errors and the
     * start header.
     */
    private void timeStamp() {
        if (m_objPS == null) return;
        if ((System.currentTimeMillis() - m_lLastTimestamp) > 20000) {
            m_objPS.println();
            m_objPS.println("" + (new Date()).toString());
            m_objPS.println();
            m_lLastTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * Every write needs doStart first and fails after doEnd.
     */
    private void checkState() {
        if (!m_bStarted) throw new IllegalStateException("Logger not started" );
        if (m_bFinished) {
            throw new IllegalStateException("Logger already finished.");
        }
    }

    /**
     * Adds a comment to the auditing (not an error!)
     * @param message Comment to display in log
     */
    public synchronized void addComment(final String message) {
        checkState();
        if (m_objPS == null) return;
        m_objPS.println(message);
    }

    /**
     * Adds a warning to the auditing
     * @param message Warning text to display in log
     */
    public synchronized void addWarning(final String message) {
        checkState();
        if (m_objPS == null) return;
        timeStamp();
        m_objPS.println("WARNING: " + message);
    }

    /**
     * Logs an error message
     * @param message Error text to display in log
     */
    public synchronized void addError(final String message) {
        checkState();
        if (m_objPS == null) return;
        timeStamp();
        m_objPS.println("ERROR: " + message);
    }

    /**
     * Logs exception
     * @param exception Exception to display in log
     */
    public synchronized void addError(final Exception exception) {
        checkState();
        if (m_objPS == null) return;
        timeStamp();
        m_objPS.println("EXCEPTION ENCOUNTERED:");
        exception.printStackTrace(m_objPS);
    }

    /**
     * Starts the log and writes the header
     * @param header Header line to write
     * @param description Description (not written)
     */
    public void doStart(final String header, final String description) {
        // doStart may be called only once, and never after doEnd.
        if (m_bStarted) throw new IllegalStateException("Logger already started" );
        if (m_bFinished) {
            throw new IllegalStateException("Logger already finished.");
        }
        m_bStarted = true;
        if (m_objPS == null) return;
        m_objPS.println(header);
        timeStamp();
    }

    /**
     * Writes the closing message and closes the log file
     * @param message Closing message
     * @param exception Exception to display in log, if any
     */
    public synchronized void doEnd(final String message, final Exception exception) {
        checkState();
        if (m_objPS == null) return;
        // Runs before m_bFinished is set, because addComment and addError call checkState.
        addComment(message);
        if (exception != null) addError(exception);
        m_objPS.println("" + (new Date()).toString());
        // With no file, the early return above leaves the logger unfinished, so it can still be
        // written to after doEnd.
        m_bFinished = true;
        m_objPS.close();
        try { m_objFS.close(); } catch (IOException ex) {/*ignore*/}
    }


    public synchronized void addHTML(final String html) {
        // nothing
    }


}
