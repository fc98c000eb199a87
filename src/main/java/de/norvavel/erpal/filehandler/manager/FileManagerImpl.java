/*
 * Downloads the configured file into the local folder and opens it with the desktop's default
 * application. It then watches the file and uploads it as a multipart POST each time it changes.
 * start cancels earlier work before submitting one task to a single-thread executor. That task
 * registers a file alteration monitor in a shared list, and cancel stops and empties that list
 * together with the pending futures. Progress and messages go through the LogManager status calls
 * so the panel can show them.
 */
package de.norvavel.erpal.filehandler.manager;

import de.norvavel.erpal.filehandler.configuration.Configuration;

import java.awt.Desktop;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.commons.io.output.CountingOutputStream;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

public class FileManagerImpl implements FileManager {

    private final LogManager LOGGER;

    private Configuration configuration;

    /**
     * One thread, so a new task waits until the previous one finishes or is interrupted.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(1);

    private final List<Future> tasks = Collections.synchronizedList(new ArrayList<Future>());

    /**
     * Holds monitors still watching a file. The task adds one after it starts; cancel empties the
     * list, and deleting the watched file removes its monitor.
     */
    private final List<FileAlterationMonitor> monitors = Collections.synchronizedList(new ArrayList<FileAlterationMonitor>());

    public FileManagerImpl(final LogManager logManager) {
        this.LOGGER = logManager;
    }

    @Override
    public void setConfiguration(final Configuration configuration) {
        // Stores a clone, so later setter calls on the caller's object do not reach a running
        // task.
        this.configuration = configuration != null ? configuration.getClone() : configuration;
    }

