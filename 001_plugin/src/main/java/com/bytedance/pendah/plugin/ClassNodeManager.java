/*
 * Singleton registry of class facts gathered from scanned classes: each class's direct superclass,
 * its declared interfaces and its methods with access flags. The is-checks for View, ViewGroup,
 * Drawable, WebView, SurfaceView and TextureView compare only the direct superclass, while the
 * span checks follow the superclass chain. Facts must be put before they are queried; a class
 * never recorded answers false, or ACC_PRIVATE from getAccess. The maps are plain HashMaps shared
 * through the one instance.
 */
package com.bytedance.pendah.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.objectweb.asm.Opcodes;

public class ClassNodeManager {

    /**
     * Internal class name to the internal name of its direct superclass; a later putClass for the
     * same name replaces the earlier entry.
     */
    private HashMap<String, String> classNodes = new HashMap<>();

    /**
     * Only classes with at least one declared interface get an entry.
     */
    private HashMap<String, List<String>> interfaces = new HashMap<>();

    /**
     * Per class, the methods recorded so far, each with its access flags.
     */
    private HashMap<String, List<MethodNode>> methodAccess = new HashMap<>();

    /**
     * Created eagerly; every caller of getInstance sees the same maps.
     */
    private static ClassNodeManager instance = new ClassNodeManager();

    public static ClassNodeManager getInstance() {
        return instance;
    }

    public void putInterfaces(String className, String[] inters) {
        // A null or empty array leaves no entry, which the span checks treat as no interfaces.
        if (inters == null || inters.length < 1) {
            return;
        }

        // Copies the array into a new list rather than holding the array.
        ArrayList<String> list = new ArrayList<>(Arrays.asList(inters));
        interfaces.put(className, list);
    }

    public void putClass(String className, String superName) {
        classNodes.put(className, superName);
    }

    public void putMethod(String className, String methodName, String desc, int access) {
        List<MethodNode> methodNodes = null;
        if (methodAccess.containsKey(className)) {
            methodNodes = methodAccess.get(className);
        } else {
            methodNodes = new ArrayList<>();
            methodAccess.put(className, methodNodes);
        }

        // Name plus descriptor identifies a method; a repeat is ignored, so the first access flags
        // recorded are kept.
        for (MethodNode node : methodNodes) {
            if (node.methodName.equals(methodName) && node.desc.equals(desc)) {
                return;
            }
        }

        MethodNode methodNode = new MethodNode();
        methodNode.desc = desc;
        methodNode.access = access;
        methodNode.methodName = methodName;

        methodNodes.add(methodNode);
    }

