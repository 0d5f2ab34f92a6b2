/*
 * Runs PendahTransform once before all tests through TransformHost, over a class folder, a main
 * jar and a jar holding an entry that is not a valid class. Each test then reads the output and
 * checks it in one of three ways: the order of calls in a method, the fields and methods added, or
 * byte-for-byte equality with the input. Generated classes keep their bytes in made so that copies
 * can be compared. All tests share the static output, so they depend on transform() having run
 * first.
 */
package com.bytedance.pendah.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.android.build.api.transform.Format;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.TransformException;
import com.google.common.io.ByteStreams;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.util.CheckClassAdapter;

/**
 * One PendahTransform run, as the host makes it, over the example app (SampleDrawable and SampleSpan
 * in lib.jar, the rest in a folder) and a few classes made here for the rules the jobs rest on.
 */
public class PendahTransformTest {
    /**
     * Internal-name prefix of the sample package. It serves as a folder path, and read() uses it
     * to complete bare class names.
     */
    private static final String SAMPLE = "com/example/pendah/sample/";
    /**
     * Descriptor of onDraw and dispatchDraw: one Canvas argument and a void return.
     */
    private static final String CANVAS_V = "(Landroid/graphics/Canvas;)V";
    /**
     * Descriptor of drawChild, matching ViewGroup's: a Canvas, a View and a long, returning
     * boolean.
     */
    private static final String DRAW_CHILD = "(Landroid/graphics/Canvas;Landroid/view/View;J)Z";
    /**
     * Owner prefix of PendahInject, with a trailing dot, in the form calls() renders method
     * owners. Expected call strings are built from it.
     */
    private static final String INJECT = "com/bytedance/pendah/sdk/PendahInject.";

    /**
     * A class rule, so the folder lives across all tests and the single transform run.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Bytes of each class built by make, keyed by internal name, so output that should be
     * unchanged can be compared with them.
     */
    private static final Map<String, byte[]> made = new HashMap<>();
    private static File out;
    private static File badJar;
    /**
     * A non-class entry put into lib.jar; the output jar is expected to carry these exact bytes.
     */
    private static final byte[] NOTES = "not a class".getBytes();

