/*
 * A bounds-only op adding nothing to BoundsOp beyond its type.
 */
package com.bytedance.pendah.sdk.viewinfo.container.ops;

public final class SpaceOp extends BoundsOp {
}
