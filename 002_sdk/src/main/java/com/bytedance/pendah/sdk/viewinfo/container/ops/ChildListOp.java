/*
 * A bounded op that carries its own ordered list of child ops.
 */
package com.bytedance.pendah.sdk.viewinfo.container.ops;

import java.util.ArrayList;

public final class ChildListOp extends BoundsOp {
    public ArrayList<Op> children = new ArrayList();
}
