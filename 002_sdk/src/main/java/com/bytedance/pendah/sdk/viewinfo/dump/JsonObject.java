/*
 * Builds one JSON object by appending "key":value, pairs to a buffer that starts with "{". build()
 * drops the trailing comma, adds "}" and caches the text, so later calls return the same string.
 */
package com.bytedance.pendah.sdk.viewinfo.dump;

import com.bytedance.pendah.sdk.viewinfo.model.JsonWritable;

public final class JsonObject implements JsonWritable {
    StringBuilder buffer;
    boolean open = false;
    String result  = null;

    public JsonObject() {
        buffer = new StringBuilder();
        if (!open) {
            buffer.setLength(0);
            buffer.append('{');
            open = true;
        }
    }

    private void close() {
        if (!open) {
            return;
        }
        // Example: after put("x",1) and put("y",2) the buffer is {"x":1,"y":2, and becomes
        // {"x":1,"y":2}; with no puts it becomes {}.
        if (buffer.charAt(buffer.length() - 1) == ',') {
            buffer.setLength(buffer.length() - 1);
        }
        buffer.append('}');
        open = false;
    }

    /**
     * Writes the text between quotes with no escaping, so callers escape string content first;
     * put(String, String) reuses it for values too.
     */
    private void writeKey(String key) {
        buffer.append('"');
        buffer.append(key);
        buffer.append('"');
    }

    /**
     * Keys are not checked, so putting the same key twice writes it twice.
     */
    public final void put(String key, int v) {
        writeKey(key);
        buffer.append(':');
        buffer.append(v);
        buffer.append(',');
    }

    public final void put(String key, float v) {
        writeKey(key);
        buffer.append(':');
        buffer.append(v);
        buffer.append(',');
    }

    public final void put(String key, String v) {
        writeKey(key);
        buffer.append(':');
        writeKey(v);
        buffer.append(',');
    }

    public final void put(String key, JsonWritable v) {
        writeKey(key);
        buffer.append(':');
        v.writeTo(buffer);
        buffer.append(',');
    }

    public final String build() {
        if (!open) {
            return result;
        }
        close();
        result = buffer.toString();
        return result;
    }

    @Override
    public final String toJson() {
        return build();
    }

    @Override
    public final void writeTo(StringBuilder sb) {
        sb.append(toJson());
    }
}
