/*
 * Two tests build MonaClient through its Builder against real sockets on loopback. The first
 * accepts one TLS connection and captures every byte the client writes until it disconnects. It
 * then checks that the user id and the ARC class appear in that stream. The second points the
 * client at a port with no listener and captures stderr to find the send warning.
 */
package io.veldaren.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.SSLServerSocketFactory;

import org.junit.jupiter.api.Test;

/**
 * Builds the client as a user does, against a TLS listener on loopback whose certificate comes
 * from the keystore that surefire names.
 */
class MonaClientBuilderTest {

    @Test
    void buildsTlsSenderAndReportsUnsentBytesUntilClosed() throws Exception {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Port 0 picks a free port, and backlog 1 is enough because the client opens a single
        // connection.
        try (ServerSocket server = SSLServerSocketFactory.getDefault()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The listener copies bytes until the client closes its side, so received is complete
            // only after the join below.
            Thread listener = new Thread(() -> {
                try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                    in.transferTo(received);
                } catch (Exception e) {
                    // the assertions below report what did not arrive
                }
            });
            listener.start();

            MonaClient client = new MonaClient.Builder("localhost", server.getLocalPort(), "user-1")
                    .setBufferChunkRetentionTimeMillis(5000)
                    .setWaitUntilBufferFlushed(10)
                    .setWaitUntilFlusherTerminated(10)
                    .setSenderMaxRetryCount(2)
                    .build();
            client.exportStandalone("tls.check", "ctx", Map.of("k", 1));
            // The record must still count as unsent right after export, and close must bring that
            // count to zero, so this pair pins that close drains the buffer.
            assertTrue(client.getCurrentUnsentDataSize() > 0);
            client.close();
            assertEquals(0, client.getCurrentUnsentDataSize());

            // The bounded join keeps a stuck listener from hanging the test; the assertions below
            // then report what is missing.
            listener.join(10000);
        }
        String bytes = received.toString(StandardCharsets.UTF_8);
        assertTrue(bytes.contains("user-1"), "user id not received");
        assertTrue(bytes.contains("tls.check"), "ARC class not received");
    }

    @Test
    void logsSendErrorsAsWarnings() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once leaves a recently free loopback port with
        // nothing listening, so connection attempts are refused.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = free.getLocalPort();
        }
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // The warning is expected on System.err, so the stream is swapped before the client exists
        // and restored in finally even if build or close throws.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            // Zero retries and short waits keep close from lingering on the refused port.
            MonaClient client = new MonaClient.Builder("localhost", closedPort, "user-1")
                    .setWaitUntilBufferFlushed(2)
                    .setWaitUntilFlusherTerminated(2)
                    .setSenderMaxRetryCount(0)
                    .build();
            client.exportStandalone("tls.check", Map.of("k", 1));
            client.close();
        } finally {
            System.setErr(stderr);
        }
        String logged = log.toString(StandardCharsets.UTF_8);
        assertTrue(logged.contains("WARN io.veldaren.client.MonaClient - Error sending data to Mona"),
                "no warning logged for the failed send");
    }
}
