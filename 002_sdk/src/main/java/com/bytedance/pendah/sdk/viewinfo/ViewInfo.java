package com.bytedance.pendah.sdk.viewinfo;

import com.bytedance.pendah.sdk.viewinfo.model.JsonWritable;

import java.util.List;

/**
 * A node of the dumped view tree.
 */
public interface ViewInfo extends JsonWritable {

    List<ViewInfo> getChildren();
}
