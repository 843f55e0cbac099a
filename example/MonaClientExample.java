// Exports a few messages through MonaClient and closes it. Run it with example/run.sh, which
// starts the Fluentd stand-in in stubs/ to receive them, or by hand:
//   java -cp target/classes:<classpath> -Djavax.net.ssl.trustStore=<p12> \
//       -Djavax.net.ssl.trustStorePassword=<password> example/MonaClientExample.java <host> <port> <userId>

import java.util.List;
import java.util.Map;

import io.veldaren.client.MonaClient;

public class MonaClientExample {
    public static void main(String[] args) {
        MonaClient client = new MonaClient.Builder(args[0], Integer.parseInt(args[1]), args[2])
                .setAckResponseMode(true)
                .build();
        client.exportStandalone("orders.checkout", "order-17", Map.of("amount", 12, "currency", "EUR"));
        client.exportStandalone("orders.item", List.of(Map.of("sku", "A-1"), Map.of("sku", "B-2")));
        client.exportStandalone("web.visit.page", "{\"path\": \"/home\", \"tags\": [\"new\", \"mobile\"]}");
        System.out.println("unsent bytes before close: " + client.getCurrentUnsentDataSize());
        client.close();
    }
}
