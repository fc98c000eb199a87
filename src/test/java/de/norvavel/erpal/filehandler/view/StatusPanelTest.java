package de.norvavel.erpal.filehandler.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.norvavel.erpal.filehandler.applet.FileHandlerApplet;
import de.norvavel.erpal.filehandler.manager.LogManager;

import java.awt.Component;

import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class StatusPanelTest {

    @Test
    public void theAppletShowsItsStatusPanelWithoutBeingResized() throws Exception {
        final FileHandlerApplet applet = new FileHandlerApplet();
        final JFrame frame = new JFrame();
        // a host shows the applet and calls init() on the event thread
        SwingUtilities.invokeAndWait(() -> {
            frame.add(applet);
            frame.setSize(600, 300);
            frame.setVisible(true);
            applet.init();
        });
        SwingUtilities.invokeAndWait(() -> {
        });
        Component statusPanel = applet.getContentPane().getComponent(0);
        assertTrue(statusPanel.getWidth() > 0 && statusPanel.getHeight() > 0);
        frame.dispose();
    }

    @Test
    public void theProgressBarShowsProgressAndStatus() throws Exception {
        StatusPanel statusPanel = new StatusPanel();
        JTextArea statusTextArea = (JTextArea) ((JScrollPane) statusPanel.getComponent(0)).getViewport().getView();
        JProgressBar progressBar = (JProgressBar) statusPanel.getComponent(1);
        LogManager logManager = new LogManager();
        logManager.setStatusPanel(statusPanel);

        logManager.status("Uploading report.txt", 0);
        SwingUtilities.invokeAndWait(() -> {
        });
        assertFalse(progressBar.isIndeterminate());
        assertEquals(0, progressBar.getValue());
        assertEquals("0%", progressBar.getString());

        logManager.status(42);
        SwingUtilities.invokeAndWait(() -> {
        });
        assertFalse(progressBar.isIndeterminate());
        assertEquals(42, progressBar.getValue());
        assertEquals("42%", progressBar.getString());

        logManager.status("", "Ready");
        SwingUtilities.invokeAndWait(() -> {
        });
        assertTrue(progressBar.isIndeterminate());
        assertEquals("Ready", progressBar.getString());
        assertEquals("Uploading report.txt\n", statusTextArea.getText());
    }

}
