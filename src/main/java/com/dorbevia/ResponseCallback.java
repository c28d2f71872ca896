package com.dorbevia;

import java.util.Map;

/**
 * Receives the replies of HttpTask on the main thread, keyed by request number.
 */
public interface ResponseCallback {
    void onResponse(int fetcherId, String result, Map<String, Object> context);

    void onTick(int id);
}
