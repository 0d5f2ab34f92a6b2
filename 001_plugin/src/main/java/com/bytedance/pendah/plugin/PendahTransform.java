/*
 * Runs as an Android build transform over every class of the full project, in two passes over the
 * same inputs. The first pass reads each class in jars and class directories that isIgnore lets
 * through and feeds it to a PrepareClassVisitor. The second pass starts only after the first has
 * covered every input, and it rewrites classes through a chain that getChain builds by asking
 * ClassNodeManager about each class. Jar inputs are rebuilt in a temporary jar next to the input
 * and then copied to the output location, falling back to the untouched jar on any error.
 * Directory inputs are rewritten in place and then copied whole.
 */
package com.bytedance.pendah.plugin;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformException;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.internal.pipeline.TransformManager;
import com.android.utils.FileUtils;
import com.google.common.io.ByteStreams;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nullable;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;

public class PendahTransform extends Transform {
    /**
     * Slash-separated name prefixes that isIgnore skips. The test is startsWith, so an entry also
     * covers any longer name sharing it: "kotlin" matches both kotlin/Unit and
     * kotlinx/coroutines/Job.
     */
    private final List<String> ignorePackages = new ArrayList<>();
    /**
     * Application class in slash form, set by setApplicationName. While it is unset, getChain's
     * equals test is false for every class and no PendahClassVisitor is connected.
     */
    private String applicationName;

    /**
     * Each read of this field sits in a try whose catch also covers a null extension or black
     * list. In that case the black-list step of isIgnore answers false, shouldModifyClass answers
     * true and isAutoShowSwitch answers false.
     */
    @Nullable
    private PendahExtension extension;

    /**
     * Sets the built-in ignore prefixes. The Pendah SDK package is among them, which is why
     * callers pair isIgnore with isAutoShowSwitch, so that PendahSDK itself can still be
     * rewritten.
     */
    public PendahTransform(PendahExtension extension) {
        this.ignorePackages.add("android/support/annotation");
        this.ignorePackages.add("com/qiyi/lens/ui");
        ignorePackages.add("com/bytedance/pendah/sdk");
        ignorePackages.add("org");
        ignorePackages.add("kotlin");
        this.extension = extension;
    }

    public void setApplicationName(String applicationName) {
        // Dots become slashes to match the internal names the passes compare against, e.g.
        // com.example.App becomes com/example/App. The regex escape is needed because a bare dot
        // would match every character.
        this.applicationName = applicationName.replaceAll("\\.", "/");
    }

