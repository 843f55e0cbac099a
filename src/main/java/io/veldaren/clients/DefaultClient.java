/*
 * Sends arc-classed records to a Fluentd endpoint through a Fluency client. Every export overload
 * reduces its input to the single-map export, which wraps the map with the user id and a fresh
 * context id and emits it under one tag. All exports share one Fluency instance, which close
 * releases; emit and close IOExceptions are logged, not thrown.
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

public class DefaultClient implements Closeable {
    private static final String MONA_ARC_CLASS_FIELD_NAME = "MONA_ARC_CLASS";
    private static final Logger LOGGER = Logger.getLogger(DefaultClient.class.getName());

    private Fluency fluency;
    private final String monaUserId;

    public DefaultClient(String host, int port, String monaUserId) {
        // Buffer chunks start at 8 MiB, 16 MiB is the retention size and 256 MiB the buffer cap.
        this(Fluency.defaultFluency(host, port,
                new Fluency.Config()
                        .setBufferChunkInitialSize(8 * 1024 * 1024)
                        .setBufferChunkRetentionSize(16 * 1024 * 1024)
                        .setMaxBufferSize(256L * 1024 * 1024)
                        .setFlushIntervalMillis(0)
                        .setSslEnabled(true)), monaUserId);
    }

    /**
     * Lets a caller supply an already configured Fluency instance instead of building the SSL
     * default.
     */
    protected DefaultClient(Fluency fluency, String monaUserId) {
        this.fluency = fluency;
        this.monaUserId = monaUserId;
    }

    @Override
    public void close() {
        try {
            fluency.close();
        } catch (IOException e){
            LOGGER.warning(String.format("IO Exception when closing link to fluentd: %s", e.getMessage()));
        }
    }


    public void export(String arcClass, Map<String, Object> innerMessage){
        // Empty maps and a null or empty arc class emit nothing; a null map throws here.
        if (innerMessage.isEmpty()) {
            return;
        }
        if ((arcClass == null) || arcClass.isEmpty()){
            return;
        }
        // Works on a copy so the caller's map is untouched; the arc class entry overwrites any
        // same-named key.
        Map<String, Object> outputInnerMessage = new HashMap<>(innerMessage);
        outputInnerMessage.put(MONA_ARC_CLASS_FIELD_NAME, arcClass);

        Map<String, Object> message = new HashMap<>();

        message.put("user_id", monaUserId);
        // A new random UUID per record, so each element of a list gets its own context.
        message.put("context", UUID.randomUUID().toString());

        message.put("message", outputInnerMessage);
        try{
            fluency.emit("mona.client.message", message);
        } catch (IOException e){
            LOGGER.warning(String.format("IO Exception when emitting to fluentd: %s", e.getMessage()));
        }
        return;
    }

    public void export(String arcClass, List<Map<String, Object>> innerMessages) {
        // Each map is emitted separately, so empty ones are skipped individually.
        for(Map<String, Object> innerMessage : innerMessages){
            this.export(arcClass, innerMessage);
        }
    }

    public void export(String arcClass, String jsonString) {
        try {
            this.export(arcClass, new JSONObject(jsonString));
        } catch (JSONException ex) {
            // Not a single object; try it as an array of objects.
            try {
                this.export(arcClass, new JSONArray(jsonString));
            } catch (JSONException ex1) {
                LOGGER.warning("Bad Json String.");
            }
        }
    }

    public void export(String arcClass, JSONObject jsonObject) {
        try {
            // Round-trips the object through its JSON text into a Jackson HashMap.
            this.export(arcClass, new ObjectMapper().readValue(jsonObject.toString(), HashMap.class));
        } catch (IOException e){
            LOGGER.warning("Exception when trying to export JSON object");
        }
    }

    public void export(String arcClass, JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            // A non-object element throws JSONException after earlier elements were already
            // emitted; via the string overload it ends as the bad-JSON warning.
            this.export(arcClass, jsonArray.getJSONObject(i));
        }
    }
}
