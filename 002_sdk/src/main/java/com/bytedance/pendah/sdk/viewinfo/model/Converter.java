/*
 * Converts one object to another; both input and output are untyped.
 */
package com.bytedance.pendah.sdk.viewinfo.model;

public interface Converter {
    Object convert(Object obj);

}
