/*
 * Runs each test against a local HTTP server that serves fixed bodies. The download helper starts
 * VideoCache.init, waits for its background task, then drains the main looper so the listener's
 * result can be read. The tests check that a URL is fetched once and then served from the cache,
 * and that failed fetches report null.
 */
package com.drarivio.indw.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoCacheTest
{
    private HttpServer mServer;
    private String mBase;

    @Before
    public void startServer() throws Exception
    {
        // Port 0 lets the system pick a free port, which mBase reads back after start.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/a.mp4", "first video");
        serve("/b.mp4", "second video");
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void stopServer()
    {
        mServer.stop(0);
    }

    private void serve(String path, String body)
    {
        mServer.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
    }

    /** Runs the task as an app does and returns what the listener got on the main thread. */
    private File download(String url) throws Exception
    {
        // Starts with a placeholder file rather than null, so a listener that never ran can't pass
        // for a failed download that reports null.
        File[] got = {new File("listener not called")};
        VideoCache.init(RuntimeEnvironment.getApplication(), url, (file, calledUrl) -> {
            assertEquals(url, calledUrl);
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            got[0] = file;
        }).get();
        // get only waits for the task; the listener runs here, when the message posted to the main
        // thread is processed.
        shadowOf(Looper.getMainLooper()).idle();
        return got[0];
    }

    @Test
    public void downloadsOnceThenHandsBackTheCachedFile() throws Exception
    {
        File first = download(mBase + "/a.mp4");
        File second = download(mBase + "/b.mp4");
        assertArrayEquals("first video".getBytes(), Files.readAllBytes(first.toPath()));
        assertArrayEquals("second video".getBytes(), Files.readAllBytes(second.toPath()));

        // With the server stopped, this call can only succeed by reusing the file from the first
        // download.
        mServer.stop(0);
        File again = download(mBase + "/a.mp4");
        assertEquals(first, again);
        assertArrayEquals("first video".getBytes(), Files.readAllBytes(again.toPath()));
    }

    @Test
    public void failedDownloadHandsNullAndCachesNothing() throws Exception
    {
        assertNull(download(mBase + "/cut.mp4"));
        // A length of 0 means a chunked response, so the exception cuts the body off after the
        // headers are sent.
        mServer.createContext("/cut.mp4", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            throw new RuntimeException("connection dropped");
        });
        assertNull(download(mBase + "/cut.mp4"));
        assertNull(download(mBase + "/cut.mp4"));
    }
}
