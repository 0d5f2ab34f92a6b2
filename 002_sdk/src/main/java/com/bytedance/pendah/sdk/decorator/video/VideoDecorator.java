package com.bytedance.pendah.sdk.decorator.video;

import com.bytedance.pendah.sdk.decorator.BaseDecorator;

/**
 * The decorator PendahSDK picks for the video app. It adds nothing to BaseDecorator yet.
 */
public final class VideoDecorator extends BaseDecorator {
}
