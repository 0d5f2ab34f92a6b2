/*
 * Text container that holds content and font settings alongside the inherited style. Its kind of 3
 * makes it win over images when two containers cover the same area.
 */
package com.bytedance.pendah.sdk.viewinfo.container;

import android.graphics.Rect;

/**
 * 文字类型的容器
 */
public final class TextContainer extends StyledContainer {

    /**
     * 文字内容
     */
    public String content;
    /**
     * 文字大小
     */
    public float textSize;
    /**
     * 字体
     */
    public String fontFamily;
    /**
     * 字体颜色
     */
    public int fontColor;
    /**
     * 文字行高
     */
    public float lineHeight;
    /**
     * 字体权重
     */
    public int fontWeight;
    /**
     * 文字行间距
     */
    public float lineSpacing;
    /**
     * 文字间距
     */
    public float letterSpacing;

    public TextContainer(Rect bounds) {
        super(bounds, "text");
    }

    @Override
    public final int getKind() {
        return 3;
    }

    @Override
    public final void mergeFrom(Container other, boolean replace) {
        // Style is merged first. Text fields are taken only from another text container, and only
        // when this one absorbs it rather than replacing it.
        mergeStyle(other, replace);
        if (!(other instanceof TextContainer)) {
            return;
        }
        final TextContainer text = (TextContainer) other;
        if (!replace) {
            // Every text field is overwritten, nulls included, so the absorbed text's values win
            // over this one's.
            this.content = text.content;
            this.textSize = text.textSize;
            this.fontFamily = text.fontFamily;
            this.fontColor = text.fontColor;
            this.lineHeight = text.lineHeight;
            this.fontWeight = text.fontWeight;
            this.lineSpacing = text.lineSpacing;
            this.letterSpacing = text.letterSpacing;
        }
    }

    @Override
    public final String toString() {
        // Only the text fields are printed; bounds and style are left out.
        return "CustomTextContainer{" +
                "content='" + content + '\'' +
                ", textSize=" + textSize +
                ", fontFamily='" + fontFamily + '\'' +
                ", fontColor=" + fontColor +
                ", lineHeight=" + lineHeight +
                ", fontWeight=" + fontWeight +
                ", lineSpacing=" + lineSpacing +
                ", letterSpacing=" + letterSpacing +
                '}';
    }
}