    @BeforeClass
    public static void transform() throws Exception {
        // The compiled sample classes are split by name. Any file whose name contains
        // SampleDrawable or SampleSpan goes to lib.jar and the rest go to the classes folder, so
        // both folder and jar inputs are exercised.
        File classes = tmp.newFolder("classes");
        Map<String, byte[]> lib = new HashMap<>();
        // The compiled example app must be on the test classpath; otherwise getResource returns
        // null and this line fails.
        for (File file : new File(PendahTransformTest.class.getResource("/" + SAMPLE).toURI()).listFiles()) {
            String name = SAMPLE + file.getName();
            byte[] code = Files.readAllBytes(file.toPath());
            if (name.contains("SampleDrawable") || name.contains("SampleSpan")) {
                lib.put(name, code);
            } else {
                write(classes, name, code);
            }
        }
        // org/x/V, both R classes and the blacklisted com/black/V are expected to be copied byte
        // for byte. com/x/Web extends WebView and is expected to keep an onDraw with no calls.
        make(classes, "org/x/V", "android/view/View", null, "onDraw", CANVAS_V);
        make(classes, "com/x/R$id", "android/view/View", null, "onDraw", CANVAS_V);
        make(classes, "com/x/R", "android/view/View", null, "onDraw", CANVAS_V);
        make(classes, "com/black/V", "android/view/View", null, "onDraw", CANVAS_V);
        make(classes, "com/x/Web", "android/webkit/WebView", null, "onDraw", CANVAS_V);
        // Deep extends SampleView rather than View directly, and is expected to gain no recording.
        make(classes, "com/x/Deep", SAMPLE + "SampleView", null, "onDraw", CANVAS_V);
        // Margin implements LeadingMarginSpan but declares no methods, so SubMargin reaches the
        // interface only through its superclass.
        make(classes, "com/x/Margin", "java/lang/Object", new String[]{"android/text/style/LeadingMarginSpan"});
        make(classes, "com/x/SubMargin", "com/x/Margin", null, "drawLeadingMargin",
                "(Landroid/graphics/Canvas;Landroid/graphics/Paint;IIIIILjava/lang/CharSequence;IIZLandroid/text/Layout;)V");
        // Height implements LineHeightSpan directly; its chooseHeight is expected to end up as a
        // single call to PendahInject.copy.
        make(classes, "com/x/Height", "java/lang/Object", new String[]{"android/text/style/LineHeightSpan"}, "chooseHeight",
                "(Ljava/lang/CharSequence;IIIILandroid/graphics/Paint$FontMetricsInt;)V");
        // FinalGroup already declares drawChild and onDetachedFromWindow, both made final by cls,
        // so the transform must not add second copies.
        make(classes, "com/x/FinalGroup", "android/view/ViewGroup", null, "dispatchDraw", CANVAS_V,
                "drawChild", DRAW_CHILD, "onDetachedFromWindow", "()V");
        // A non-class entry sitting in a class package inside lib.jar.
        lib.put(SAMPLE + "notes.txt", NOTES);
        // A minimal PendahSDK whose isEnable returns true, so a rewrite that makes it return false
        // is visible.
        lib.put("com/bytedance/pendah/sdk/PendahSDK.class", cls("com/bytedance/pendah/sdk/PendahSDK", "java/lang/Object", null, "isEnable", "()Z"));
        Map<String, byte[]> bad = new HashMap<>();
        // bad.jar pairs a valid View subclass with a three-byte entry that cannot parse, so
        // processing that jar fails and the whole jar is expected to be copied as it was.
        bad.put("com/x/InBad.class", cls("com/x/InBad", "android/view/View", null, "onDraw", CANVAS_V));
        bad.put("com/x/Broken.class", new byte[]{1, 2, 3});
        badJar = jar("bad.jar", bad);

        // Blacklists the com/black prefix and turns auto show off;
        // autoShowSwitchOffTurnsIsEnableFalse expects the latter to rewrite isEnable.
        PendahExtension extension = new PendahExtension();
        extension.addBlackList("com/black");
        extension.setAutoShowSwitch(false);
        PendahTransform transform = new PendahTransform(extension);
        // The manifest path is resolved against the working directory, so the run must start from
        // the plugin module's folder for SampleApp to be named.
        transform.setApplicationName(PendahPlugin.getApplicationName(new File("example/app/AndroidManifest.xml")));
        out = tmp.newFolder("out");
        // The folder becomes a directory input and both jars become jar inputs, each keeping its
        // name in the output folder.
        transform.transform(new TransformHost(out).add(classes).add(jar("lib.jar", lib)).add(badJar));
    }

    @Test
    public void applicationOnCreateCallsInit() throws Exception {
        // SampleApp's source has no onCreate, so both calls here come from the added method: the
        // super call first, then init.
        assertEquals("android/app/Application.onCreate com/bytedance/pendah/sdk/PendahSDK.init ",
                calls(read("SampleApp"), "onCreate"));
    }

    @Test
    public void viewRecordsItsDrawOps() throws Exception {
        ClassNode view = read("SampleView");
        assertTrue(hasOps(view));
        String onDraw = calls(view, "onDraw");
        // The whole onDraw body must run against a proxy canvas fetched first, and the recorded
        // ops must be fetched last.
        assertTrue(onDraw, onDraw.startsWith(INJECT + "getProxyCanvas") && onDraw.endsWith(INJECT + "getOps "));
        // Recording state is expected to be released when the view is detached from its window.
        assertTrue(calls(view, "onDetachedFromWindow").contains("RecordingPool.removeCache"));
    }

    @Test
    public void viewGroupDrawsChildrenThroughPendahInject() throws Exception {
        ClassNode group = read("SampleGroup");
        assertTrue(hasOps(group));
        // The original dispatchDraw body is expected to move into _superDispatchDraw. The exact
        // string shows that this method switches back to the real canvas before calling
        // ViewGroup.dispatchDraw.
        assertTrue(calls(group, "dispatchDraw").contains(SAMPLE + "SampleGroup._superDispatchDraw"));
        assertEquals(INJECT + "getRealCanvas android/view/ViewGroup.dispatchDraw ", calls(group, "_superDispatchDraw"));
        // Each child is expected to draw on a canvas supplied by PendahInject.
        assertTrue(calls(group, "drawChild").contains(INJECT + "getDrawChildCanvas"));
    }

