/*
 * Styled container named image, whose kind 2 loses to text in same-area merges.
 */
package com.bytedance.pendah.sdk.viewinfo.container;

import android.graphics.Rect;

/**
 * 图片类型的容器
 */
public final class ImageContainer extends StyledContainer {

    public ImageContainer(Rect bounds) {
        super(bounds, "image");
    }

    @Override
    public final int getKind() {
        return 2;
    }

}
