/*
 * Runs WSStubConnections against a DataServiceStub on a free localhost port with temporary
 * storage, and checks what the service ends up holding. startService keeps the server in a field
 * so that stopService can shut it down after each test. The field stays null in the test that
 * starts no server.
 */
package com.brironia.ionreporter.clients.irujava8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import dataservice.DataServiceStub;

import java.io.File;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WSStubConnectionsTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    private HttpServer server;

    private WSStubConnections startService(boolean https) throws Exception {
        server = DataServiceStub.start(0, storage.getRoot(), "token", https);
        WSStubConnections connections = new WSStubConnections();
        connections.setServerURL((https ? "https" : "http") + "://localhost:" + server.getAddress().getPort() + "/");
        connections.setAuthToken("token");
        connections.setDataRootSubFolder("root");
        connections.setPluginSubmissionCount("7");
        return connections;
    }

    @After
    public void stopService() {
        if (server != null)
            server.stop(0);
    }

    @Test
    public void uploadStoresTheSegmentUnderTheSubmissionCount() throws Exception {
        WSStubConnections connections = startService(false);
        byte[] segment = "a segment".getBytes("UTF-8");
        connections.uploadAFileSegment("run", "file.txt.0", segment);
        // The path shows that the client's request made the stub store the segment under the data
        // root subfolder, then the submission count 7, then the given folder "run".
        assertArrayEquals(segment, Files.readAllBytes(new File(storage.getRoot(), "root/7/run/file.txt.0").toPath()));

        connections.setAuthToken("wrong");
        Exception refused = assertThrows(Exception.class, () -> connections.uploadAFileSegment("run", "file.txt.1", segment));
        // The stub answers a wrong Authorization header with status 401 and the body "Not
        // authorized". The test requires that text to appear in the thrown exception's message.
        assertTrue(refused.getMessage(), refused.getMessage().contains("Not authorized"));
    }

    @Test
    public void assemblyJoinsTheSegmentsOverHttps() throws Exception {
        WSStubConnections connections = startService(true);
        byte[] file = new byte[3000];
        new Random(1).nextBytes(file);
        for (int i = 0; i < 3; i++)
            connections.uploadAFileSegment("run", "file.bin." + i, Arrays.copyOfRange(file, i * 1000, i * 1000 + 1000));
        String checksum = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(file)));
        connections.assembleFileOnBackGround("run", "file.bin", 3, checksum);
        String status = "in progress";
        // Polls at most 50 times, 100 ms apart, so the background assembly gets about 5 seconds
        // before the last status is compared with "done".
        for (int i = 0; i < 50 && status.equals("in progress"); i++) {
            Thread.sleep(100);
            status = connections.assembleFileOnBackGroundStatus("run", "file.bin");
        }
        assertEquals("done", status);
        assertArrayEquals(file, Files.readAllBytes(new File(storage.getRoot(), "root/7/run/file.bin").toPath()));
    }

    @Test
    public void requestsThrowWhenNothingListens() throws Exception {
        int port;
        // Opening and closing a server socket on port 0 gives a port that was free a moment ago,
        // so the requests below find nothing listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        WSStubConnections connections = new WSStubConnections();
        connections.setServerURL("http://localhost:" + port + "/");
        connections.setDataRootSubFolder("root");
        long start = System.currentTimeMillis();
        assertThrows(Exception.class, () -> connections.assembleFileOnBackGroundStatus("run", "file.bin"));
        // The exception must take at least 2000 ms to arrive, which a request that gave up at the
        // first refused connection would not meet.
        assertTrue("retried with a pause", System.currentTimeMillis() - start >= 2000);
        assertThrows(Exception.class, () -> connections.assembleFileOnBackGround("run", "file.bin", 1, "checksum"));
    }
}
