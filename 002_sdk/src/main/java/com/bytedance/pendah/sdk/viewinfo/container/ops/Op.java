/*
 * Empty base type shared by the recorded drawing op classes.
 */
package com.bytedance.pendah.sdk.viewinfo.container.ops;

public class Op {
}
