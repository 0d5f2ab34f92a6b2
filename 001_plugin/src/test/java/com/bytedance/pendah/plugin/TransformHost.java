package com.bytedance.pendah.plugin;

import com.android.build.api.transform.Context;
import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.SecondaryInput;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host's part of a build, in place of Gradle with the Android plugin: one non-incremental
 * invocation over class folders and jars, whose output goes to one folder: a folder input named
 * "classes" to out/classes, a jar "lib.jar" to out/lib.jar.
 * <p>
 * main runs the README example: args are the classes folder, the jar, the app's
 * AndroidManifest.xml and the output folder. Like PendahPlugin.apply, it creates the extension and
 * the transform and names the application class from the manifest.
 */
public class TransformHost implements TransformInvocation, TransformInput, TransformOutputProvider {
    private final File out;
    private final List<JarInput> jarInputs = new ArrayList<>();
    private final List<DirectoryInput> directoryInputs = new ArrayList<>();

    public TransformHost(File out) {
        this.out = out;
    }

    public TransformHost add(File file) {
        Input input = new Input(file);
        if (file.isDirectory()) {
            directoryInputs.add(input);
        } else {
            jarInputs.add(input);
        }
        return this;
    }

    public static void main(String[] args) throws Exception {
        PendahTransform transform = new PendahTransform(new PendahExtension());
        transform.setApplicationName(PendahPlugin.getApplicationName(new File(args[2])));
        File out = new File(args[3]);
        transform.transform(new TransformHost(out).add(new File(args[0])).add(new File(args[1])));
        for (File file : out.listFiles()) {
            System.out.println("rewritten: " + file.getAbsolutePath());
        }
    }

    @Override
    public Context getContext() {
        return null;
    }

    @Override
    public Collection<TransformInput> getInputs() {
        return Collections.<TransformInput>singletonList(this);
    }

    @Override
    public Collection<TransformInput> getReferencedInputs() {
        return Collections.emptyList();
    }

    @Override
    public Collection<SecondaryInput> getSecondaryInputs() {
        return Collections.emptyList();
    }

    @Override
    public TransformOutputProvider getOutputProvider() {
        return this;
    }

    @Override
    public boolean isIncremental() {
        return false;
    }

    @Override
    public Collection<JarInput> getJarInputs() {
        return jarInputs;
    }

    @Override
    public Collection<DirectoryInput> getDirectoryInputs() {
        return directoryInputs;
    }

    @Override
    public void deleteAll() throws IOException {
        // As the Android plugin's: the folder is emptied, or made when it is missing.
        FileUtils.cleanOutputDir(out);
    }

    @Override
    public File getContentLocation(String name, Set<QualifiedContent.ContentType> types,
                                   Set<? super QualifiedContent.Scope> scopes, Format format) {
        File location = new File(out, format == Format.JAR ? name + ".jar" : name);
        location.getParentFile().mkdirs();
        return location;
    }

    private static class Input implements JarInput, DirectoryInput {
        private final File file;

        Input(File file) {
            // The Android plugin hands absolute paths, which handleFile's class names rely on.
            this.file = file.getAbsoluteFile();
        }

        @Override
        public String getName() {
            return file.getName().replaceAll("\\.jar$", "");
        }

        @Override
        public File getFile() {
            return file;
        }

        @Override
        public Set<ContentType> getContentTypes() {
            return Collections.<ContentType>singleton(DefaultContentType.CLASSES);
        }

        @Override
        public Set<? super Scope> getScopes() {
            return Collections.singleton(Scope.PROJECT);
        }

        @Override
        public Status getStatus() {
            return Status.NOTCHANGED;
        }

        @Override
        public Map<File, Status> getChangedFiles() {
            return Collections.emptyMap();
        }
    }
}
