/*
 * Exercises TurbineWWWInterface against a local server from the JDK's HttpServer, bound to port 0
 * so the system picks a free port. The handler runs on the server's thread and records the method,
 * the X-Game header and the body in volatile fields that the test thread reads after the request
 * has ended. It answers 200 with "served <method>". Each test creates connections by id, starts
 * them, and waits with UnityExample.awaitUnityMessage for the worker's message to the object named
 * "WWW".
 */
package com.selritra.wwwplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.selritra.UnityExample;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TurbineWWWInterfaceTest {

    private HttpServer server;
    private String url;
    /**
     * Volatile because the server thread writes these and the test thread reads them.
     */
    private volatile String receivedMethod;
    private volatile String receivedHeader;
    private volatile String receivedBody;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            receivedMethod = exchange.getRequestMethod();
            receivedHeader = exchange.getRequestHeaders().getFirst("X-Game");
            // The body is read completely before the answer is sent.
            receivedBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = ("served " + receivedMethod).getBytes(StandardCharsets.UTF_8);
            // The length is in bytes; "served GET" is 10.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/scores";
        TurbineWWWInterface._TurbineSetMessageObjectName("WWW");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getSendsTheHeaderPairAndTellsUnityWhenDone() throws Exception {
        TurbineWWWInterface._TurbineCreateWWWConnection(11, url, 1, new String[] {"X-Game", "zeppelin"});
        TurbineWWWInterface._TurbineStartWWWGetConnection(11);

        // The message is sent only after the data is stored, so the reads below see the full
        // response.
        assertEquals("WWW.OnTurbineWWWDone(11:200)", UnityExample.awaitUnityMessage("(11:"));
        assertEquals("GET", receivedMethod);
        assertEquals("zeppelin", receivedHeader);
        assertArrayEquals("served GET".getBytes(StandardCharsets.UTF_8), TurbineWWWInterface._TurbineGetWWWData(11));
        assertEquals(10, TurbineWWWInterface._TurbineGetWWWDataLength(11));
        assertEquals(url, TurbineWWWInterface._TurbineGetWWWURL(11));
    }

    @Test
    public void bodyIsSentWithTheGivenMethodAndFileName() throws Exception {
        TurbineWWWInterface._TurbineCreateWWWConnection(21, url, 0, null);
        TurbineWWWInterface._TurbineStartWWWPostConnection(21, "PUT", "save.dat", "level=3".getBytes(StandardCharsets.UTF_8));
        // Waiting for the status first ensures the handler has recorded the request before the
        // fields are checked.
        UnityExample.awaitUnityMessage("(21:200)");
        assertEquals("PUT", receivedMethod);
        // The raw bytes sit between the part's headers and the closing delimiter.
        assertTrue(receivedBody, receivedBody.contains("filename=\"save.dat\"\r\nContent-Type: application/octet-stream\r\n\r\nlevel=3\r\n--"));

        TurbineWWWInterface._TurbineCreateWWWConnection(22, url, 0, null);
        // Without a file name, the bytes are sent as the body unchanged.
        TurbineWWWInterface._TurbineStartWWWPostConnection(22, "POST", null, "score=99".getBytes(StandardCharsets.UTF_8));
        UnityExample.awaitUnityMessage("(22:200)");
        assertEquals("POST", receivedMethod);
        assertEquals("score=99", receivedBody);
    }

    @Test
    public void refusedConnectionTellsUnityItFailed() throws Exception {
        int closedPort;
        // Opening and closing a socket yields a port with nothing listening, so the connection is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        TurbineWWWInterface._TurbineCreateWWWConnection(31, "http://127.0.0.1:" + closedPort + "/", 0, null);
        TurbineWWWInterface._TurbineStartWWWGetConnection(31);

        // After the id comes the exception's toString, so it starts with the exception's class
        // name.
        assertTrue(UnityExample.awaitUnityMessage("(31:").startsWith("WWW.OnTurbineWWWFailed(31:java.net.ConnectException"));
        // A failed request stores no data.
        assertNull(TurbineWWWInterface._TurbineGetWWWData(31));
    }

    @Test
    public void destroyForgetsAndCleanupReleasesConnections() throws Exception {
        TurbineWWWInterface._TurbineCreateWWWConnection(41, url, 0, null);
        TurbineWWWInterface._TurbineCreateWWWConnection(42, url, 0, null);
        TurbineWWWInterface._TurbineStartWWWGetConnection(41);
        TurbineWWWInterface._TurbineStartWWWGetConnection(42);
        UnityExample.awaitUnityMessage("(41:200)");
        UnityExample.awaitUnityMessage("(42:200)");

        TurbineWWWInterface._TurbineDestroyWWWConnection(41);
        // A destroyed id is unknown to the interface, and its URL read answers "Invalid
        // Connection".
        assertEquals("Invalid Connection", TurbineWWWInterface._TurbineGetWWWURL(41));

        TurbineWWWInterface._TurbineWWWCleanup();
        // After cleanup, 42 is still known and keeps its URL, but its data is null and its length
        // 0.
        assertNull(TurbineWWWInterface._TurbineGetWWWData(42));
        assertEquals(0, TurbineWWWInterface._TurbineGetWWWDataLength(42));
        assertEquals(url, TurbineWWWInterface._TurbineGetWWWURL(42));
    }

    @Test
    public void debugLoggingTurnsOnNonErrorLevels() {
        // No other test enables it, and it stays on once enabled.
        TurbineWWWInterface.PrintLog(Log.DEBUG, "before");
        TurbineWWWInterface.PrintLog(Log.ERROR, "error");
        TurbineWWWInterface._TurbineWWWEnableDebugLogging();
        TurbineWWWInterface.PrintLog(Log.INFO, "after");

        // The DEBUG line was dropped; the ERROR line written before enabling and the INFO line
        // after it remain.
        assertEquals(2, ShadowLog.getLogsForTag("TurbineWWWPlugin").size());
        assertEquals("error", ShadowLog.getLogsForTag("TurbineWWWPlugin").get(0).msg);
        assertEquals("after", ShadowLog.getLogsForTag("TurbineWWWPlugin").get(1).msg);
    }
}
