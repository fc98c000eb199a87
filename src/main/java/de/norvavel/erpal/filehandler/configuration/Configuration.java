/*
 * Holds the four values a transfer needs: download URL, local file name, upload URL and upload
 * form field name. It also holds the page parameter names and descriptions the applet reads them
 * by. Loading the class fixes the local folder under the user's home directory and creates it when
 * absent. isReady decides whether a set of values can be used, and getClone gives the file manager
 * its own copy.
 */
package de.norvavel.erpal.filehandler.configuration;

import java.io.File;
import java.util.Calendar;

public class Configuration implements Cloneable {

    public static final String INFO = "ERPAL FileHandler Applet. (C) Example Software 2011 - " + Calendar.getInstance().get(Calendar.YEAR);

    public static final String PARAMETER_DOWNLOAD = "download";

    public static final String PARAMETER_FILENAME = "filename";

    public static final String PARAMETER_UPLOAD = "upload";

    public static final String PARAMETER_UPLOAD_FIELD_NAME = "upload_field_name";

    /**
     * Resolved once from the user.home system property, e.g. a home of /home/u gives /home/u/erpal
     * on Unix.
     */
    public static final File DOWNLOAD_FOLDER = new File(System.getProperty("user.home") + File.separator + "erpal");

    static {
        // Runs after DOWNLOAD_FOLDER is assigned because static initializers run in textual order;
        // the result of mkdirs is not checked.
        if (!DOWNLOAD_FOLDER.exists()) {
            DOWNLOAD_FOLDER.mkdirs();
        }
    }

    /**
     * Each row is name, type and description, the shape getParameterInfo returns.
     */
    public static final String[][] PARAMETER_INFO = {//
    { PARAMETER_DOWNLOAD, "url", "download url" }, //
            { PARAMETER_FILENAME, "string", "filename" }, //
            { PARAMETER_UPLOAD, "url", "upload link" }, //
            { PARAMETER_UPLOAD_FIELD_NAME, "string", "upload field name" } //
    };

    private String downloadUrl, fileName, uploadUrl, uploadFieldName;

    public Configuration() {

    }

    /**
     * Copies the four values from the given configuration, which must not be null.
     */
    public Configuration(Configuration configuration) {
        setConfiguration(configuration);
    }

    public Configuration(String downloadUrl, String fileName, String uploadUrl, String uploadFieldName) {
        this.downloadUrl = downloadUrl;
        this.fileName = fileName;
        this.uploadUrl = uploadUrl;
        this.uploadFieldName = uploadFieldName;
    }

    /**
     * All fields must be set.
     */
    public boolean isReady() {
        // Null and empty strings both fail, e.g. a filename parameter given as "" makes the whole
        // configuration not ready.
        return getDownloadUrl() != null && //
                !getDownloadUrl().isEmpty() && //
                getUploadUrl() != null && //
                !getUploadUrl().isEmpty() && //
                getFileName() != null && //
                !getFileName().isEmpty() && //
                getUploadFieldName() != null && //
                !getUploadFieldName().isEmpty();
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(final String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(final String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    public String getUploadFieldName() {
        return uploadFieldName;
    }

    public void setUploadFieldName(final String uploadFieldName) {
        this.uploadFieldName = uploadFieldName;
    }

    public void setConfiguration(final Configuration configuration) {
        setDownloadUrl(configuration.getDownloadUrl());
        setFileName(configuration.getFileName());
        setUploadUrl(configuration.getUploadUrl());
        setUploadFieldName(configuration.getUploadFieldName());
    }

    public void clear() {
        fileName = uploadFieldName = uploadUrl = downloadUrl = null;
    }

    /**
     * Returns a shallow copy; the fields are strings, so later setter calls on the source do not
     * affect the copy. It returns null only if clone throws, which implementing Cloneable prevents
     * here.
     */
    public Configuration getClone() {
        Configuration configuration = null;
        try {
            configuration = (Configuration) clone();
        } catch (CloneNotSupportedException e) {
        }
        return configuration;
    }

    @Override
    public String toString() {
        return new StringBuilder(getClass().getName()).append("{").append("downloadUrl: ").append(downloadUrl).append(", ").append("fileName: ").append(
                fileName).append(", ").append("uploadUrl: ").append(uploadUrl).append("}").toString();
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
