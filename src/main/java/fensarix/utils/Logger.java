package fensarix.utils;

/**
 * Logger handling of comments, warnings and errors, and their display.<br />
 */
public interface Logger  {

    /**
     * Adds a comment to the auditing (not an error!)
     * @param message Comment to display in log
     */
    public void addComment(String message);

    /**
     * Adds a warning to the auditing
     * @param message Warning text to display in log
     */
    public void addWarning(String message);

    /**
     * Logs an error message
     * @param message Error text to display in log
     */
    public void addError(String message);

    /**
     * Logs exception
     * @param exception Exception to display in log
     */
    public void addError(Exception exception);

    /**
     * Starts the log
     * @param title Title of content
     * @param subTitle Description of content
     */
    public void doStart(String title, String subTitle);

    /**
     * Ends the log
     * @param message Closing message
     * @param exception Exception to display in log, if any
     */
    public void doEnd(String message, Exception exception);

    /**
     * Adds all HTML to output
     * @param html HTML to add
     */
    public void addHTML(String html);



}
