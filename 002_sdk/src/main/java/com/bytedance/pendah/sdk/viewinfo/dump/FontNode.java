/*
 * Styled node for text: after the common style fields it writes a "font" object built from the
 * TextContainer, then the escaped text as "content".
 */
package com.bytedance.pendah.sdk.viewinfo.dump;

import android.graphics.Rect;
import android.view.View;

import com.bytedance.pendah.sdk.viewinfo.container.TextContainer;

public final class FontNode extends StyledNode {
    public FontNode(View view, TextContainer text, Rect frame, int zIndex) {
        super(view, text, frame, zIndex);
    }

    @Override
    protected final void fillJson(JsonObject jo) {
        super.fillJson(jo);
        // The constructor stores a TextContainer as the inherited style, so this cast matches it.
        TextContainer text = (TextContainer) style;
        JsonObject font = new JsonObject();
        font.put("fontSize", text.textSize);
        font.put("fontColor", text.fontColor);
        // Optional metrics are written only when positive or non-null, while fontSize and
        // fontColor are always written.
        if (text.lineHeight > 0) {
            font.put("lineHeight", text.lineHeight);
        }
        if (text.lineSpacing > 0) {
            font.put("lineSpacing", text.lineSpacing);
        }
        if (text.letterSpacing > 0) {
            font.put("letterSpacing", text.letterSpacing);
        }
        if (text.fontFamily != null) {
            font.put("fontFamily", text.fontFamily);
        }
        if (text.fontWeight > 0) {
            font.put("fontWeight", text.fontWeight);
        }
        jo.put("font", font);
        // Escaped here because JsonObject.put only wraps strings in quotes; null content becomes
        // an empty string.
        jo.put("content", text.content == null? "":org.apache.commons.text.StringEscapeUtils.escapeJson(text.content));
    }
}
