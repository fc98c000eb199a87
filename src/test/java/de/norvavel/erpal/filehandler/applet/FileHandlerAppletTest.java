package de.norvavel.erpal.filehandler.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.norvavel.erpal.filehandler.configuration.Configuration;

import com.sun.net.httpserver.HttpServer;

import java.applet.AppletStub;
import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.ErpalServer;

/**
 * The applet as a host runs it: parameters from the page, init() and start(), all permissions, against the
 * ERPAL server stand-in.
 */
public class FileHandlerAppletTest {

    @ClassRule
    public static final TemporaryFolder DOCUMENTS = new TemporaryFolder();

    private static HttpServer server;

    private FileHandlerApplet applet;

    @BeforeClass
    public static void startServer() throws IOException {
        // a trusted applet: its host grants all permissions
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(final Permission permission) {
            }
        });
        server = ErpalServer.start(0, DOCUMENTS.getRoot(), new File("target/applet"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void writeDocuments() throws IOException {
        FileUtils.cleanDirectory(Configuration.DOWNLOAD_FOLDER);
        FileUtils.writeStringToFile(document("first.txt"), "first\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(document("second.txt"), "second\n", StandardCharsets.UTF_8);
    }

    @After
    public void stopApplet() {
        applet.stop();
    }

    @Test
    public void downloadsOpensAndUploadsTheSavedDocument() throws Exception {
        startApplet(url("/documents/first.txt"));
        awaitReady("first.txt");
        File workingCopy = new File(Configuration.DOWNLOAD_FOLDER, "first.txt");
        assertEquals("first\n", read(workingCopy));
        // an editor's lock file comes and goes beside the working copy
        File lockFile = new File(Configuration.DOWNLOAD_FOLDER, ".~lock.first.txt#");
        FileUtils.touch(lockFile);
        Thread.sleep(300);
        FileUtils.forceDelete(lockFile);
        Thread.sleep(300);
        append(workingCopy);
        await(() -> read(document("first.txt")).equals("first\nedited\n"));
        await(() -> statusText().contains("Upload status code: 200"));
    }

    @Test
    public void setConfigurationHandsOverAnotherDocument() throws Exception {
        startApplet(url("/documents/first.txt"));
        awaitReady("first.txt");
        applet.setConfiguration(url("/documents/second.txt"), "second.txt", url("/upload/second.txt"), ErpalServer.UPLOAD_FIELD_NAME);
        awaitReady("second.txt");
        append(new File(Configuration.DOWNLOAD_FOLDER, "first.txt"));
        Thread.sleep(500);
        assertEquals("first\n", read(document("first.txt")));
        assertEquals("second\n", read(document("second.txt")));
        append(new File(Configuration.DOWNLOAD_FOLDER, "second.txt"));
        await(() -> read(document("second.txt")).equals("second\nedited\n"));
        await(() -> statusText().endsWith("Upload status code: 200\n"));

        // a configuration with an empty field starts nothing
        String status = statusText();
        applet.setConfiguration(url("/documents/first.txt"), "", url("/upload/first.txt"), ErpalServer.UPLOAD_FIELD_NAME);
        Thread.sleep(2500);
        assertEquals(status, statusText());
    }

    @Test
    public void afterStopAnEditIsNotUploaded() throws Exception {
        startApplet(url("/documents/first.txt"));
        awaitReady("first.txt");
        applet.stop();
        append(new File(Configuration.DOWNLOAD_FOLDER, "first.txt"));
        Thread.sleep(500);
        assertEquals("first\n", read(document("first.txt")));
    }

    @Test
    public void aMissingDocumentShowsTheErrorAndNothingIsUploaded() throws Exception {
        startApplet(url("/documents/missing.txt"));
        await(() -> statusText().contains("java.io.FileNotFoundException") && progressText().equals("Ready"));
        assertFalse(document("missing.txt").exists());
    }

    @Test
    public void aFilenameOutsideTheDownloadFolderIsRefused() throws Exception {
        File outside = new File(Configuration.DOWNLOAD_FOLDER.getParentFile(), "first.txt");
        FileUtils.writeStringToFile(outside, "mine\n", StandardCharsets.UTF_8);
        startApplet(url("/documents/first.txt"));
        awaitReady("first.txt");
        applet.setConfiguration(url("/documents/first.txt"), "../first.txt", url("/upload/first.txt"), ErpalServer.UPLOAD_FIELD_NAME);
        await(() -> statusText().contains("../first.txt is outside") && progressText().equals("Ready"));
        assertEquals("mine\n", read(outside));
        FileUtils.forceDelete(outside);
    }

    private void startApplet(final String download) throws Exception {
        String filename = download.substring(download.lastIndexOf('/') + 1);
        final Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(Configuration.PARAMETER_DOWNLOAD, download);
        parameters.put(Configuration.PARAMETER_FILENAME, filename);
        parameters.put(Configuration.PARAMETER_UPLOAD, url("/upload/" + filename));
        parameters.put(Configuration.PARAMETER_UPLOAD_FIELD_NAME, ErpalServer.UPLOAD_FIELD_NAME);
        applet = new FileHandlerApplet();
        // the page's parameters, the only part of its stub that the applet asks for
        applet.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AppletStub.class },
                (proxy, method, arguments) -> method.getName().equals("getParameter") ? parameters.get(arguments[0]) : null));
        applet.init();
        SwingUtilities.invokeAndWait(() -> {
        });
        applet.start();
    }

    /**
     * Waits until the document is opened and watched.
     */
    private void awaitReady(final String filename) throws Exception {
        await(() -> statusText().contains("Opening " + filename) && progressText().equals("Ready"));
        Thread.sleep(300);
    }

    private String statusText() {
        Container statusPanel = (Container) applet.getContentPane().getComponent(0);
        return ((JTextArea) ((JScrollPane) statusPanel.getComponent(0)).getViewport().getView()).getText();
    }

    private String progressText() {
        Container statusPanel = (Container) applet.getContentPane().getComponent(0);
        return ((JProgressBar) statusPanel.getComponent(1)).getString();
    }

    private static void await(final Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    private static String url(final String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static File document(final String name) {
        return new File(DOCUMENTS.getRoot(), name);
    }

    private static String read(final File file) throws IOException {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    /**
     * The user's edit: saves the working copy with a line appended.
     */
    private static void append(final File file) throws IOException {
        FileUtils.writeStringToFile(file, "edited\n", StandardCharsets.UTF_8, true);
    }

}
