package org.talend.cbp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.BundleWiring;

/**
 * One embedded Felix framework for the test run, and job bundles made in memory.
 */
public final class TestRuntime {

    public static final BundleContext CONTEXT = startFramework();

    private TestRuntime() {
    }

    private static BundleContext startFramework() {
        try {
            Felix felix = new Felix(Map.of(
                    "org.osgi.framework.storage", Files.createTempDirectory("felix").toString(),
                    "org.osgi.framework.system.packages.extra", "org.talend.cbp.common,org.talend.metrics"));
            felix.start();
            return felix.getBundleContext();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Installs and starts an empty job bundle.
     */
    public static Bundle installJob(String symbolicName) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
        manifest.getMainAttributes().putValue("Bundle-SymbolicName", symbolicName);
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        new JarOutputStream(jar, manifest).close();
        Bundle bundle = CONTEXT.installBundle(symbolicName + System.nanoTime(),
                new ByteArrayInputStream(jar.toByteArray()));
        bundle.start();
        return bundle;
    }

    public static ClassLoader classLoader(Bundle bundle) {
        return bundle.adapt(BundleWiring.class).getClassLoader();
    }
}
