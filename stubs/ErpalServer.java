/*
 * Stand-in for the ERPAL server, which is not part of this project. It hands out what an ERPAL page hands
 * the FileHandler applet: for each document in a folder a JNLP that starts the applet with the four
 * parameters, the signed jars, the document's bytes, and it takes the saved document back as a multipart
 * upload, so that the next download gets the saved version.
 *
 * java stubs/ErpalServer.java PORT DOCUMENTS_FOLDER JARS_FOLDER
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class ErpalServer {

    public static final String UPLOAD_FIELD_NAME = "document";

    public static void main(final String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("ERPAL server stand-in: " + url(server, "/jnlp/", "") + "<document>");
    }

    public static HttpServer start(final int port, final File documents, final File jars) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/jnlp/", exchange -> {
            String name = name(exchange, "/jnlp/");
            StringBuilder jnlp = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n") //
                    .append("<jnlp spec=\"1.0+\" codebase=\"").append(url(server, "/jars/", "")).append("\">\n") //
                    .append("  <information><title>ERPAL FileHandler</title><vendor>ERPAL</vendor></information>\n") //
                    .append("  <security><all-permissions/></security>\n  <resources>\n    <j2se version=\"1.7+\"/>\n");
            String[] jarNames = jars.list((folder, jar) -> jar.endsWith(".jar"));
            Arrays.sort(jarNames);
            for (String jar : jarNames) {
                jnlp.append("    <jar href=\"").append(jar).append("\"/>\n");
            }
            jnlp.append("  </resources>\n  <applet-desc name=\"FileHandlerApplet\" width=\"600\" height=\"300\"") //
                    .append(" main-class=\"de.norvavel.erpal.filehandler.applet.FileHandlerApplet\">\n");
            param(jnlp, "download", url(server, "/documents/", name));
            param(jnlp, "filename", name);
            param(jnlp, "upload", url(server, "/upload/", name));
            param(jnlp, "upload_field_name", UPLOAD_FIELD_NAME);
            jnlp.append("  </applet-desc>\n</jnlp>\n");
            respond(exchange, 200, "application/x-java-jnlp-file", jnlp.toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/jars/", exchange -> send(exchange, new File(jars, name(exchange, "/jars/"))));
        server.createContext("/documents/", exchange -> send(exchange, new File(documents, name(exchange, "/documents/"))));
        server.createContext("/upload/", exchange -> {
            String name = name(exchange, "/upload/");
            byte[] document = part(exchange, UPLOAD_FIELD_NAME);
            if (document == null) {
                respond(exchange, 400, "text/plain", ("No part named " + UPLOAD_FIELD_NAME).getBytes(StandardCharsets.UTF_8));
            } else {
                Files.write(new File(documents, name).toPath(), document);
                respond(exchange, 200, "text/plain", ("Stored " + document.length + " bytes as " + name).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private static String url(final HttpServer server, final String path, final String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String name(final HttpExchange exchange, final String path) {
        return exchange.getRequestURI().getPath().substring(path.length());
    }

    private static void param(final StringBuilder jnlp, final String name, final String value) {
        jnlp.append("    <param name=\"").append(name).append("\" value=\"").append(value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")).append("\"/>\n");
    }

    private static void send(final HttpExchange exchange, final File file) throws IOException {
        if (file.isFile()) {
            respond(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        } else {
            respond(exchange, 404, "text/plain", ("Not found: " + file.getName()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void respond(final HttpExchange exchange, final int code, final String contentType, final byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /**
     * The bytes of the multipart/form-data part with that field name, or null.
     */
    private static byte[] part(final HttpExchange exchange, final String fieldName) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        byte[] delimiter = ("\r\n--" + contentType.substring(at + 9).split(";")[0].replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] request = exchange.getRequestBody().readAllBytes();
        byte[] body = new byte[request.length + 2];
        body[0] = '\r';
        body[1] = '\n';
        System.arraycopy(request, 0, body, 2, request.length);
        byte[] headersEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        for (int start = indexOf(body, delimiter, 0); start >= 0;) {
            int next = indexOf(body, delimiter, start + delimiter.length);
            int content = indexOf(body, headersEnd, start + delimiter.length);
            if (next < 0 || content < 0 || content > next) {
                return null;
            }
            String headers = new String(body, start, content - start, StandardCharsets.ISO_8859_1);
            if (headers.contains("; name=\"" + fieldName + "\"")) {
                return Arrays.copyOfRange(body, content + headersEnd.length, next);
            }
            start = next;
        }
        return null;
    }

    private static int indexOf(final byte[] data, final byte[] pattern, final int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

}
