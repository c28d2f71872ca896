/*
 * Sends one HTTP request to the engine at the configured host and port, and reads the whole reply
 * body as UTF-8 text. The path is the explicit url when one is given; otherwise the id chooses a
 * settings path. The optional second parameter is appended raw, so execute("GET", "?a=1") with no
 * url requests the get-settings path followed by "?a=1". Callers may also call doInBackground
 * directly for a synchronous result, as EngineCache does, with no callback.
 */
package com.dorbevia;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * One request to the engine's HTTP API, run as execute(method) or execute(method, query). Without a url,
 * request 2 goes to the set-settings path and any other to the get-settings path. The reply text, "" when the
 * request fails, goes to the callback on the main thread.
 */
public class HttpTask extends AsyncTask<String, Void, String> {
    private final int id;
    private final ResponseCallback callback;
    private final String url;
    private final Map<String, Object> context;

    public HttpTask(int id, ResponseCallback callback) {
        this(id, callback, null);
    }

    public HttpTask(int id, ResponseCallback callback, String url) {
        this(id, callback, url, null);
    }

    public HttpTask(int id, ResponseCallback callback, String url, Map<String, Object> context) {
        this.id = id;
        this.callback = callback;
        this.url = url;
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        ConfigWrapper config = MainApplication.getConfigWrapper();
        String path = url;
        // Only id 2 selects the set-settings path; every other id, including 0, gets the
        // get-settings path.
        if (path == null)
            path = id == 2 ? config.getHttpTaskSetSetting() : config.getHttpTaskGetSetting();
        if (params.length > 1)
            path += params[1];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    "http://" + config.getEngineHost() + ":" + config.getEnginePort() + path).openConnection();
            connection.setRequestMethod(params[0]);
            // try-with-resources closes the stream, and the finally block then disconnects, even
            // when reading throws.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; )
                    reply.write(buffer, 0, count);
                return reply.toString(StandardCharsets.UTF_8.name());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return "";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // The callback may be null; the reply is then discarded.
        if (callback != null)
            callback.onResponse(id, result, context);
    }
}
