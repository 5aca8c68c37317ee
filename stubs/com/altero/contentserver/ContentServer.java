// Stands in for the content server of the live domain (catalog and feed JSON, pages, story lookup,
// bundle zips, bolt_properties.json), which is not reachable from here. It serves the files of a
// folder over https on localhost:8443, the live domain of the stock config, and answers the paths
// a test registers a handler for. Only runs (tests) use it, never the app.
package com.altero.contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.tls.HeldCertificate;

public class ContentServer {
    public static final String HOST = "localhost";
    public static final int PORT = 8443;
    public static final String BASE_URL = "https://" + HOST + ":" + PORT;

    private static final char[] PASSWORD = "contentserver".toCharArray();

    public final File root;
    private final Map<String, HttpHandler> handlers = new ConcurrentHashMap<>();
    private final HttpsServer server;

    /** Serves root on localhost:8443 (stop the previous server first) and trusts it. */
    public static ContentServer start(File root) throws IOException {
        trustInThisJvm();
        return new ContentServer(root);
    }

    private ContentServer(File root) throws IOException {
        this.root = root;
        server = bind();
        try {
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore(), PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            server.setHttpsConfigurator(new HttpsConfigurator(context));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
    }

    /** Waits up to a minute for the port, which another run on this machine may hold. */
    private static HttpsServer bind() throws IOException {
        for (int i = 0; ; i++) {
            try {
                return HttpsServer.create(new InetSocketAddress(HOST, PORT), 0);
            } catch (BindException e) {
                if (i == 600) throw e;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
    }

    /** Answers requests for this exact path (any method) with the handler instead of a file. */
    public void handle(String path, HttpHandler handler) {
        handlers.put(path, handler);
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Makes this JVM trust the server's certificate, also for clients built without special trust:
     * the default trust store (which OkHttp's platform trust manager reads, under Robolectric's
     * Conscrypt too) and the default SSLContext hold it. Run it before the app builds its clients.
     */
    public static synchronized void trustInThisJvm() {
        try {
            File file = keyStoreFile();
            if (file.getAbsolutePath().equals(System.getProperty("javax.net.ssl.trustStore"))) return;
            KeyStore store = keyStore();
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trust.getTrustManagers(), null);
            SSLContext.setDefault(context);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One key and certificate per JVM, kept in a file so that every class loader uses the same. */
    private static File keyStoreFile() {
        return new File(System.getProperty("java.io.tmpdir"), "contentserver-" + ProcessHandle.current().pid() + ".p12");
    }

    private static synchronized KeyStore keyStore() throws GeneralSecurityException, IOException {
        File file = keyStoreFile();
        KeyStore store = KeyStore.getInstance("PKCS12");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                store.load(in, PASSWORD);
            }
            return store;
        }
        HeldCertificate certificate = new HeldCertificate.Builder().commonName(HOST).addSubjectAlternativeName(HOST).build();
        store.load(null, null);
        store.setKeyEntry("server", certificate.keyPair().getPrivate(), PASSWORD, new Certificate[]{certificate.certificate()});
        store.setCertificateEntry("trusted", certificate.certificate());
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            store.store(out, PASSWORD);
        }
        if (!temp.renameTo(file)) throw new IOException("cannot write " + file);
        file.deleteOnExit();
        return store;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        HttpHandler handler = handlers.get(path);
        if (handler != null) {
            handler.handle(exchange);
            return;
        }
        File file = new File(root, path);
        if (!exchange.getRequestMethod().equals("GET") || !file.isFile()
                || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "json": return "application/json";
            case "html": return "text/html; charset=utf-8";
            case "js": return "application/javascript";
            case "css": return "text/css";
            case "zip": return "application/zip";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "pdf": return "application/pdf";
            default: return "application/octet-stream";
        }
    }
}
