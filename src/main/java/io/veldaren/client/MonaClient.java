/*
 * Turns caller records into envelopes and sends them to a Fluentd endpoint through a Fluency
 * sender. Every exportStandalone overload reduces its input (JSON text, JSONObject, JSONArray or a
 * list) to single maps and passes them to the map variant. That variant checks the ARC class and
 * context id, pads the context id with random UUIDs, wraps the record and emits it. A shared
 * export counter and a Timer drive a keep-alive: each export reschedules a 30 second check, which
 * sends a keep-alive record only if no export happened in between. The client must be closed to
 * stop the timer and close Fluency.
 */
package io.veldaren.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Closeable;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.komamitsu.fluency.Fluency;
import org.komamitsu.fluency.fluentd.FluencyBuilderForFluentd;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Callers get instances through Builder; the protected constructor lets a ready Fluency instance
 * be supplied instead.
 */
public class MonaClient implements Closeable {
    /**
     * Key added to every outgoing inner message to carry the ARC class, so it overwrites any
     * caller field of the same name.
     */
    private static final String MONA_ARC_CLASS_FIELD_NAME = "MONA_ARC_CLASS";
    private static final Logger LOGGER = LoggerFactory.getLogger(MonaClient.class.getName());
    private final Fluency fluency;
    private final String monaUserId;
    /**
     * new Timer() makes a non-daemon thread, so the thread and its pending keep-alive tasks stay
     * alive until close cancels the timer.
     */
    private final Timer timer;
    /**
     * Bumped on every map export, including failed emits and keep-alives; volatile so the timer
     * thread sees increments made by caller threads.
     */
    private volatile long exportCounter;

    /**
     * Uses the given Fluency as is, so none of the Builder settings, SSL included, apply. Like the
     * builder path, it starts the first keep-alive countdown at once.
     */
    protected MonaClient(Fluency fluency, String monaUserId) {
        this.timer = new Timer();
        this.exportCounter = 0;
        this.fluency = fluency;
        this.monaUserId = monaUserId;
        this.scheduleKeepAliveRequest();
    }

    /**
     * Copies every Builder setting into a Fluentd sender aimed at the builder's host and port.
     */
    private MonaClient(Builder builder) {
        this.timer = new Timer();
        this.exportCounter = 0;
        FluencyBuilderForFluentd fluencyBuilder = new FluencyBuilderForFluentd();
        fluencyBuilder.setBufferChunkInitialSize(builder.bufferChunkInitialSize);
        fluencyBuilder.setBufferChunkRetentionSize(builder.bufferChunkRetentionSize);
        fluencyBuilder.setBufferChunkRetentionTimeMillis(builder.bufferChunkRetentionTimeMillis);
        fluencyBuilder.setMaxBufferSize(builder.maxBufferSize);
        fluencyBuilder.setFlushIntervalMillis(builder.flushIntervalMillis);
        fluencyBuilder.setWaitUntilFlusherTerminated(builder.waitUntilFlusherTerminated);
        fluencyBuilder.setWaitUntilBufferFlushed(builder.waitUntilBufferFlushed);
        // SSL is switched on whatever the builder holds; no setter changes it.
        fluencyBuilder.setSslEnabled(true);
        // Send failures inside Fluency are only logged and are never thrown to the caller of
        // exportStandalone.
        fluencyBuilder.setErrorHandler((e) -> {
            LOGGER.warn(String.format("Error sending data to Mona: %s", e.getMessage()));
        });
        fluencyBuilder.setAckResponseMode(builder.ackResponseMode);
        fluencyBuilder.setConnectionTimeoutMilli(builder.connectionTimeoutMilli);
        fluencyBuilder.setReadTimeoutMilli(builder.readTimeoutMilli);
        fluencyBuilder.setSenderMaxRetryCount(builder.senderMaxRetryCount);
        fluencyBuilder.setSenderBaseRetryIntervalMillis(builder.senderBaseRetryIntervalMillis);
        fluencyBuilder.setSenderMaxRetryIntervalMillis(builder.senderMaxRetryIntervalMillis);
        this.fluency = fluencyBuilder.build(builder.host, builder.port);
        this.monaUserId = builder.monaUserId;
        this.scheduleKeepAliveRequest();
    }

    /**
     * Closes Fluency first, then cancels the timer; any exception from Fluency is logged so the
     * timer is still cancelled. Once the timer is cancelled, a later export makes
     * scheduleKeepAliveRequest fail, and that failure is logged.
     */
    public void close() {
        try {
            this.fluency.close();
        } catch (Exception e) {
            LOGGER.warn(String.format("IO Exception when closing link to fluentd: %s", e.getMessage()));
        }
        this.timer.cancel();
    }

