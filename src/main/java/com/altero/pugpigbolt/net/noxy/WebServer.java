/*
 * Serves local http requests by fetching sourceBaseUrl plus the request path through
 * App.getDownloader(), and writes the answer back on the same socket. startServer binds to the
 * loopback address and accepts connections on one pooled thread. Each connection is handled on
 * another thread from that pool. A static field records the last bound port, so isProxyUrl can
 * tell whether a uri points at the server. Every reply carries its own Content-Length and closes
 * the connection.
 */
package com.altero.pugpigbolt.net.noxy;

import android.net.Uri;

import com.altero.pugpigbolt.App;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The local ("noxy") server the web views load from: http://localhost:port/path answers with
 * sourceBaseUrl/path, fetched through the app's downloader and so through its cache (stale copies
 * when offline). Only GET and HEAD are served; one request per connection.
 */
public class WebServer {
    /**
     * write adds its own Content-Length and "Connection: close" and sends the body in one piece,
     * so these upstream framing and encoding headers are dropped. Names are compared in lower
     * case.
     */
    private static final List<String> DROPPED_HEADERS = Arrays.asList("content-length", "transfer-encoding", "connection", "content-encoding", "keep-alive");
    /**
     * Static and volatile so that the static isProxyUrl sees the port from the accept thread. It
     * holds -1 until a server starts, and later starts overwrite it.
     */
    private static volatile int runningPort = -1;

    public int port;
    private final String sourceBaseUrl;
    /**
     * A cached pool grows a thread per busy connection, plus one for the accept loop. Daemon
     * threads do not keep the process alive.
     */
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "WebServer");
        thread.setDaemon(true);
        return thread;
    });

    public WebServer(int port, String sourceBaseUrl) {
        this.port = port;
        this.sourceBaseUrl = sourceBaseUrl;
    }

    /** Listens on the port given, or on any free port when that one is taken. */
    public WebServer startServer() {
        try {
            ServerSocket serverSocket;
            InetAddress localhost = InetAddress.getByName("localhost");
            try {
                serverSocket = new ServerSocket(port, 50, localhost);
            } catch (IOException e) {
                // Port 0 asks the system for any free port, so a taken port does not stop the
                // server.
                serverSocket = new ServerSocket(0, 50, localhost);
            }
            // port is updated to the port actually bound, which getLocalBaseURL and isProxyUrl
            // then use.
            port = serverSocket.getLocalPort();
            runningPort = port;
            final ServerSocket listening = serverSocket;
            workers.execute(() -> {
                while (!listening.isClosed()) {
                    try {
                        Socket socket = listening.accept();
                        // Each accepted socket is served on its own pool thread, so a slow fetch
                        // does not hold up accept.
                        workers.execute(() -> serve(socket));
                    } catch (IOException e) {
                        // A failed accept is logged and the loop goes on while the socket stays
                        // open.
                        App.getLog().w("WebServer: %s", e);
                    }
                }
            });
            App.getLog().i("WebServer listening on %s for %s", getLocalBaseURL(), sourceBaseUrl);
        } catch (IOException e) {
            App.getLog().w("WebServer failed to start: %s", e);
        }
        return this;
    }

    public String getLocalBaseURL() {
        return "http://localhost:" + port;
    }

    /** Whether the uri is one of this server's. */
    public static boolean isProxyUrl(Uri uri) {
        // A match needs both host "localhost", ignoring case, and exactly the running port.
        return "localhost".equalsIgnoreCase(uri.getHost()) && uri.getPort() == runningPort;
    }

    private void serve(Socket socket) {
        try (Socket s = socket; InputStream in = new BufferedInputStream(s.getInputStream()); OutputStream out = s.getOutputStream()) {
            // The path is the second word of the request line. For example, "GET /a/b.html
            // HTTP/1.1" gives "/a/b.html".
            String[] requestLine = readLine(in).split(" ");
            while (!readLine(in).isEmpty()) ; // request headers are not passed on
            // A request line with fewer than two words, or any method other than GET or HEAD, gets
            // 405 with an empty body.
            if (requestLine.length < 2 || !(requestLine[0].equals("GET") || requestLine[0].equals("HEAD"))) {
                write(out, 405, "Method Not Allowed", null, new byte[0], true);
                return;
            }
            // The path is appended as it is to the base url. Text that does not parse as a url
            // gets 400.
            HttpUrl url = HttpUrl.parse(sourceBaseUrl + requestLine[1]);
            if (url == null) {
                write(out, 400, "Bad Request", null, new byte[0], true);
                return;
            }
            // The blocking download falls back to a stale cached copy when the network fails. Only
            // when neither is available does it throw, and the client then gets 502.
            try (Response response = App.getDownloader().download(url)) {
                ResponseBody body = response.body();
                // The upstream code and message pass through unchanged, errors included. A HEAD
                // reply carries the full body's length but no body.
                write(out, response.code(), response.message(), response.headers(), body != null ? body.bytes() : new byte[0], requestLine[0].equals("GET"));
            } catch (IOException e) {
                App.getLog().w("WebServer could not fetch %s: %s", url, e);
                write(out, 502, "Bad Gateway", null, new byte[0], true);
            }
        } catch (IOException e) {
            App.getLog().w("WebServer: %s", e);
        }
    }

    /**
     * withBody false still sends Content-Length for the full body, as a HEAD reply needs.
     */
    private static void write(OutputStream out, int code, String message, Headers headers, byte[] body, boolean withBody) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(code).append(' ').append(message).append("\r\n");
        if (headers != null) {
            for (int i = 0; i < headers.size(); i++) {
                if (!DROPPED_HEADERS.contains(headers.name(i).toLowerCase())) {
                    head.append(headers.name(i)).append(": ").append(headers.value(i)).append("\r\n");
                }
            }
        }
        head.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
        // Header bytes are written as ISO-8859-1, one byte per character.
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (withBody) out.write(body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // Carriage returns are skipped, so both "\r\n" and "\n" line ends give the same line
        // without its terminator.
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') line.write(c);
        }
        return line.toString("ISO-8859-1");
    }
}
