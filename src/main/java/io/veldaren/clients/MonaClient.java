/*
 * Sends records to a fluentd endpoint through a Fluency sender, wrapping each record with the
 * client's user id and a fresh random context id. The exportStandalone overloads funnel into the
 * map overload: a JSON string is parsed as an object or array, arrays are walked element by
 * element, objects are converted to maps with Jackson, and lists of maps are walked. Only the map
 * overload validates and emits. Builder gathers the connection and buffer settings and creates a
 * client whose sender has SSL switched on.
 */
package io.veldaren.clients;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.komamitsu.fluency.Fluency;

public class MonaClient implements Closeable {
    private static final String MONA_ARC_CLASS_FIELD_NAME = "MONA_ARC_CLASS";
    private static final Logger LOGGER = Logger.getLogger(MonaClient.class.getName());

    private final Fluency fluency;
    private final String monaUserId;

    /**
     * Takes a ready-made sender, which close later closes.
     */
    protected MonaClient(Fluency fluency, String monaUserId) {
        this.fluency = fluency;
        this.monaUserId = monaUserId;
    }

    /**
     * SSL is set on unconditionally; Builder has no setting for it.
     */
    private MonaClient(Builder builder) {
        this(
                Fluency.defaultFluency(builder.host, builder.port,
                        new Fluency.Config()
                                .setBufferChunkInitialSize(builder.bufferChunkInitialSize)
                                .setBufferChunkRetentionSize(builder.bufferChunkRetentionSize)
                                .setMaxBufferSize(builder.maxBufferSize)
                                .setFlushIntervalMillis(builder.flushIntervalMillis)
                                .setSslEnabled(true)
                ),
                builder.monaUserId
        );
    }

    @Override
    public void close() {
        try {
            // An IOException here is logged and not rethrown, which lets close omit a throws
            // clause.
            fluency.close();
        } catch (IOException e) {
            LOGGER.warning(String.format("IO Exception when closing link to fluentd: %s", e.getMessage()));
        }
    }

    public void exportStandalone(String arcClass, Map<String, Object> innerMessage) {
        // The empty-map check runs before the arc class check, so an empty map with a blank class
        // logs only the first warning.
        if (innerMessage.isEmpty()) {
            LOGGER.warning("Tried to export empty message");
            return;
        }

        if (arcClass == null || arcClass.isEmpty()) {
            LOGGER.warning("Tried to export with empty ARC class");
            return;
        }

        // Copying keeps the caller's map unchanged; a MONA_ARC_CLASS key already in the input is
        // overwritten by arcClass.
        Map<String, Object> outputInnerMessage = new HashMap<>(innerMessage);
        outputInnerMessage.put(MONA_ARC_CLASS_FIELD_NAME, arcClass);

        Map<String, Object> message = new HashMap<>();
        message.put("user_id", monaUserId);
        // A new UUID is made per call, so the records of one list or array each get a different
        // context.
        message.put("context", UUID.randomUUID().toString());
        message.put("message", outputInnerMessage);

        try {
            // If emit fails, the record is dropped after a warning.
            fluency.emit("mona.client.message", message);
        } catch (IOException e) {
            LOGGER.warning(String.format("IO Exception when emitting to fluentd: %s", e.getMessage()));
        }
    }

    public void exportStandalone(String arcClass, List<Map<String, Object>> innerMessages) {
        // Each map is checked on its own, so an empty map is skipped while the others are still
        // sent.
        for (Map<String, Object> innerMessage : innerMessages) {
            exportStandalone(arcClass, innerMessage);
        }
    }

    // Parses the string as a single JSON object, falling back to a JSON array.
    public void exportStandalone(String arcClass, String jsonString) {
        try {
            // The array parse is tried only when this object parse throws; for "[{\"a\":1},5]" the
            // first element is emitted, then the non-object 5 throws inside the array path and
            // "Bad Json String." is logged.
            JSONObject jsonObject =  new JSONObject(jsonString);
            exportStandalone(arcClass, jsonObject);
        } catch (JSONException ex) {
            try{
                JSONArray jsonArray = new JSONArray(jsonString);
                exportStandalone(arcClass, jsonArray);
            } catch (JSONException ex2) {
                LOGGER.warning("Bad Json String.");
            }
        }
    }

    public void exportStandalone(String arcClass, JSONObject jsonObject) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            // The object is turned into text and parsed back by Jackson, so nested objects arrive
            // as maps and nested arrays as lists.
            Map<String, Object> map = mapper.readValue(jsonObject.toString(), HashMap.class);
            exportStandalone(arcClass, map);
        } catch (IOException e) {
            LOGGER.warning("Exception when trying to exportStandalone JSON object");
        }
    }

    public void exportStandalone(String arcClass, JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            // A non-object element throws JSONException and ends the loop; elements already
            // handled stay emitted.
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            exportStandalone(arcClass, jsonObject);
        }
    }

    public static class Builder {
        private final String host;
        private final int port;
        private final String monaUserId;
        private int bufferChunkInitialSize;
        private int bufferChunkRetentionSize;
        private long maxBufferSize;
        private int flushIntervalMillis;

        public Builder(String host, int port, String monaUserId) {
            this.host = host;
            this.port = port;
            this.monaUserId = monaUserId;
            // Defaults are an 8 MiB initial chunk, 16 MiB retention, a 256 MiB maximum buffer and
            // a 100 ms flush interval.
            this.bufferChunkInitialSize = 8 * 1024 * 1024;
            this.bufferChunkRetentionSize = 16 * 1024 * 1024;
            this.maxBufferSize = 256 * 1024 * 1024L;
            this.flushIntervalMillis = 100;
        }

        /**
         * Setters return the builder for chaining and do not check their values.
         */
        public Builder setBufferChunkInitialSize(int bufferChunkInitialSize) {
            this.bufferChunkInitialSize = bufferChunkInitialSize;
            return this;
        }

        public Builder setBufferChunkRetentionSize(int bufferChunkRetentionSize) {
            this.bufferChunkRetentionSize = bufferChunkRetentionSize;
            return this;
        }

        public Builder setMaxBufferSize(long maxBufferSize) {
            this.maxBufferSize = maxBufferSize;
            return this;
        }

        public Builder setFlushIntervalMillis(int flushIntervalMillis) {
            this.flushIntervalMillis = flushIntervalMillis;
            return this;
        }

        /**
         * Each build opens a new sender, which the returned client's close must release.
         */
        public MonaClient build() {
            return new MonaClient(this);
        }
    }

}