    /**
     * Size Fluency reports for data it still holds in its buffer.
     */
    public long getCurrentUnsentDataSize() {
        return this.fluency.getBufferedDataSize();
    }

    /**
     * Counts dots by the length lost when they are removed: "a.b.c" has length 5 and "abc" has
     * length 3, giving 2.
     */
    private int amountOfDotsInString(String checkedString) {
        return checkedString.length() - checkedString.replace(".", "").length();
    }

    /**
     * Core export path that every other overload ends in. Invalid input is logged and dropped
     * without throwing.
     */
    public void exportStandalone(String arcClass, String contextId, Map<String, Object> message) {
        if (message == null) {
            LOGGER.warn("Tried to export null message");
            return;
        }
        if (message.isEmpty()) {
            LOGGER.warn("Tried to export empty message");
            return;
        }
        if (arcClass == null || arcClass.isEmpty()) {
            LOGGER.warn("Tried to export with empty ARC class");
            return;

        }
        if (arcClass.endsWith(".")) {
            LOGGER.warn("ARC classes cannot end with dots");
            return;
        }
        // A null context id is treated like an empty one: it passes the trailing-dot check and
        // then gets a random UUID below.
        if (contextId == null) {
            contextId = "";
        }
        if (contextId.endsWith(".")) {
            LOGGER.warn("Context ids cannot end with dots");
            return;
        }
        if (contextId.isEmpty()) {
            contextId = UUID.randomUUID().toString();
        }
        // Number of levels the ARC class has beyond the given context id. For class "a.b.c" (2
        // dots) and context "x" (0 dots) this is 2, while context "x.y.z.w" (3 dots) gives -1 and
        // is rejected.
        int missingContextIdsCount = amountOfDotsInString(arcClass) - amountOfDotsInString(contextId);
        if (missingContextIdsCount < 0) {
            LOGGER.warn("Tried to export a context ID with more sub-contexts than in the given ARC class.");
            return;
        }
        // Pads with one random UUID per missing level, so the example above becomes
        // "x.<uuid>.<uuid>", with as many dots as the class.
        StringBuilder contextBuilder = new StringBuilder().append(contextId);
        for (int i = 0; i < missingContextIdsCount; i++) {
            contextBuilder.append(".");
            contextBuilder.append(UUID.randomUUID().toString());
        }
        contextId = contextBuilder.toString();
        // Copies the caller's map so adding the class field leaves the caller's map unchanged.
        Map<String, Object> outputInnerMessage = new HashMap<>(message);
        outputInnerMessage.put(MONA_ARC_CLASS_FIELD_NAME, arcClass);
        // Envelope with the user id, the padded context, the record and the export time in whole
        // epoch seconds.
        Map<String, Object> outerMessage = new HashMap<>();
        outerMessage.put("user_id", this.monaUserId);
        outerMessage.put("context", contextId);
        outerMessage.put("message", outputInnerMessage);
        outerMessage.put("export_timestamp", Instant.now().getEpochSecond());
        try {
            // All records are emitted under this one fixed tag.
            this.fluency.emit("mona.client.message", outerMessage);
        } catch (Exception e) {
            LOGGER.warn(String.format("IO Exception when emitting to fluentd: %s", e.getMessage()));
        }
        // Counted even when emit failed, so a failing send still postpones the next keep-alive.
        synchronized (this) {
            this.exportCounter++;
        }
        // Each export queues a new task; tasks from earlier exports still fire, but they find the
        // counter changed and do nothing.
        this.scheduleKeepAliveRequest();
    }

    // Sends a keep-alive message if nothing else was exported within the next 30 seconds.
    private void scheduleKeepAliveRequest() {
        // Snapshot taken before scheduling; the task compares it with the live counter 30 seconds
        // later.
        final long currentCounter = this.exportCounter;
        try {
            this.timer.schedule(new TimerTask() {
                public void run() {
                    if (currentCounter == exportCounter) {
                        // The keep-alive goes through the normal export path. Neither its class
                        // nor its context has dots, so nothing is padded. The export bumps the
                        // counter and schedules the next check, so keep-alives repeat every 30
                        // seconds while the client is idle; it runs on the timer thread.
                        exportStandalone("MONA_KEEPALIVE", "MONA_KA", Collections.singletonMap("x", 1));
                    }
                }
            }, 30000L);
        } catch (IllegalStateException e) {
            // The timer is cancelled once the client is closed.
            LOGGER.warn("Tried to export after the client was closed");
        }
    }