    @Test
    public void drawableAndSpanFromJarRecordTheirDrawOps() throws Exception {
        for (String name : new String[]{"SampleDrawable", "SampleSpan"}) {
            ClassNode node = read(name);
            // Classes read from a jar must gain the ops field just as folder classes do.
            assertNotNull(name, field(node, "_ops_list"));
            String draw = calls(node, "draw");
            assertTrue(draw, draw.startsWith(INJECT + "getProxyCanvas") && draw.endsWith(INJECT + "getOps "));
        }
        // Only SampleDrawable is required to gain getOps; for SampleSpan only the field is
        // checked.
        assertNotNull(method(read("SampleDrawable"), "getOps"));
        try (ZipFile lib = new ZipFile(new File(out, "lib.jar"))) {
            assertArrayEquals(NOTES, ByteStreams.toByteArray(lib.getInputStream(lib.getEntry(SAMPLE + "notes.txt"))));
        }
    }

    @Test
    public void canvasAndTypefaceCallSitesGoToPendahInject() throws Exception {
        ClassNode snapshot = read("Snapshot");
        // In of(), the Canvas constructor call must be gone, with a PendahInject init call placed
        // directly before View.draw.
        assertTrue(calls(snapshot, "of").contains(INJECT + "init android/view/View.draw"));
        assertFalse(calls(snapshot, "of").contains("Canvas.<init>"));
        String rounded = "android/graphics/Path.<init> ";
        // Each of the four addRoundRect calls is expected to keep its original call followed by a
        // PendahInject.addRoundRect, so the expected string is Path.<init> plus four such pairs.
        for (int i = 0; i < 4; i++) {
            rounded += "android/graphics/Path.addRoundRect " + INJECT + "addRoundRect ";
        }
        assertEquals(rounded, calls(snapshot, "rounded"));
        // createFromAsset is replaced outright, while the getAssets call that feeds it stays.
        assertEquals("android/content/Context.getAssets " + INJECT + "createFromAsset ", calls(snapshot, "font"));
    }

    /** PendahInject's wrappers keep calling the originals they forward to, not themselves. */
    @Test
    public void pendahInjectKeepsItsOwnCalls() throws Exception {
        String path = ReplaceCodeVisitor.PENDAH_INJECT_CLASS_NAME;
        ClassNode inject = new ClassNode();
        ClassVisitorChain chain = new ClassVisitorChain();
        chain.connect(new ReplaceCodeVisitor(path));
        chain.append(inject);
        // Only ReplaceCodeVisitor runs here, over PendahInject's own class read from the
        // classpath, with frames expanded.
        chain.accept(new ClassReader(PendahTransformTest.class.getResourceAsStream("/" + path + ".class")), ClassReader.EXPAND_FRAMES);
        for (String name : new String[]{"addRoundRect", "createFromAsset"}) {
            // A wrapper rewritten to call itself by its own name would recurse without end.
            assertFalse(name, calls(inject, name).contains(INJECT + name + " "));
        }
    }

    @Test
    public void autoShowSwitchOffTurnsIsEnableFalse() throws Exception {
        MethodNode isEnable = method(read("com/bytedance/pendah/sdk/PendahSDK"), "isEnable");
        // A leading ICONST_0 means isEnable pushes false before anything from the original body
        // runs.
        assertEquals(Opcodes.ICONST_0, isEnable.instructions.getFirst().getOpcode());
    }

    @Test
    public void ignoredRAndBlackListedClassesAreCopiedUnchanged() throws Exception {
        for (String name : new String[]{"org/x/V", "com/x/R$id", "com/x/R", "com/black/V"}) {
            // Compared with the exact bytes that make wrote, so any rewrite at all, even a no-op
            // one, fails.
            assertArrayEquals(name, made.get(name), Files.readAllBytes(new File(out, "classes/" + name + ".class").toPath()));
        }
        // An empty string means onDraw gained no calls of any kind.
        assertEquals("", calls(read("com/x/Web"), "onDraw"));
    }

    @Test
    public void onlyDirectSubclassesOfViewAreRecorded() throws Exception {
        ClassNode deep = read("com/x/Deep");
        // Neither the ops field nor getOps may be added.
        assertFalse(hasOps(deep));
        assertEquals("", calls(deep, "onDraw"));
    }

