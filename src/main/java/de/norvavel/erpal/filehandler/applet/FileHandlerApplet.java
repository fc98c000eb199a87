/*
 * Embeds the file handler in a web page: it reads four page parameters, builds a configuration
 * from them and hands it to the file manager from a background scheduler. A status panel built on
 * the Swing event thread shows progress. start stores a ready configuration in a volatile field,
 * and a scheduled task polls that field every two seconds and consumes it. stop cancels both the
 * manager's work and the polling. The shared logger sends status messages to the panel once
 * createGui has registered it.
 */
package de.norvavel.erpal.filehandler.applet;

import de.norvavel.erpal.filehandler.configuration.Configuration;
import de.norvavel.erpal.filehandler.manager.FileManager;
import de.norvavel.erpal.filehandler.manager.FileManagerImpl;
import de.norvavel.erpal.filehandler.manager.LogManager;
import de.norvavel.erpal.filehandler.view.StatusPanel;

import java.security.AccessControlException;
import java.security.AccessController;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

public class FileHandlerApplet extends JApplet {

    /**
     * Static and shared by every instance; the manager gets the same instance, so its status
     * messages reach the panel.
     */
    private static final LogManager LOGGER = new LogManager();

    /**
     * Hand-off slot between setConfiguration and the polling task; null means nothing is pending.
     */
    private volatile Configuration configuration;

    private StatusPanel statusPanel;

    private final FileManager fileManager = new FileManagerImpl(LOGGER);

    private final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

    private volatile ScheduledFuture<?> scheduledFuture;

    public FileHandlerApplet() {
    }

    @Override
    public void init() {
        super.init();
        LOGGER.info("FileHandlerApplet: init " + Thread.currentThread().getName());
        // The panel is built on the event dispatch thread, and until that runs, status messages
        // are only logged.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                createGui();
            }
        });
    }

    @Override
    public void destroy() {
        super.destroy();
        LOGGER.info("FileHandlerApplet: destroy " + Thread.currentThread().getName());
    }

    @Override
    public void start() {
        super.start();
        LOGGER.info("FileHandlerApplet: start " + Thread.currentThread().getName());
        // accept HTML parameter configuration
        setConfiguration(getParameter(Configuration.PARAMETER_DOWNLOAD), //
                getParameter(Configuration.PARAMETER_FILENAME), //
                getParameter(Configuration.PARAMETER_UPLOAD), //
                getParameter(Configuration.PARAMETER_UPLOAD_FIELD_NAME));
        // Runs at once, then every two seconds; the task starts each configuration at most once
        // because it clears the slot right after passing it on.
        scheduledFuture = scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (configuration != null) {
                    SecurityManager securityManager = System.getSecurityManager();
                    LOGGER.info("FileHandlerApplet: getSecurityContext " + securityManager.getSecurityContext().toString());
                    LOGGER.info("FileHandlerApplet: getThreadGroup " + securityManager.getThreadGroup().getName());
                    LOGGER.info("FileHandlerApplet: getContext " + AccessController.getContext().toString());
                    fileManager.setConfiguration(configuration);
                    // After this, the manager starts again only when setConfiguration stores a new
                    // ready configuration.
                    configuration = null;
                    fileManager.start();
                }
            }
        }, 0, 2, TimeUnit.SECONDS);
    }

    @Override
    public void stop() {
        super.stop();
        LOGGER.info("FileHandlerApplet: stop " + Thread.currentThread().getName());
        fileManager.cancel();
        if (scheduledFuture != null) {
            synchronized (scheduledFuture) {
                scheduledFuture.cancel(true);
            }
            scheduledFuture = null;
        }
    }

    /**
     * Only a configuration whose four values are all non-empty replaces the pending one. An
     * incomplete one is logged and dropped, and any earlier pending value stays in place.
     */
    public void setConfiguration(final String downloadUrl, final String filename, final String uploadUrl, final String uploadFieldName) {
        try {
            LOGGER.info("FileHandlerApplet: setConfiguration " + Thread.currentThread().getName());
            Configuration config = new Configuration(downloadUrl, filename, uploadUrl, uploadFieldName);
            LOGGER.info("FileHandlerApplet: Configuration " + config);
            if (config.isReady()) {
                configuration = config;
            }
        } catch (ExceptionInInitializerError e) {
            // Creating the first Configuration runs its static initializer, which creates a folder
            // in the user's home. If that is denied, the first attempt fails with
            // ExceptionInInitializerError and later ones with NoClassDefFoundError, so the catches
            // show the same hint.
            LOGGER.error(e);
            LOGGER.status("You haven't trusted this applet. Please restart your browser and trust the applet.", "Ready");
        } catch (NoClassDefFoundError e) {
            LOGGER.error(e);
            LOGGER.status("You haven't trusted this applet. Please restart your browser and trust the applet.", "Ready");
        } catch (AccessControlException e) {
            LOGGER.error(e);
            LOGGER.status("You haven't trusted this applet. Please restart your browser and trust the applet.", "Ready");
        }
    }

    public boolean isAlive() {
        return true;
    }

    @Override
    public String[][] getParameterInfo() {
        return Configuration.PARAMETER_INFO;
    }

    @Override
    public String getAppletInfo() {
        return Configuration.INFO;
    }

    /**
     * Registers the panel with the shared logger before adding it, so status updates that run
     * after this point are shown.
     */
    private void createGui() {
        statusPanel = new StatusPanel();
        LOGGER.setStatusPanel(statusPanel);
        getContentPane().add(statusPanel);
        validate();
    }

}
