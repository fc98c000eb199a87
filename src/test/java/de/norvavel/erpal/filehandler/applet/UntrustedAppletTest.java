package de.norvavel.erpal.filehandler.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.security.Permission;
import java.security.Policy;
import java.security.ProtectionDomain;

import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Runs in a JVM of its own (surefire does not reuse forks): the applet's classes must not be initialized with
 * permissions before.
 */
public class UntrustedAppletTest {

    @Test
    public void anUntrustedAppletAsksTheUserToTrustIt() throws Exception {
        FileHandlerApplet applet = new FileHandlerApplet();
        applet.init();
        SwingUtilities.invokeAndWait(() -> {
        });
        // the host's sandbox: the applet's own code gets no permission
        final ProtectionDomain appletDomain = FileHandlerApplet.class.getProtectionDomain();
        Policy.setPolicy(new Policy() {
            @Override
            public boolean implies(final ProtectionDomain domain, final Permission permission) {
                return domain != appletDomain;
            }
        });
        System.setSecurityManager(new SecurityManager());

        applet.setConfiguration("http://localhost/documents/a.txt", "a.txt", "http://localhost/upload/a.txt", "document");
        SwingUtilities.invokeAndWait(() -> {
        });
        Container statusPanel = (Container) applet.getContentPane().getComponent(0);
        String statusText = ((JTextArea) ((JScrollPane) statusPanel.getComponent(0)).getViewport().getView()).getText();
        assertTrue(statusText.contains("You haven't trusted this applet. Please restart your browser and trust the applet."));
        assertEquals("Ready", ((JProgressBar) statusPanel.getComponent(1)).getString());
    }

}