    @Override
    public Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public synchronized void start() {
        // Null is rejected, while a configuration that is not ready is silently ignored.
        if (configuration == null) {
            throw new IllegalArgumentException("Configuration is required.");
        }
        if (configuration.isReady()) {
            // Stops earlier tasks and their monitors before a new download begins.
            cancel();
            Future<?> future = executorService.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Progress 0 resets the bar to determinate before the download reports
                        // percentages.
                        LOGGER.status("Downloading " + configuration.getDownloadUrl(), 0);
                        final File workingFile = download();
                        LOGGER.status("Opening " + workingFile.getName());
                        open(workingFile);
                        LOGGER.status("", "Ready");
                        // The monitor watches the whole download folder, so the listeners filter
                        // for the working file.
                        FileAlterationObserver fileAlterationObserver = new FileAlterationObserver(workingFile.getParentFile());
                        final FileAlterationMonitor fileAlterationMonitor = new FileAlterationMonitor(10, fileAlterationObserver);
                        fileAlterationObserver.addListener(new FileAlterationListenerAdaptor() {
                            @Override
                            public void onFileChange(final File file) {
                                // Each detected change uploads the whole file again; upload errors
                                // are shown and the watch continues.
                                if (workingFile.equals(file)) {
                                    LOGGER.status("Uploading " + file.getName(), 0);
                                    try {
                                        StatusLine statusLine = upload(file);
                                        LOGGER.status("Upload status code: " + statusLine.getStatusCode());
                                        LOGGER.status("", "Ready");
                                    } catch (IOException e) {
                                        LOGGER.error(e);
                                        LOGGER.status(e.toString(), "Ready");
                                    }
                                }
                            }

                            @Override
                            public void onFileDelete(final File file) {
                                // Deleting the working file ends its watch; other deletions in the
                                // folder are ignored.
                                if (!workingFile.equals(file)) {
                                    return;
                                }
                                try {
                                    fileAlterationMonitor.stop();
                                } catch (Exception e) {
                                    // ignore
                                } finally {
                                    monitors.remove(fileAlterationMonitor);
                                    System.out.println(monitors);
                                }
                            }
                        });
                        try {
                            // The monitor is listed only after it started, so cancel never stops
                            // one that failed to start.
                            fileAlterationMonitor.start();
                            monitors.add(fileAlterationMonitor);
                        } catch (Exception e) {
                            // Wrapped so the outer catch reports a failed start like any other I/O
                            // error.
                            throw new IOException(e);
                        }
                    } catch (IOException e) {
                        LOGGER.error(e);
                        LOGGER.status(e.toString(), "Ready");
                    }
                }
            });
            tasks.add(future);
        }
    }

    @Override
    public synchronized void cancel() {
        Iterator<Future> futureIterator = tasks.iterator();
        for (; futureIterator.hasNext();) {
            Future future = futureIterator.next();
            // Unfinished tasks are interrupted, and every future is removed either way.
            if (!future.isDone() && !future.isCancelled()) {
                future.cancel(true);
            }
            futureIterator.remove();
        }
        Iterator<FileAlterationMonitor> monitorIterator = monitors.iterator();
        for (; monitorIterator.hasNext();) {
            FileAlterationMonitor fileAlterationMonitor = monitorIterator.next();
            try {
                // A failure to stop one monitor is logged, and the loop continues with the rest.
                fileAlterationMonitor.stop();
            } catch (Throwable e) {
                LOGGER.error(e);
            }
            monitorIterator.remove();
        }
    }

    private File download() throws IOException {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            String downloadUrl = noCacheUrl(configuration.getDownloadUrl());
            URL url = new URL(downloadUrl);
            URLConnection urlConnection = url.openConnection();
            is = urlConnection.getInputStream();
            // If Content-Length is missing or not a number, parseInt throws and count stays 1, so
            // the first write already reports 100 percent.
            int contentLength = 1;
            try {
                contentLength = Integer.parseInt(urlConnection.getHeaderField("Content-Length"));
            } catch (NumberFormatException e) {
                // ignore
            }
            final int count = contentLength;
            File file = new File(Configuration.DOWNLOAD_FOLDER.getAbsolutePath() + File.separator + configuration.getFileName());
            // Rejects file names that resolve outside the folder, e.g. "../notes.txt"
            // canonicalizes to the user's home and throws here.
            if (!FilenameUtils.directoryContains(Configuration.DOWNLOAD_FOLDER.getCanonicalPath(), file.getCanonicalPath())) {
                throw new IOException(configuration.getFileName() + " is outside " + Configuration.DOWNLOAD_FOLDER + ". Unable to complete download.");
            }
            // An old copy is replaced; if it cannot be deleted, e.g. because another program holds
            // it, the download stops.
            if (file.exists() && !file.delete()) {
                throw new IOException(file.getName() + " is locked. Unable to complete download.");
            }
            FileUtils.touch(file);
            fos = new FileOutputStream(file);
            CountingOutputStream cos = new CountingOutputStream(fos) {
                int loaded = 0;

                @Override
                protected void afterWrite(int n) throws IOException {
                    loaded += n;
                    // Percent of bytes written so far, capped at 100, e.g. 512 of 2048 bytes gives
                    // 25.
                    LOGGER.status((int) Math.min(100, Math.round(loaded * 100d / count)));
                }

            };
            IOUtils.copy(is, cos);
            return file;
        } finally {
            // Both streams are closed whether the copy succeeded or threw, and any exception still
            // reaches the task.
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(fos);
        }
    }

    private void open(final File file) throws IOException {
        Desktop desktop = Desktop.getDesktop();
        desktop.open(file);
    }

    private StatusLine upload(File file) throws IOException {

        // Progress is measured against the file size, but the multipart body also carries
        // boundaries and headers, so loaded can pass count; the min keeps the value at 100.
        final long count = file.length();

        MultipartEntity multipartEntity = new MultipartEntity() {
            @Override
            public void writeTo(OutputStream outstream) throws IOException {
                CountingOutputStream cos = new CountingOutputStream(outstream) {
                    long loaded = 0;

                    @Override
                    protected void afterWrite(int n) throws IOException {
                        loaded += n;
                        LOGGER.status((int) Math.min(100, Math.round(loaded * 100d / count)));
                    }
                };
                super.writeTo(cos);
            }

        };
        // The part is named by the configured upload field and carries the file under its own name
        // with a binary content type.
        multipartEntity.addPart(configuration.getUploadFieldName(), new FileBody(file, "binary/octet-stream"));

        HttpPost httpPost = new HttpPost(noCacheUrl(configuration.getUploadUrl()));
        httpPost.setEntity(multipartEntity);

        DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
        defaultHttpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        HttpResponse httpResponse = defaultHttpClient.execute(httpPost);

        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            is = httpResponse.getEntity().getContent();
            baos = new ByteArrayOutputStream();
            IOUtils.copy(is, baos);
            // Decoded with the platform default charset and trimmed; a blank body is not reported.
            String response = new String(baos.toByteArray()).trim();
            if (!response.isEmpty()) {
                LOGGER.status("Upload response: " + response);
            }
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(baos);
        }

        // Returned whatever the code; the caller only displays it, so an error status does not
        // stop the watch.
        return httpResponse.getStatusLine();
    }

    private String noCacheUrl(final String url) {
        // Appends a time value so each request URL differs, e.g. "a" becomes "a?r=123", "a?x=1&"
        // becomes "a?x=1&r=123", and "a?x=1" becomes "a?x=1&r=123".
        String r = "r=" + System.currentTimeMillis();
        String temp = url;
        if (!temp.contains("?")) {
            temp += "?" + r;
        } else if (temp.endsWith("&")) {
            temp += r;
        } else {
            temp += "&" + r;
        }
        return temp;
    }

}