    /**
     * An empty context id means a fresh random context is generated for the record.
     */
    public void exportStandalone(String arcClass, Map<String, Object> message) {
        this.exportStandalone(arcClass, "", message);
    }

    public void exportStandalone(String arcClass, List<Map<String, Object>> messages) {
        this.exportStandalone(arcClass, "", messages);
    }

    /**
     * The context id is passed unchanged, so an empty or null one gives each record its own random
     * context; null elements are logged and skipped by the map overload.
     */
    public void exportStandalone(String arcClass, String contextId, List<Map<String, Object>> messages) {
        if (messages == null) {
            LOGGER.warn("Tried to export null messages");
            return;
        }
        for (Map<String, Object> innerMessage : messages) {
            this.exportStandalone(arcClass, contextId, innerMessage);
        }
    }

    public void exportStandalone(String arcClass, String jsonString) {
        this.exportStandalone(arcClass, "", jsonString);
    }

    /**
     * Parses the text as one object first and tries an array only if that parse fails.
     */
    public void exportStandalone(String arcClass, String contextId, String jsonString) {
        if (jsonString == null) {
            LOGGER.warn("Tried to export null json String");
            return;
        }
        try {
            this.exportStandalone(arcClass, contextId, new JSONObject(jsonString));
        } catch (JSONException ex) {
            try {
                // Besides bad text, a JSONException here also comes from an array element that is
                // not an object; by the time the warning is logged, the elements before it have
                // already been exported.
                this.exportStandalone(arcClass, contextId, new JSONArray(jsonString));
            } catch (JSONException ex1) {
                LOGGER.warn("Bad Json String.");
            }
        }


    }

    public void exportStandalone(String arcClass, JSONObject jsonObject) {
        this.exportStandalone(arcClass, "", jsonObject);
    }

    /**
     * Converts the org.json object to a map by serializing it and reading it back with Jackson;
     * nested objects and arrays arrive as Jackson's maps and lists.
     */
    public void exportStandalone(String arcClass, String contextId, JSONObject jsonObject) {
        if (jsonObject == null) {
            LOGGER.warn("Tried to export null JSONObject");
            return;
        }
        // Any conversion failure is logged and the record is dropped without throwing.
        try {
            ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> map = mapper.readValue(jsonObject.toString(), HashMap.class);
            this.exportStandalone(arcClass, contextId, map);
        } catch (Exception e) {
            LOGGER.warn("Exception when trying to exportStandalone JSON object");
        }
    }

    public void exportStandalone(String arcClass, JSONArray jsonArray) {
        this.exportStandalone(arcClass, "", jsonArray);
    }

    /**
     * Exports each element separately, all with the same context id argument.
     */
    public void exportStandalone(String arcClass, String contextId, JSONArray jsonArray) {
        if (jsonArray == null) {
            LOGGER.warn("Tried to export null JSONArray");
            return;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            this.exportStandalone(arcClass, contextId, jsonArray.getJSONObject(i));
        }
    }

    /**
     * Collects host, port, user id and sender tuning for the private constructor. Each setter
     * returns the builder for chaining, and no value is checked here.
     */
    public static class Builder {
        /**
         * Defaults are 100 KiB initial chunks, 200 KiB chunk retention and a 2 MiB total buffer;
         * ack mode starts off in the constructor.
         */
        private static final int DEFAULT_BUFFER_CHUNK_INITIAL_SIZE = 102400;
        private static final int DEFAULT_BUFFER_CHUNK_RETENTION_SIZE = 204800;
        private static final int DEFAULT_BUFFER_CHUNK_RETENTION_TIME_MILLIS = 1000;
        private static final long DEFAULT_MAX_BUFFER_SIZE = 2097152L;
        private static final int DEFAULT_FLUSH_INTERVAL_MILLIS = 100;
        private static final int DEFAULT_WAIT_UNTIL_FLUSHER_TERMINATED = 60;
        private static final int DEFAULT_WAIT_UNTIL_BUFFER_FLUSHED = 60;
        private static final int DEFAULT_CONNECTION_TIMEOUT_MILLI = 10000;
        private static final int DEFAULT_READ_TIMEOUT_MILLI = 10000;
        private static final int DEFAULT_SENDER_MAX_RETRY_COUNT = 10;
        private static final int DEFAULT_BASE_SENDER_RETRY_INTERVAL_MILLIS = 400;
        private static final int DEFAULT_MAX_SENDER_RETRY_INTERVAL_MILLIS = 30000;
        private final String host;
        private final int port;
        private final String monaUserId;
        private int bufferChunkInitialSize;
        private int bufferChunkRetentionSize;
        private long maxBufferSize;
        private int bufferChunkRetentionTimeMillis;
        private int flushIntervalMillis;
        private int waitUntilFlusherTerminated;
        private int waitUntilBufferFlushed;
        private boolean ackResponseMode;
        private int connectionTimeoutMilli;
        private int readTimeoutMilli;
        private int senderMaxRetryCount;
        private int senderBaseRetryIntervalMillis;
        private int senderMaxRetryIntervalMillis;

