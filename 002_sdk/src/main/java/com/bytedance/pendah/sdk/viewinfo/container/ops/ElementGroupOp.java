/*
 * A bounded group of ops; mergeTextOps recurses into its elements.
 */
package com.bytedance.pendah.sdk.viewinfo.container.ops;

import java.util.ArrayList;

public final class ElementGroupOp extends BoundsOp {
    public ArrayList<Op> elements = new ArrayList();
}