    @Test
    public void spanInterfacesAreFoundUpTheSuperclassChain() throws Exception {
        ClassNode margin = read("com/x/SubMargin");
        assertNotNull(field(margin, "_ops_list"));
        // The span method found through the superclass is expected to end by fetching the recorded
        // ops.
        assertTrue(calls(margin, "drawLeadingMargin").endsWith(INJECT + "getOps "));
        ClassNode height = read("com/x/Height");
        // A LineHeightSpan is expected to gain an injectFontMetricsInt field, and its chooseHeight
        // body is replaced by a single copy call.
        assertNotNull(field(height, "injectFontMetricsInt"));
        assertEquals(INJECT + "copy ", calls(height, "chooseHeight"));
    }

    @Test
    public void existingFinalDrawChildAndOnDetachedFromWindowAreNotAddedAgain() throws Exception {
        ClassNode group = read("com/x/FinalGroup");
        int drawChild = 0;
        int onDetached = 0;
        // Counts every method with either name regardless of descriptor, and requires each one to
        // stay final, so an added non-final copy fails either the count or the flag check.
        for (MethodNode method : group.methods) {
            drawChild += method.name.equals("drawChild") ? 1 : 0;
            onDetached += method.name.equals("onDetachedFromWindow") ? 1 : 0;
            if (method.name.equals("drawChild") || method.name.equals("onDetachedFromWindow")) {
                assertTrue((method.access & Opcodes.ACC_FINAL) != 0);
            }
        }
        assertEquals(1, drawChild);
        assertEquals(1, onDetached);
    }

    @Test
    public void aJarThatFailsIsCopiedUnchanged() throws Exception {
        // The output jar must equal the input byte for byte, and no classes_temp.jar may be left
        // behind at the temporary root.
        assertArrayEquals(Files.readAllBytes(badJar.toPath()), Files.readAllBytes(new File(out, "bad.jar").toPath()));
        assertFalse(new File(tmp.getRoot(), "classes_temp.jar").exists());
    }

    /** Output locations under a file, where nothing can be written. */
    @Test
    public void aJarOrFolderThatCannotBeCopiedOutFailsTheTransform() throws Exception {
        File file = tmp.newFile();
        for (File input : new File[]{badJar, tmp.newFolder()}) {
            try {
                // Every output location resolves under a plain file, so no output folder can be
                // created there. Both a jar that fails and an empty folder must raise
                // TransformException; reaching fail means neither did.
                new PendahTransform(new PendahExtension()).transform(new TransformHost(tmp.newFolder()) {
                    @Override
                    public File getContentLocation(String name, Set<QualifiedContent.ContentType> types, Set<? super QualifiedContent.Scope> scopes, Format format) {
                        return new File(file, name);
                    }
                }.add(input));
                fail(input.getName());
            } catch (TransformException expected) {
            }
        }
    }

    /** ASM's checks of every class written, and the JVM's for a Canvas subclass's own super(bitmap). */
    @Test
    public void everyClassWrittenVerifiesAndACanvasSubclassLoads() throws Exception {
        Map<String, byte[]> written = new HashMap<>();
        // Collects every file under out/classes keyed by its bare file name, then adds lib.jar's
        // class entries keyed by their full path.
        for (File file : Files.walk(new File(out, "classes").toPath()).map(java.nio.file.Path::toFile).toArray(File[]::new)) {
            if (file.isFile()) {
                written.put(file.getName(), Files.readAllBytes(file.toPath()));
            }
        }
        try (JarFile lib = new JarFile(new File(out, "lib.jar"))) {
            for (ZipEntry entry : java.util.Collections.list(lib.entries())) {
                if (entry.getName().endsWith(".class")) {
                    written.put(entry.getName(), ByteStreams.toByteArray(lib.getInputStream(entry)));
                }
            }
        }
        for (Map.Entry<String, byte[]> entry : written.entrySet()) {
            StringWriter errors = new StringWriter();
            // Verifies each class against the test class loader; any message written to errors
            // fails the assertion named by the class key.
            CheckClassAdapter.verify(new ClassReader(entry.getValue()), PendahTransformTest.class.getClassLoader(), false, new PrintWriter(errors));
            assertEquals(entry.getKey(), "", errors.toString());
        }
        byte[] tintCanvas = written.get("Snapshot$TintCanvas.class");
        // Loads TintCanvas through a child loader whose parent supplies Canvas, then expects
        // exactly one declared constructor, so none was added.
        Class<?> loaded = new ClassLoader(PendahTransformTest.class.getClassLoader()) {
            Class<?> define() {
                return defineClass(null, tintCanvas, 0, tintCanvas.length);
            }
        }.define();
        assertEquals(1, loaded.getDeclaredConstructors().length);
    }

