/*
 * Shared runtime for the tests. Loading the class starts one embedded Felix framework, then
 * creates a self-signed localhost key and points the JVM's default key and trust stores at it, so
 * https agents and their clients can talk over loopback. Tests then install empty job bundles,
 * reach ManagedService instances by PID, point the managed client at a TestAgent, and poll with
 * await for asynchronous outcomes such as a bundle being stopped.
 */
package org.talend.cbp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Hashtable;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ManagedService;
import org.osgi.framework.wiring.BundleWiring;
import org.talend.cbp.client.CBPClientProvider;

/**
 * One embedded Felix framework for the test run, job bundles made in memory, and a keystore for
 * https agents on loopback that the JVM trusts.
 */
public final class TestRuntime {

    /**
     * Static initializers run in textual order, so the framework is started before the static
     * block below sets the SSL properties.
     */
    public static final BundleContext CONTEXT = startFramework();

    static {
        trustLoopbackKeystore();
    }

    private TestRuntime() {
    }

    private static BundleContext startFramework() {
        try {
            // A fresh temporary storage directory gives each run an empty bundle cache; the extra
            // system packages expose org.talend.cbp.common and org.talend.metrics from the class
            // path to bundles.
            Felix felix = new Felix(Map.of(
                    "org.osgi.framework.storage", Files.createTempDirectory("felix").toString(),
                    "org.osgi.framework.system.packages.extra", "org.talend.cbp.common,org.talend.metrics"));
            felix.start();
            return felix.getBundleContext();
        } catch (Exception e) {
            // Any failure here aborts class initialization, and every test that touches
            // TestRuntime fails with it.
            throw new IllegalStateException(e);
        }
    }

    private static void trustLoopbackKeystore() {
        try {
            Path dir = Files.createTempDirectory("keys");
            String keystore = dir.resolve("agent.p12").toString();
            String truststore = dir.resolve("trust.p12").toString();
            new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "agent", "-keyalg", "RSA", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", keystore, "-storepass", "changeit")
                    .inheritIO().start().waitFor();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(keystore)) {
                keys.load(in, "changeit".toCharArray());
            }
            KeyStore trust = KeyStore.getInstance("PKCS12");
            // Loading with nulls creates an empty PKCS12 store to fill.
            trust.load(null, null);
            // Only the public certificate goes into the trust store, not the private key.
            trust.setCertificateEntry("agent", keys.getCertificate("agent"));
            try (FileOutputStream out = new FileOutputStream(truststore)) {
                trust.store(out, "changeit".toCharArray());
            }
            // These are standard JSSE properties that the default SSL context reads when it is
            // first created, so they must be set before any https server or client is built; the
            // key store serves https agents and the trust store lets clients accept them.
            System.setProperty("javax.net.ssl.keyStore", keystore);
            System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStore", truststore);
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static ManagedService managedService(String pid) throws Exception {
        // Takes the first service with that PID; if none is registered, next() throws
        // NoSuchElementException.
        return CONTEXT.getService(CONTEXT.getServiceReferences(ManagedService.class, "(service.pid=%s)".formatted(pid))
                .iterator().next());
    }

    /**
     * Points the managed client at the agent, with baseUrl at its /cbp0.
     */
    public static void configureManaged(TestAgent agent) {
        Hashtable<String, Object> config = new Hashtable<>();
        config.put("cbp1.agent.url", agent.url());
        // baseUrl points at the same agent under /cbp0, so metrics of jobs that report there
        // arrive in the same received list.
        config.put("baseUrl", "http://localhost:%s/cbp0".formatted(agent.getPort()));
        // Two-second timeouts, so tests against a port with nothing listening fail fast.
        config.put("metrics.timeout.connect", "2");
        config.put("metrics.timeout.read", "2");
        CBPClientProvider.handleCbpManagedConfig(config);
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms up to 100 times, which is about 10 seconds, and then checks once more
        // before failing.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met within 10 s");
        }
    }

    /**
     * Installs and starts an empty job bundle, under a symbolic name of its own.
     */
    public static Bundle installJob(String name) throws Exception {
        // The nanoTime suffix keeps both the location and the symbolic name unique, so tests can
        // install bundles with the same base name repeatedly.
        String symbolicName = name + "." + System.nanoTime();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
        manifest.getMainAttributes().putValue("Bundle-SymbolicName", symbolicName);
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        // The jar holds only the manifest and has no activator, so start simply makes the bundle
        // ACTIVE.
        new JarOutputStream(jar, manifest).close();
        Bundle bundle = CONTEXT.installBundle(symbolicName,
                new ByteArrayInputStream(jar.toByteArray()));
        bundle.start();
        return bundle;
    }

    public static ClassLoader classLoader(Bundle bundle) {
        // adapt yields a wiring only for a resolved bundle; installJob's start guarantees that.
        return bundle.adapt(BundleWiring.class).getClassLoader();
    }
}
