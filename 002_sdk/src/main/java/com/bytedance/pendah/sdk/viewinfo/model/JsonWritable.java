/*
 * Writes itself as JSON text, either as a string or into a builder.
 */
package com.bytedance.pendah.sdk.viewinfo.model;

public interface JsonWritable {
    /**
     * 输出Json格式的字符串内容
     */
    String toJson();

    /**
     * 用另一个{@link StringBuilder}来写入Json内容
     */
    void writeTo(StringBuilder sb);
}
