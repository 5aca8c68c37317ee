/*
 * Tests the local proxy server that the web views load from. It starts a ContentServer over a
 * temporary folder, readies the network layer with NetApp.ready(), and fetches pages through the
 * local base URL with OkHttp. The first test serves a page and checks that a 404 passes through.
 * It then stops the origin and expects the page fetched earlier to still be served, while a page
 * never fetched gets 502. The second test asks a new WebServer for the port the app's own server
 * already holds and expects a different one.
 */
package com.altero.pugpigbolt.net.noxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.altero.contentserver.ContentServer;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.NetApp;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** The web views' local server answers with the live domain's pages, also offline. */
@RunWith(RobolectricTestRunner.class)
public class WebServerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ContentServer server;

    @After
    public void tearDown() {
        // Null-checked because the first test stops the server itself and clears the field, and
        // the second test never starts one.
        if (server != null) server.stop();
    }

    private static Response get(String url) throws Exception {
        // Uses a new client for each request; the caller must close the Response, which each test
        // does with try-with-resources.
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
    }

    @Test
    public void servesLiveDomainPagesThroughTheCache() throws Exception {
        server = ContentServer.start(tmp.getRoot());
        Files.write(new File(tmp.getRoot(), "page.html").toPath(), "<p>story</p>".getBytes(StandardCharsets.UTF_8));
        NetApp.ready();
        String local = App.getNoxyBaseUrl();
        // isProxyUrl tells the local base URL apart from the content server's own, which the next
        // line checks with the same path.
        assertTrue(WebServer.isProxyUrl(Uri.parse(local + "/page.html")));
        assertFalse(WebServer.isProxyUrl(Uri.parse(ContentServer.BASE_URL + "/page.html")));

        try (Response response = get(local + "/page.html")) {
            assertEquals(200, response.code());
            assertEquals("text/html; charset=utf-8", response.header("Content-Type"));
            assertEquals("<p>story</p>", response.body().string());
        }
        try (Response response = get(local + "/missing.html")) {
            assertEquals(404, response.code());
        }

        // Clearing the field keeps tearDown from stopping the server a second time; later requests
        // show how the local server answers with no origin.
        server.stop();
        server = null;
        try (Response response = get(local + "/page.html")) {
            // page.html was fetched while the origin was up, so it still comes back; other.html
            // never was, so it gets 502.
            assertEquals("<p>story</p>", response.body().string());
        }
        try (Response response = get(local + "/other.html")) {
            assertEquals(502, response.code());
        }
    }

    @Test
    public void takesAnotherPortWhenItsOwnIsTaken() throws Exception {
        NetApp.ready();
        int taken = Uri.parse(App.getNoxyBaseUrl()).getPort();
        // The port is still held by the server NetApp.ready() started, so startServer has to bind
        // another one, and getLocalBaseURL must use the port actually bound.
        WebServer second = new WebServer(taken, ContentServer.BASE_URL).startServer();
        assertNotEquals(taken, second.port);
        assertEquals("http://localhost:" + second.port, second.getLocalBaseURL());
    }
}
