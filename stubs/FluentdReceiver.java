// Stand-in for a Fluentd forward input over TLS, so the client's exports can be received on this
// machine. It is not Fluentd: it takes only the forward mode that Fluency sends, [tag, entries,
// option] with entries a str or bin holding a stream of [time, record], prints one line a received
// event (<tag> <time> <record as JSON>), and answers {"ack": <chunk>} when the option has a chunk.
// The certificate comes from the JSSE keystore properties. Run with Java's single-file launch:
//   java -cp <classpath> -Djavax.net.ssl.keyStore=<p12> -Djavax.net.ssl.keyStorePassword=<password> \
//       stubs/FluentdReceiver.java <port>
// Port 0 takes a free port; the port it listens on is printed to stderr.

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLServerSocketFactory;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;

public class FluentdReceiver {
    public static void main(String[] args) throws IOException {
        ServerSocket server = SSLServerSocketFactory.getDefault()
                .createServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.err.println("listening on " + server.getLocalPort());
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    private static void serve(Socket socket) {
        try (socket; MessageUnpacker in = MessagePack.newDefaultUnpacker(socket.getInputStream());
                MessagePacker out = MessagePack.newDefaultPacker(socket.getOutputStream())) {
            while (in.hasNext()) {
                List<Value> message = in.unpackValue().asArrayValue().list();
                String tag = message.get(0).asStringValue().asString();
                try (MessageUnpacker entries = MessagePack.newDefaultUnpacker(
                        message.get(1).asRawValue().asByteArray())) {
                    while (entries.hasNext()) {
                        List<Value> entry = entries.unpackValue().asArrayValue().list();
                        print(tag + " " + entry.get(0) + " " + entry.get(1).toJson());
                    }
                }
                Value chunk = message.size() > 2
                        ? message.get(2).asMapValue().map().get(ValueFactory.newString("chunk")) : null;
                if (chunk != null) {
                    out.packValue(ValueFactory.newMap(Map.of(ValueFactory.newString("ack"), chunk)));
                    out.flush();
                }
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("connection ended: " + e);
        }
    }

    private static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
