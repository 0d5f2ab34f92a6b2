/*
 * Writes a view's description under a "to_string" key, into a caller's JsonObject or into a new
 * one. The text follows the platform's View.toString layout: class name, id in hex and, when
 * resources resolve it, package:type/entry. The package check goes through a hidden Resources
 * method reached by reflection.
 */
package com.bytedance.pendah.sdk.viewinfo.dump;

import android.content.res.Resources;
import android.view.View;

import com.bytedance.pendah.sdk.util.Reflector;
import com.bytedance.pendah.sdk.viewinfo.model.JsonWritable;

/**
 * 将View的描述字符串以to_string字段输出
 */
public final class NamedNode implements JsonWritable {
    private View view;
    private JsonObject json;

    public NamedNode(View view, JsonObject json) {

        this.view = view;
        this.json = json;
    }

    @Override
    public final String toJson() {
        if (json != null) {
            // build() closes the supplied object, so the key must be put first.
            json.put("to_string", describe());
            return json.build();
        } else {
            JsonObject jo = new JsonObject();
            jo.put("to_string", describe());
            return jo.build();
        }
    }

    /**
     * 模仿AOSP对View的toString的输出
     */
    private String describe() {
        StringBuffer out = new StringBuffer();
        out.append(view.getClass().getName());
        out.append(' ');
        int id = view.getId();
        if (id != View.NO_ID) {
            // Example: id 0x7f0a0012 on a TextView gives "android.widget.TextView  #7f0a0012" with
            // two spaces, then " app:<type>/<entry>" if the id resolves.
            out.append(" #");
            out.append(Integer.toHexString(id));
            Resources r = null;
            if (view.getContext() != null) {
                r = view.getContext().getResources();
            }
            // Negative ids (high bit set), ids without a package and views without a context stop
            // at the hex id.
            if (id > 0 && hasResourcePackage(id) && r != null) {
                try {
                    String pkgname;
                    // The top byte is the package id: 0x7f is the app and 0x01 the framework;
                    // other packages are looked up by name.
                    switch (id & 0xff000000) {
                        case 0x7f000000:
                            pkgname = "app";
                            break;
                        case 0x01000000:
                            pkgname = "android";
                            break;
                        default:
                            pkgname = r.getResourcePackageName(id);
                            break;
                    }
                    // An unknown id throws NotFoundException here, which is swallowed, leaving
                    // only the hex id.
                    String typename = r.getResourceTypeName(id);
                    String entryname = r.getResourceEntryName(id);
                    out.append(" ");
                    out.append(pkgname);
                    out.append(":");
                    out.append(typename);
                    out.append("/");
                    out.append(entryname);
                } catch (Resources.NotFoundException e) {
                }
            }
        }
        return out.toString();
    }

    // 通过反射调用隐藏的Resources.resourceHasPackage(int)
    private static boolean hasResourcePackage(int id) {
        try {
            Reflector reflector = Reflector.getInstance();
            Class resourcesClass = Resources.class;
            Reflector.ClassHandle handle = new Reflector.ClassHandle(reflector.methodCache, reflector.fieldCache,
                    reflector.constructorCache, reflector.classCache, resourcesClass);
            Class[] parameterTypes = {int.class};
            // The method is static, so invoke gets a null target; any reflection failure returns
            // false.
            return (Boolean) handle.findMethod(handle.targetClass, "resourceHasPackage", parameterTypes).invoke(null, id);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public final void writeTo(StringBuilder sb) {
        sb.append(toJson());
    }
}
