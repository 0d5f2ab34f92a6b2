package com.bytedance.pendah.plugin;

import com.android.build.gradle.AppExtension;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.gradle.api.Action;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Applied by Gradle (plugin id com.bytedance.pendah) to an app module with the Android plugin:
 * creates the pendah extension, registers PendahTransform, and names the application class from
 * the main manifest once the project is evaluated.
 */
public class PendahPlugin implements Plugin<Project> {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    @Override
    public void apply(Project project) {
        PendahExtension extension = project.getExtensions().create("pendah", PendahExtension.class);
        final AppExtension android = project.getExtensions().getByType(AppExtension.class);
        final PendahTransform transform = new PendahTransform(extension);
        android.registerTransform(transform);
        project.afterEvaluate(new Action<Project>() {
            @Override
            public void execute(Project evaluated) {
                String applicationName = getApplicationName(android.getSourceSets().getByName("main").getManifest().getSrcFile());
                if (applicationName != null) {
                    transform.setApplicationName(applicationName);
                }
            }
        });
    }

    /**
     * The dotted name of &lt;application android:name&gt;, a relative name (".App" or "App")
     * prefixed with the manifest's package; null when the manifest has none or cannot be read.
     */
    public static String getApplicationName(File manifest) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(manifest);
            Element root = document.getDocumentElement();
            Element application = (Element) root.getElementsByTagName("application").item(0);
            String name = application == null ? "" : application.getAttributeNS(ANDROID_NS, "name");
            if (name.isEmpty()) {
                return null;
            }
            if (name.startsWith(".")) {
                return root.getAttribute("package") + name;
            }
            return name.contains(".") ? name : root.getAttribute("package") + "." + name;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