    @Override
    public String getName() {
        return "PendahPlugin";
    }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        return TransformManager.CONTENT_CLASS;
    }

    @Override
    public Set<? super QualifiedContent.Scope> getScopes() {
        // Full project scope hands the transform the app's own classes, its subprojects and
        // external libraries, which is why jars are handled as well as directories.
        return TransformManager.SCOPE_FULL_PROJECT;
    }

    @Override
    public Set<QualifiedContent.ContentType> getOutputTypes() {
        return getInputTypes();
    }

    @Override
    public boolean isIncremental() {
        // Not incremental, so every build receives all inputs, which matches the deleteAll in
        // transform.
        return false;
    }

    /**
     * Takes a slash name without the .class suffix. The checks are built-in prefixes, any name
     * containing R$ (nested classes of R such as com/a/R$id), names ending in /R, and then the
     * extension's black-list prefixes; the first match answers true.
     */
    private boolean isIgnore(String className) {
        for (String item : this.ignorePackages) {
            if (className.startsWith(item)) {
                return true;
            }
        }
        if (className.contains("R$")) {
            return true;
        }

        if (className.endsWith("/R")) {
            return true;
        }

        try {
            Optional<String> blackItemOption = extension.blackList.stream()
                    .filter(blackName -> className.startsWith(blackName)).findAny();
            if (blackItemOption.isPresent()) {
                return true;
            }
        } catch (Exception ignored) {
            return false;
        }

        return false;
    }

    /**
     * Gets entry names in order from a JarInputStream but reads each entry's bytes through a
     * ZipFile opened on the same jar. An exception is printed and ends the scan of that jar only;
     * later jars are still read.
     */
    private void prepareJarFiles(Collection<JarInput> jarInputs) {
        for (JarInput jarInput : jarInputs) {
            ZipFile file = null;
            JarInputStream jarInputStream = null;
            try {
                file = new ZipFile(jarInput.getFile());
                jarInputStream = new JarInputStream(new FileInputStream(jarInput.getFile()));

                JarEntry jarEntry;
                while ((jarEntry = jarInputStream.getNextJarEntry()) != null) {
                    String className = jarEntry.getName();
                    // Turns com/a/B.class into com/a/B, the form isIgnore expects.
                    if (className.endsWith(".class")) {
                        className = className.substring(0, className.length() - ".class".length());
                    }
                    // Folder entries and other files are no classes and are passed over.
                    if (!jarEntry.getName().endsWith(".class") || this.isIgnore(className)) {
                        continue;
                    }
                    byte[] code = ByteStreams.toByteArray(file.getInputStream(jarEntry));

                    ClassReader cr = new ClassReader(code);
                    // Debug info and frames are skipped in this pass; the directory pass skips
                    // only frames.
                    cr.accept(new PrepareClassVisitor(), ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                this.close(jarInputStream);
                this.close(file);
            }
        }
    }

    /**
     * Accepts null for resources that were never opened and swallows close failures, so one
     * failing close does not stop the others in a finally block from running.
     */
    private void close(Closeable o) {
        if (o == null) {
            return;
        }

        try {
            o.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * pathLength cuts the input root and its separator off the path to get the class name.
     * Directories recurse with the same pathLength. Every other file, .class or not, goes to
     * ClassReader, and any failure, such as a file that is not a class, is swallowed and the file
     * skipped.
     */
    private void prepareFile(File file, int pathLength) {
        if (!file.isDirectory()) {
            InputStream inputStream = null;
            try {
                String className = file.getPath().substring(pathLength);
                if (className.endsWith(".class")) {
                    className = className.substring(0, className.length() - ".class".length());
                }
                if (this.isIgnore(className)) {
                    return;
                }
                inputStream = new FileInputStream(file);
                byte[] code = ByteStreams.toByteArray(inputStream);
                ClassReader cr = new ClassReader(code);
                cr.accept(new PrepareClassVisitor(), ClassReader.SKIP_FRAMES);
            } catch (Exception ignored) {
            } finally {
                this.close(inputStream);
            }
        } else {
            File[] files = file.listFiles();
            for (File item : files) {
                this.prepareFile(item, pathLength);
            }
        }
    }

    private void prepareDirectoryInput(Collection<DirectoryInput> directoryInputs) {
        for (DirectoryInput directoryInput : directoryInputs) {
            File dirFile = directoryInput.getFile();
            // The +1 drops the separator after the root. For root /b/classes (10 characters)
            // pathLength is 11, so /b/classes/com/a/B.class yields com/a/B.class.
            int pathLength = dirFile.getPath().length() + 1;
            if (dirFile.isDirectory()) {
                File[] files = dirFile.listFiles();
                for (File classfile : files) {
                    this.prepareFile(classfile, pathLength);
                }
            } else {
                this.prepareFile(dirFile, pathLength);
            }
        }
    }

    /**
     * Answers false for the four kinds of class ClassNodeManager is asked about here and for names
     * starting with a black-list entry. A name on no list, or a failure while reading the black
     * list, answers true.
     */
    private boolean shouldModifyClass(String slashClassName) {
        if (ClassNodeManager.getInstance().isWebView(slashClassName)) {
            return false;
        }

        if (ClassNodeManager.getInstance().isAndroidX(slashClassName)) {
            return false;
        }

        if (ClassNodeManager.getInstance().isSurfaceView(slashClassName)) {
            return false;
        }

        if (ClassNodeManager.getInstance().isTextureView(slashClassName)) {
            return false;
        }

        try {
            Optional<String> blackItemOption = extension.blackList.stream()
                    .filter(blackName -> slashClassName.startsWith(blackName)).findAny();
            if (!blackItemOption.isPresent()) {
                return true;
            }
        } catch (Exception ignored) {
            return true;
        }
        return false;
    }

    /**
     * Visitors are connected in this order: the application visitor, then at most one of the
     * Drawable, ViewGroup and View visitors (the first test that matches wins), then SpanVisitor
     * when any span test holds, then ReplaceCodeVisitor, and CloseAutoShowSwitchVisitor last. A
     * class matching none of these gets an empty chain.
     */
    private ClassVisitorChain getChain(String className) {
        ClassVisitorChain chain = new ClassVisitorChain();

        if (className.equals(this.applicationName)) {
            chain.connect(new PendahClassVisitor());
        }

        if (shouldModifyClass(className)) {
            if (ClassNodeManager.getInstance().isDrawable(className)) {
                chain.connect(new DrawableVisitor(className));
            } else if (ClassNodeManager.getInstance().isViewGroup(className)) {
                chain.connect(new ViewGroupVisitor(className, ClassNodeManager.getInstance().hasDrawChildMethod(className)));
            } else if (ClassNodeManager.getInstance().isView(className)) {
                chain.connect(new ViewVisitor(className));
            }

            boolean instanceOfReplacementSpan = ClassNodeManager.getInstance().isInstanceOfReplacementSpan(className);
            boolean instanceOfLineHeightSpan = ClassNodeManager.getInstance().isInstanceOfLineHeightSpan(className);
            boolean instanceOfLeadingMarginSpan = ClassNodeManager.getInstance().isInstanceOfLeadingMarginSpan(className);
            // Printed for every class that passes shouldModifyClass, with the three span answers
            // in the order replacement, line height, leading margin.
            System.out.println("pendah:" + className + " " + instanceOfReplacementSpan + " " + instanceOfLineHeightSpan + " " + instanceOfLeadingMarginSpan);

            if (instanceOfReplacementSpan || instanceOfLeadingMarginSpan || instanceOfLineHeightSpan) {
                chain.connect(new SpanVisitor(className, instanceOfReplacementSpan, instanceOfLineHeightSpan, instanceOfLeadingMarginSpan));
            }

            chain.connect(new ReplaceCodeVisitor(className));
        }

        // Checked even when shouldModifyClass answered false, so the SDK class gets this visitor
        // whatever the other tests say.
        if (isAutoShowSwitch(className)) {
            chain.connect(new CloseAutoShowSwitchVisitor());
        }

        return chain;
    }

    /**
     * True only for com/bytedance/pendah/sdk/PendahSDK when extension.isAutoShowSwitch() returns
     * false. If that call throws, including on a null extension, the answer is false.
     */
    private boolean isAutoShowSwitch(String slashClassName) {
        if (!"com/bytedance/pendah/sdk/PendahSDK".equals(slashClassName)) {
            return false;
        }

        try {
            if (extension.isAutoShowSwitch()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Every entry of the input, class or not, is written under the same name to classes_temp.jar
     * in the input's folder; only the name is carried over from each input entry. Any exception
     * during the rebuild switches the copy source to the original jar, so a jar is either fully
     * rewritten or passed through unchanged.
     */
    private void handleJarFiles(Collection<JarInput> jarInputs, TransformOutputProvider transformOutputProvider) throws TransformException {
        for (JarInput jarInput : jarInputs) {
            File inputFile = jarInput.getFile();
            File outputFile = transformOutputProvider.getContentLocation(jarInput.getName(), jarInput.getContentTypes(), jarInput.getScopes(), Format.JAR);

            File tempFile = new File(jarInput.getFile().getParent() + File.separator + "classes_temp.jar");
            // A temp file left from an earlier run is removed first. It is deleted again after the
            // copy, whether or not the copy succeeded.
            if (tempFile.exists()) {
                tempFile.delete();
            }
            File copyFrom = tempFile;
            ZipFile jarFile = null;
            JarInputStream jarInputStream = null;
            JarOutputStream jarOutputStream = null;
            try {
                jarFile = new ZipFile(jarInput.getFile());
                jarInputStream = new JarInputStream(new FileInputStream(inputFile));
                jarOutputStream = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)));
                JarEntry jarEntry;
                while ((jarEntry = jarInputStream.getNextJarEntry()) != null) {
                    String className = jarEntry.getName();
                    ZipEntry outputEntry = new ZipEntry(jarEntry.getName());
                    // The entry is opened before its bytes are known; the single write below fills
                    // it, and the next putNextEntry closes it.
                    jarOutputStream.putNextEntry(outputEntry);
                    if (className.endsWith(".class")) {
                        className = className.substring(0, className.length() - ".class".length());
                    }

                    // Entries that are no classes, folders among them, and ignored ones are
                    // copied byte for byte.
                    byte[] code = ByteStreams.toByteArray(jarFile.getInputStream(jarEntry));
                    // Since && binds tighter than ||, this reads as: not a class, or ignored and
                    // not the SDK class that isAutoShowSwitch picks. PendahSDK is ignored by
                    // prefix yet is rewritten when that switch is off.
                    if (!jarEntry.getName().endsWith(".class") || this.isIgnore(className) && !this.isAutoShowSwitch(className)) {
                        jarOutputStream.write(code);
                    } else {
                        // For Java 7 and later classes COMPUTE_MAXS counts the stack from the
                        // frames that come through and the instructions between them; frames are
                        // not recomputed, so the branches that visitors add carry no value on the
                        // stack. EXPAND_FRAMES is required by method adapters that allocate locals
                        // with newLocal.
                        ClassWriter classWriter = new ClassWriter(ClassWriter.COMPUTE_MAXS);
                        // The chain ends in a ClassNode, so the whole transformed class is held as
                        // a tree and only then replayed into the writer. The writer gets no
                        // reader, so its constant pool is built from scratch.
                        ClassNode classNode = new ClassNode();
                        ClassReader classReader = new ClassReader(code);
                        ClassVisitorChain classVisitorChain = this.getChain(className);
                        classVisitorChain.append(classNode);
                        classVisitorChain.accept(classReader, ClassReader.EXPAND_FRAMES);
                        classNode.accept(classWriter);
                        byte[] newCode = classWriter.toByteArray();
                        jarOutputStream.write(newCode);
                    }
                }
            } catch (Exception e) {
                // Partial output in the temp jar is abandoned; the finally still closes it, and
                // the temp file is deleted after the copy.
                copyFrom = inputFile;
            } finally {
                this.close(jarFile);
                this.close(jarInputStream);
                // Closing the output here, before the copy, writes the jar's central directory;
                // without it the temp jar copied below would be incomplete.
                this.close(jarOutputStream);
            }

            try {
                // A copy failure, unlike a rewrite failure, stops the build with a
                // TransformException.
                FileUtils.copyFile(copyFrom, outputFile);
            } catch (Exception e) {
                throw new TransformException(e);
            } finally {
                tempFile.delete();
            }
        }
    }

    /**
     * Walks a class directory and overwrites each non-ignored file in place with its rewritten
     * bytes. The output stream is opened only after the rewrite has finished, so a file that fails
     * to parse or transform is printed and left unchanged rather than truncated.
     */
    private void handleFile(File file, int pathLength) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null) {
                return;
            }
            for (File item : files) {
                this.handleFile(item, pathLength);
            }
        } else {
            // The absolute path is cut by a length that handleDirectory takes from the input
            // root's path.
            String className = file.getAbsolutePath();
            className = className.substring(pathLength);
            if (className.endsWith(".class")) {
                className = className.substring(0, className.length() - ".class".length());
            }

            // Same test as in handleJarFiles: ignored classes are skipped, except the SDK class
            // that isAutoShowSwitch selects.
            if (this.isIgnore(className) && !this.isAutoShowSwitch(className)) {
                return;
            }
            FileOutputStream outputStream = null;
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                byte[] code = ByteStreams.toByteArray(inputStream);
                ClassWriter classWriter = new ClassWriter(ClassWriter.COMPUTE_MAXS);
                ClassNode classNode = new ClassNode();
                ClassReader classReader = new ClassReader(code);

                ClassVisitorChain classVisitorChain = this.getChain(className);
                classVisitorChain.append(classNode);
                classVisitorChain.accept(classReader, ClassReader.EXPAND_FRAMES);

                classNode.accept(classWriter);
                byte[] newBytes = classWriter.toByteArray();
                if (newBytes != null) {
                    outputStream = new FileOutputStream(file.getPath());
                    outputStream.write(newBytes);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                this.close(outputStream);
                this.close(inputStream);
            }
        }
    }

    /**
     * Each input directory has its own output location. Ignored files and non-class files are not
     * touched by handleFile, so they reach the output unchanged through the copy.
     */
    protected void handleDirectory(Collection<DirectoryInput> directoryInputs, TransformOutputProvider transformOutputProvider) throws TransformException {
        for (DirectoryInput directoryInput : directoryInputs) {
            File out = transformOutputProvider.getContentLocation(directoryInput.getName(), directoryInput.getContentTypes(),
                    directoryInput.getScopes(), Format.DIRECTORY);
            try {
                File dirFile = directoryInput.getFile();
                // Rewriting must come before the copy, or the output would receive the unmodified
                // classes. A directory that cannot be copied fails the transform.
                this.handleFile(directoryInput.getFile(), dirFile.getPath().length() + 1);
                FileUtils.copyDirectory(directoryInput.getFile(), out);
            } catch (Exception e) {
                throw new TransformException(e);
            }
        }
    }

    /**
     * Synchronized, so two invocations on one instance never interleave their passes. The first
     * loop runs the prepare pass over all jars and directories before the second loop rewrites any
     * class.
     */
    @Override
    public final synchronized void transform(TransformInvocation transformInvocation) throws TransformException, InterruptedException, IOException {
        Collection<TransformInput> transformInputs = transformInvocation.getInputs();
        TransformOutputProvider transformOutputProvider = transformInvocation.getOutputProvider();
        // No build is incremental, so the outputs of inputs gone since the last build go too.
        transformOutputProvider.deleteAll();
        for (TransformInput transformInput : transformInputs) {
            this.prepareJarFiles(transformInput.getJarInputs());
            this.prepareDirectoryInput(transformInput.getDirectoryInputs());
        }
        for (TransformInput transformInput : transformInputs) {
            this.handleJarFiles(transformInput.getJarInputs(), transformOutputProvider);
            this.handleDirectory(transformInput.getDirectoryInputs(), transformOutputProvider);
        }
    }
}
