/*
 * Serializes an array of JsonWritable items as a JSON array by joining each item's own JSON,
 * either as a new string or into a caller's builder.
 */
package com.bytedance.pendah.sdk.viewinfo.dump;

import com.bytedance.pendah.sdk.viewinfo.model.JsonWritable;

public final class JsonArray implements JsonWritable {
    private JsonWritable[] items;

    public JsonArray(JsonWritable[] items) {
        this.items = items;
    }

    @Override
    public final String toJson() {
        StringBuilder sb = new StringBuilder();
        writeItems(sb);
        return sb.toString();
    }

    private void writeItems(StringBuilder sb) {
        // A null or empty array becomes "[]"; null elements are skipped, so an array holding only
        // nulls also ends as "[]" because the last character is then the opening bracket.
        if (items == null || items.length <= 0) {
            sb.append("[]");
            return;
        }
        sb.append('[');
        for (JsonWritable item : items) {
            if (item != null) {
                sb.append(item.toJson());
                sb.append(',');
            }
        }
        // Removes the comma written after the last item, if any item was written.
        if (sb.charAt(sb.length() - 1) == ',') {
            sb.setLength(sb.length() - 1);
        }
        sb.append(']');
    }

    @Override
    public final void writeTo(StringBuilder sb) {
        writeItems(sb);
    }
}