    /** A class whose methods (name, descriptor pairs) only return; drawChild and onDetachedFromWindow are final. */
    private static byte[] cls(String name, String superName, String[] interfaces, String... methods) {
        // The methods are straight-line with no branches, so no frames are needed. COMPUTE_MAXS
        // fills in the stack and local sizes that visitMaxs(0, 0) leaves out.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, name, null, superName, interfaces);
        // methods holds name and descriptor pairs read two at a time; an odd count would index
        // past the end.
        for (int i = 0; i < methods.length; i += 2) {
            boolean isFinal = methods[i].equals("drawChild") || methods[i].equals("onDetachedFromWindow");
            MethodVisitor method = writer.visitMethod(Opcodes.ACC_PUBLIC | (isFinal ? Opcodes.ACC_FINAL : 0), methods[i], methods[i + 1], null, null);
            Type returnType = Type.getReturnType(methods[i + 1]);
            method.visitCode();
            // A boolean method pushes 1 (true); getOpcode maps IRETURN to the plain RETURN for
            // void descriptors.
            if (returnType == Type.BOOLEAN_TYPE) {
                method.visitInsn(Opcodes.ICONST_1);
            }
            method.visitInsn(returnType.getOpcode(Opcodes.IRETURN));
            method.visitMaxs(0, 0);
        }
        return writer.toByteArray();
    }

    private static void make(File folder, String name, String superName, String[] interfaces, String... methods) throws Exception {
        // Kept in made before writing, so the copy tests can compare against exactly these bytes.
        made.put(name, cls(name, superName, interfaces, methods));
        write(folder, name + ".class", made.get(name));
    }

    private static void write(File folder, String path, byte[] code) throws Exception {
        File file = new File(folder, path);
        // Creates the package folders that the internal name implies.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), code);
    }

    /** A jar that opens with a folder entry, as `jar cf` and an AAR's classes.jar make them. */
    private static File jar(String name, Map<String, byte[]> entries) throws Exception {
        File jar = new File(tmp.getRoot(), name);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // A directory entry comes first, so the transform must cope with non-class entries
            // before it reaches any class.
            out.putNextEntry(new ZipEntry("com/"));
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
            }
        }
        return jar;
    }

    /** A rewritten class from out/classes or out/lib.jar; a bare name is one of the sample's. */
    private static ClassNode read(String name) throws Exception {
        // A name with a slash is used as given, so com/x/R$id stays as it is, while a bare name
        // gets the sample prefix: SampleView becomes com/example/pendah/sample/SampleView.class.
        String path = (name.contains("/") ? name : SAMPLE + name) + ".class";
        File file = new File(out, "classes/" + path);
        byte[] code;
        // The classes folder is tried first and lib.jar only when no file exists there.
        if (file.exists()) {
            code = Files.readAllBytes(file.toPath());
        } else {
            try (ZipFile lib = new ZipFile(new File(out, "lib.jar"))) {
                code = ByteStreams.toByteArray(lib.getInputStream(lib.getEntry(path)));
            }
        }
        ClassNode node = new ClassNode();
        // Flags 0 read the class as written, keeping its frames and debug information.
        new ClassReader(code).accept(node, 0);
        return node;
    }

    private static MethodNode method(ClassNode node, String name) {
        // Returns the first method with that name, so overloads are not told apart; null when
        // there is none.
        for (MethodNode method : node.methods) {
            if (method.name.equals(name)) {
                return method;
            }
        }
        return null;
    }

    private static FieldNode field(ClassNode node, String name) {
        for (FieldNode field : node.fields) {
            if (field.name.equals(name)) {
                return field;
            }
        }
        return null;
    }

    private static boolean hasOps(ClassNode node) {
        // Both the ops field and getOps are required.
        return field(node, "_ops_list") != null && method(node, "getOps") != null;
    }

    /** "owner.name " of each call in the method, in order. */
    private static String calls(ClassNode node, String name) {
        StringBuilder calls = new StringBuilder();
        // A method that does not exist makes method() return null, so this line throws. Each call
        // is rendered with a trailing space, which is why expected strings end in one.
        for (AbstractInsnNode insn : method(node, name).instructions.toArray()) {
            if (insn instanceof MethodInsnNode) {
                calls.append(((MethodInsnNode) insn).owner).append('.').append(((MethodInsnNode) insn).name).append(' ');
            }
        }
        return calls.toString();
    }
}
