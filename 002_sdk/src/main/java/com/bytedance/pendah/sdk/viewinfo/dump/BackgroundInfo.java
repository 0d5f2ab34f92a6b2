package com.bytedance.pendah.sdk.viewinfo.dump;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.bytedance.pendah.sdk.viewinfo.container.RecordingCanvas;
import com.bytedance.pendah.sdk.viewinfo.container.ops.ChildListOp;
import com.bytedance.pendah.sdk.viewinfo.model.JsonWritable;
import com.bytedance.pendah.sdk.viewinfo.model.ViewDescriptor;

/**
 * The "background" style value of a drawable: {"type":"color","value":argb} when it paints one
 * colour (wrappers are read through to the drawable they show), {"type":"image"} otherwise.
 */
public final class BackgroundInfo implements JsonWritable {
    private final Drawable target;

    public BackgroundInfo(ViewDescriptor context, Drawable target) {
        this.target = target;
    }

    @Override
    public String toJson() {
        ChildListOp op = new ChildListOp();
        RecordingCanvas.fillStyleInfo(op, target);
        JsonObject json = new JsonObject();
        if (op.color != 0 || target instanceof ColorDrawable) {
            json.put("type", "color");
            json.put("value", op.color);
        } else {
            json.put("type", "image");
        }
        return json.build();
    }

    @Override
    public void writeTo(StringBuilder sb) {
        sb.append(toJson());
    }
}