        public Builder(String host, int port, String monaUserId) {
            this.host = host;
            this.port = port;
            this.monaUserId = monaUserId;
            this.bufferChunkInitialSize = DEFAULT_BUFFER_CHUNK_INITIAL_SIZE;
            this.bufferChunkRetentionSize = DEFAULT_BUFFER_CHUNK_RETENTION_SIZE;
            this.maxBufferSize = DEFAULT_MAX_BUFFER_SIZE;
            this.bufferChunkRetentionTimeMillis = DEFAULT_BUFFER_CHUNK_RETENTION_TIME_MILLIS;
            this.flushIntervalMillis = DEFAULT_FLUSH_INTERVAL_MILLIS;
            this.waitUntilFlusherTerminated = DEFAULT_WAIT_UNTIL_FLUSHER_TERMINATED;
            this.waitUntilBufferFlushed = DEFAULT_WAIT_UNTIL_BUFFER_FLUSHED;
            this.ackResponseMode = false;
            this.connectionTimeoutMilli = DEFAULT_CONNECTION_TIMEOUT_MILLI;
            this.readTimeoutMilli = DEFAULT_READ_TIMEOUT_MILLI;
            this.senderMaxRetryCount = DEFAULT_SENDER_MAX_RETRY_COUNT;
            this.senderBaseRetryIntervalMillis = DEFAULT_BASE_SENDER_RETRY_INTERVAL_MILLIS;
            this.senderMaxRetryIntervalMillis = DEFAULT_MAX_SENDER_RETRY_INTERVAL_MILLIS;
        }

        public MonaClient.Builder setSenderMaxRetryCount(int senderMaxRetryCount) {
            this.senderMaxRetryCount = senderMaxRetryCount;
            return this;
        }

        public MonaClient.Builder setReadTimeoutMilli(int readTimeoutMilli) {
            this.readTimeoutMilli = readTimeoutMilli;
            return this;
        }

        public MonaClient.Builder setConnectionTimeoutMilli(int connectionTimeoutMilli) {
            this.connectionTimeoutMilli = connectionTimeoutMilli;
            return this;
        }

        public MonaClient.Builder setAckResponseMode(boolean ackResponseMode) {
            this.ackResponseMode = ackResponseMode;
            return this;
        }

        public MonaClient.Builder setBufferChunkInitialSize(int bufferChunkInitialSize) {
            this.bufferChunkInitialSize = bufferChunkInitialSize;
            return this;
        }

        public MonaClient.Builder setBufferChunkRetentionSize(int bufferChunkRetentionSize) {
            this.bufferChunkRetentionSize = bufferChunkRetentionSize;
            return this;
        }

        public MonaClient.Builder setBufferChunkRetentionTimeMillis(int bufferChunkRetentionTimeMillis) {
            this.bufferChunkRetentionTimeMillis = bufferChunkRetentionTimeMillis;
            return this;
        }

        public MonaClient.Builder setMaxBufferSize(long maxBufferSize) {
            this.maxBufferSize = maxBufferSize;
            return this;
        }

        public MonaClient.Builder setFlushIntervalMillis(int flushIntervalMillis) {
            this.flushIntervalMillis = flushIntervalMillis;
            return this;
        }

        public MonaClient.Builder setWaitUntilFlusherTerminated(int waitUntilFlusherTerminated) {
            this.waitUntilFlusherTerminated = waitUntilFlusherTerminated;
            return this;
        }

        public MonaClient.Builder setWaitUntilBufferFlushed(int waitUntilBufferFlushed) {
            this.waitUntilBufferFlushed = waitUntilBufferFlushed;
            return this;
        }

        public MonaClient.Builder setSenderBaseRetryIntervalMillis(int senderBaseRetryIntervalMillis) {
            this.senderBaseRetryIntervalMillis = senderBaseRetryIntervalMillis;
            return this;
        }

        public MonaClient.Builder setSenderMaxRetryIntervalMillis(int senderMaxRetryIntervalMillis) {
            this.senderMaxRetryIntervalMillis = senderMaxRetryIntervalMillis;
            return this;
        }

        /**
         * Each call builds a new client with its own Fluency sender and timer, so each built
         * client must be closed separately.
         */
        public MonaClient build() {
            return new MonaClient(this);
        }
    }
}
