/*
 * Reports top, bottom and left offsets as ints for a laid-out element.
 */
package com.bytedance.pendah.sdk.viewinfo.model;

public interface Spacing {

    int getOffsetTop();

    int getOffsetBottom();

    int getOffsetLeft();
}
