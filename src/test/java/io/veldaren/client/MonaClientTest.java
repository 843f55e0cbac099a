/*
 * Unit tests for MonaClient built directly over a mocked Fluency, so each export shows up as an
 * emit call whose tag and record can be captured. They pin the record shape: user_id, context,
 * message with MONA_ARC_CLASS added, and export_timestamp in epoch seconds. They also cover how
 * contexts are filled with UUIDs, silent dropping of invalid input, per-element export of lists
 * and JSON arrays, swallowing of Fluency failures, and an idle keep-alive. Every test gets a fresh
 * mock and client, and tearDown closes the client, so tests that close it themselves close it
 * twice.
 */
package io.veldaren.client;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyMap;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.komamitsu.fluency.Fluency;
import org.mockito.ArgumentCaptor;
import org.mockito.verification.VerificationMode;

class MonaClientTest {
    private static final String TAG = "mona.client.message";
    /**
     * Lowercase hex in 8-4-4-4-12 groups, matched against generated context segments.
     */
    private static final String UUID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";

    private Fluency fluency;
    private MonaClient client;

    @BeforeEach
    void setUp() {
        fluency = mock(Fluency.class);
        client = new MonaClient(fluency, "user-1");
    }

    @AfterEach
    void tearDown() {
        client.close();
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> emitted(VerificationMode mode) throws IOException {
        ArgumentCaptor<Map<String, Object>> records = ArgumentCaptor.forClass(Map.class);
        verify(fluency, mode).emit(eq(TAG), records.capture());
        return records.getAllValues();
    }

    @Test
    void exportsOneRecordWithUserContextMessageAndTimestampInSeconds() throws IOException {
        // A mutable copy lets the last assertion prove the client added MONA_ARC_CLASS to its own
        // record, not to the caller's map.
        Map<String, Object> message = new HashMap<>(Map.of("k", "v"));
        // The bounds are in seconds; a millisecond timestamp would be about 1000 times larger than
        // after and fail.
        long before = System.currentTimeMillis() / 1000;
        client.exportStandalone("a", "ctx", message);
        long after = System.currentTimeMillis() / 1000;

        Map<String, Object> record = emitted(times(1)).get(0);
        assertEquals(4, record.size());
        assertEquals("user-1", record.get("user_id"));
        assertEquals("ctx", record.get("context"));
        assertEquals(Map.of("k", "v", "MONA_ARC_CLASS", "a"), record.get("message"));
        long timestamp = (Long) record.get("export_timestamp");
        assertTrue(timestamp >= before && timestamp <= after, "epoch seconds expected, got " + timestamp);
        assertEquals(Map.of("k", "v"), message);
    }

    @Test
    void fillsMissingSubContextsAndEmptyContextsWithUuids() throws IOException {
        // "a.b.c" has three levels and context "x" only one, so two UUID segments must be
        // appended, giving "x.<uuid>.<uuid>"; empty and null contexts each become one UUID.
        client.exportStandalone("a.b.c", "x", Map.of("k", 1));
        client.exportStandalone("a", "", Map.of("k", 1));
        client.exportStandalone("a", (String) null, Map.of("k", 1));

        List<Map<String, Object>> records = emitted(times(3));
        assertTrue(Pattern.matches("x\\." + UUID + "\\." + UUID, (String) records.get(0).get("context")));
        assertTrue(Pattern.matches(UUID, (String) records.get(1).get("context")));
        assertTrue(Pattern.matches(UUID, (String) records.get(2).get("context")));
    }

    @Test
    void dropsInvalidExportsWithoutEmitting() throws IOException {
        Map<String, Object> message = Map.of("k", 1);
        // Each call below must emit nothing: null or empty message, null or empty class, a
        // trailing dot in the class or the context, and a three-level context for a two-level
        // class.
        client.exportStandalone("a", "ctx", (Map<String, Object>) null);
        client.exportStandalone("a", "ctx", Map.of());
        client.exportStandalone(null, "ctx", message);
        client.exportStandalone("", "ctx", message);
        client.exportStandalone("a.", "ctx", message);
        client.exportStandalone("a.b", "ctx.", message);
        client.exportStandalone("a.b", "x.y.z", message);

        verify(fluency, never()).emit(anyString(), anyMap());
    }

    @Test
    void emitAndCloseFailuresAreNotThrown() throws IOException {
        // Both Fluency calls throw, and the test requires export and close to absorb the
        // exceptions.
        doThrow(new IOException("down")).when(fluency).emit(anyString(), anyMap());
        doThrow(new IOException("down")).when(fluency).close();

        assertDoesNotThrow(() -> client.exportStandalone("a", Map.of("k", 1)));
        assertDoesNotThrow(() -> client.close());
    }

    @Test
    void exportsEachListElementOnItsOwn() throws IOException {
        // Each of the two elements becomes its own record with a distinct generated context, while
        // the null list emits nothing, so exactly two emits are seen.
        client.exportStandalone("a", Arrays.asList(Map.of("k", 1), Map.of("k", 2)));
        client.exportStandalone("a", (List<Map<String, Object>>) null);

        List<Map<String, Object>> records = emitted(times(2));
        assertNotEquals(records.get(0).get("context"), records.get(1).get("context"));
    }

    @Test
    void exportsJsonObjectsAsPlainMapsAndArraysPerElement() throws IOException {
        // The nested object must arrive as HashMap holding a List, and the two-element array gives
        // two records; the third emit count leaves none for "not json".
        client.exportStandalone("a", "{\"outer\": {\"inner\": [1, 2]}}");
        client.exportStandalone("a", "[{\"k\": 1}, {\"k\": 2}]");
        assertDoesNotThrow(() -> client.exportStandalone("a", "not json"));

        List<Map<String, Object>> records = emitted(times(3));
        Map<?, ?> message = (Map<?, ?>) records.get(0).get("message");
        Map<?, ?> outer = assertInstanceOf(HashMap.class, message.get("outer"));
        assertEquals(List.of(1, 2), assertInstanceOf(List.class, outer.get("inner")));
        assertEquals(1, ((Map<?, ?>) records.get(1).get("message")).get("k"));
        assertEquals(2, ((Map<?, ?>) records.get(2).get("message")).get("k"));
    }

    @Test
    void closeClosesFluency() throws IOException {
        // tearDown closes again later, but at this point verify requires exactly one close on
        // Fluency.
        client.close();
        verify(fluency).close();
    }

    @Test
    void sendsKeepAliveAfterThirtyIdleSeconds() throws IOException {
        long start = System.currentTimeMillis();
        // No export is made, so the first emit must be the keep-alive: it may take up to 35 s, and
        // coming before 29 s fails the 30-second idle check with slack.
        Map<String, Object> record = emitted(timeout(35000)).get(0);
        assertFalse(System.currentTimeMillis() - start < 29000, "keep-alive came too early");

        // The keep-alive uses a fixed context and a fixed message {x: 1} under its own ARC class
        // rather than generated values.
        assertEquals("MONA_KA", record.get("context"));
        assertEquals(Map.of("x", 1, "MONA_ARC_CLASS", "MONA_KEEPALIVE"), record.get("message"));
    }
}
