/*
 * Bridges commons-logging and the status panel. The Log methods pass straight to a logger obtained
 * for this class, while the status overloads both log a line and post an update to the panel on
 * the Swing event thread. The panel is set later by the applet, and updates that run before then
 * are logged but not shown. The progress argument picks the bar mode: negative for indeterminate,
 * zero to reset, positive for a value.
 */
package de.norvavel.erpal.filehandler.manager;

import de.norvavel.erpal.filehandler.view.StatusPanel;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogManager implements Log {

    private static final Log LOGGER = LogFactory.getLog(LogManager.class);

    private StatusPanel statusPanel;

    public StatusPanel getStatusPanel() {
        return statusPanel;
    }

    public void setStatusPanel(final StatusPanel statusPanel) {
        this.statusPanel = statusPanel;
    }

    @Override
    public boolean isDebugEnabled() {
        // Every level check returns true whatever the underlying logger's level is.
        return true;
    }

    @Override
    public boolean isErrorEnabled() {
        return true;
    }

    @Override
    public boolean isFatalEnabled() {
        return true;
    }

    @Override
    public boolean isInfoEnabled() {
        return true;
    }

    @Override
    public boolean isTraceEnabled() {
        return true;
    }

    @Override
    public boolean isWarnEnabled() {
        return true;
    }

    @Override
    public void trace(Object message) {
        LOGGER.trace(message);
    }

    @Override
    public void trace(Object message, Throwable t) {
        LOGGER.trace(message, t);
    }

    @Override
    public void debug(Object message) {
        LOGGER.debug(message);
    }

    @Override
    public void debug(Object message, Throwable t) {
        LOGGER.debug(message, t);
    }

    @Override
    public void info(Object message) {
        LOGGER.info(message);
    }

    @Override
    public void info(Object message, Throwable t) {
        LOGGER.info(message, t);
    }

    @Override
    public void warn(Object message) {
        LOGGER.warn(message);
    }

    @Override
    public void warn(Object message, Throwable t) {
        LOGGER.warn(message, t);
    }

    @Override
    public void error(Object message) {
        LOGGER.error(message);
    }

    @Override
    public void error(Object message, Throwable t) {
        LOGGER.error(message, t);
    }

    @Override
    public void fatal(Object message) {
        LOGGER.fatal(message);
    }

    @Override
    public void fatal(Object message, Throwable t) {
        LOGGER.fatal(message, t);
    }

    public void status(final String text) {
        // The short overloads fill missing parts with null and progress -1, which makes the bar
        // indeterminate.
        status(text, null, -1);
    }

    public void status(final String text, final String status) {
        status(text, status, -1);
    }

    public void status(final String text, final int progress) {
        status(text, null, progress);
    }

    public void status(final int progress) {
        status(null, null, progress);
    }

    public void status(final String text, final String status, final int progress) {
        // Text and status are joined with ". ", e.g. ("Opening a.txt", "Ready") logs "Opening
        // a.txt. Ready". ("", "Ready") logs ". Ready", and with neither, nothing is logged.
        StringBuilder stringBuilder = new StringBuilder();
        if (text != null && !text.isEmpty()) {
            stringBuilder.append(text);
        }
        if (status != null && !status.isEmpty()) {
            stringBuilder.append(". ").append(status);
        }
        if (stringBuilder.length() > 0) {
            LOGGER.info(stringBuilder.toString());
        }
        // Panel access is deferred to the event thread, and statusPanel is read when the update
        // runs, not when it is posted.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (statusPanel != null) {
                    if (text != null && !text.isEmpty()) {
                        statusPanel.appendInfoText(text);
                    }
                    // -1 from the short overloads spins the bar with status as its text, 0 starts
                    // a fresh determinate bar, and transfer percentages only move the value.
                    if (progress < 0) {
                        statusPanel.setIndeterminate(true, status, progress);
                    } else if (progress == 0) {
                        statusPanel.setIndeterminate(false, status, progress);
                    } else if (progress > 0) {
                        statusPanel.setProgressValue(progress);
                    }
                }
            }
        });
    }

}