    /**
     * One level only: if A extends B and B extends Drawable, isDrawable("A") is false and
     * isDrawable("B") is true. The five View-family checks below work the same way.
     */
    public boolean isDrawable(String className) {
        if (classNodes.containsKey(className)) {
            String superName = classNodes.get(className);
            if (Constants.CLASS_DRAWABLE.equals(superName)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }


    public boolean isWebView(String className) {
        if (classNodes.containsKey(className)) {
            String superName = classNodes.get(className);
            if (Constants.CLASS_WEBVIEW.equals(superName)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public boolean isAndroidX(String className) {
        // Pure name-prefix test on the argument; it does not consult the recorded classes.
        if (className.startsWith("androidx")) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isSurfaceView(String className) {
        if (classNodes.containsKey(className)) {
            String superName = classNodes.get(className);
            if (Constants.CLASS_SURFACE_VIEW.equals(superName)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public boolean isTextureView(String className) {
        if (classNodes.containsKey(className)) {
            String superName = classNodes.get(className);
            if (Constants.CLASS_TEXTURE_VIEW.equals(superName)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public boolean isView(String className) {
        if (classNodes.containsKey(className)) {
            String superName = classNodes.get(className);
            if (Constants.CLASS_VIEW.equals(superName)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }


    public boolean isViewGroup(String className) {
        if (classNodes.containsKey(className)) {
            String superName = classNodes.get(className);
            if (Constants.CLASS_VIEW_GROUP.equals(superName)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Looks only at methods recorded for this exact class, so a drawChild(Canvas, View, long)
     * inherited from a superclass is not found.
     */
    public boolean hasDrawChildMethod(String className) {
        List<MethodNode> methodNodes = methodAccess.get(className);
        if (methodNodes != null && methodNodes.size() > 0) {
            for (MethodNode methodNode : methodNodes) {
                if (methodNode.methodName.equals("drawChild") && methodNode.desc.equals("(Landroid/graphics/Canvas;Landroid/view/View;J)Z")) {
                    return true;
                }
            }
        }
        return false;
    }

    protected int getAccess(String className, String methodName, String desc) {
        if (!methodAccess.containsKey(className)) {
            // Unknown classes and unknown methods both report ACC_PRIVATE.
            return Opcodes.ACC_PRIVATE;
        }

        List<MethodNode> methodNodes = methodAccess.get(className);
        for (MethodNode node : methodNodes) {
            if (node.methodName.equals(methodName) && node.desc.equals(desc)) {
                return node.access;
            }
        }

        return Opcodes.ACC_PRIVATE;
    }


    private boolean isReplacementSpan(String className) {
        return "android/text/style/ReplacementSpan".equals(className);
    }

    /**
     * Checks the class's direct interfaces, then its superclass, then recurses up the chain until
     * a class has no recorded superclass. E.g. A extends B, B implements ReplacementSpan: A has no
     * interfaces and B is not the span, so it recurses on B, whose interface list matches.
     * Interfaces of interfaces are not followed.
     */
    public boolean isInstanceOfReplacementSpan(String className) {
        if (interfaces.containsKey(className)) {
            List<String> list = interfaces.get(className);
            for (String clazz : list) {
                if (isReplacementSpan(clazz)) {
                    return true;
                }
            }
        }

        // Prints the recorded superclass for class names with this prefix; the result is
        // unaffected.
        if(className.startsWith("com/example/pendah/IconTextSpan")){
            System.out.println("isInstanceOfReplacementSpan:" + classNodes.get(className));
        }

        if (classNodes.containsKey(className)) {
            String superName = classNodes.get(className);
            if (isReplacementSpan(superName)) {
                return true;
            }

            if (isInstanceOfReplacementSpan(superName)) {
                return true;
            }
        }

        return false;
    }

    private boolean isLeadingMarginSpan(String className) {
        return "android/text/style/LeadingMarginSpan".equals(className);
    }

    /**
     * Same walk as isInstanceOfReplacementSpan, matching LeadingMarginSpan.
     */
    public boolean isInstanceOfLeadingMarginSpan(String className) {
        if (interfaces.containsKey(className)) {
            List<String> list = interfaces.get(className);
            for (String clazz : list) {
                if (isLeadingMarginSpan(clazz)) {
                    return true;
                }
            }
        }

        if (classNodes.containsKey(className)) {
            String superName = classNodes.get(className);
            if (isLeadingMarginSpan(superName)) {
                return true;
            }

            if (isInstanceOfLeadingMarginSpan(superName)) {
                return true;
            }
        }

        return false;
    }

    private boolean isLineHeightSpan(String className) {
        return "android/text/style/LineHeightSpan".equals(className);
    }

    /**
     * Same walk again, matching LineHeightSpan.
     */
    public boolean isInstanceOfLineHeightSpan(String className) {
        if (interfaces.containsKey(className)) {
            List<String> list = interfaces.get(className);
            for (String clazz : list) {
                if (isLineHeightSpan(clazz)) {
                    return true;
                }
            }
        }

        if (classNodes.containsKey(className)) {
            String superName = classNodes.get(className);
            if (isLineHeightSpan(superName)) {
                return true;
            }

            if (isInstanceOfLineHeightSpan(superName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * One recorded method: name and descriptor identify it, access holds its flags.
     */
    private static class MethodNode {
        public String methodName;
        public String desc;
        public int access;
    }

}
