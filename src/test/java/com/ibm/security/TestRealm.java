/*
 * Provides the realm folder and cache file paths to tests, starts the KDC at most once per JVM,
 * and registers a shutdown hook to stop it. run executes realm tools with the realm's config files
 * set in the environment and returns their combined output.
 */
package com.ibm.security;

import java.io.File;
import java.io.IOException;

/**
 * Starts realm EXAMPLE.TEST with kdc/start, once for all the tests, in the
 * folder that pom.xml names (its krb5.conf, JAAS configuration and
 * KRB5CCNAME point there), and stops it when the tests end.
 */
public final class TestRealm {

    public static final File DIR = new File(System.getProperty("realm.dir", "target/realm"));
    public static final File CCACHE = new File(DIR, "ccache");
    /**
     * Guarded by the synchronized start, so test classes that call start concurrently launch only
     * one KDC.
     */
    private static boolean started;

    private TestRealm() {
    }

    public static synchronized void start() throws IOException, InterruptedException {
        if (!started) {
            run("kdc/start", DIR.getPath());
            // The hook runs when the JVM exits; a failed stop is only printed, since exceptions
            // cannot propagate from a hook.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    run("kdc/stop", DIR.getPath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }));
            started = true;
        }
    }

    /**
     * Runs a command with this realm's krb5.conf and kdc.conf; fails when it fails.
     */
    public static String run(String... command) throws IOException, InterruptedException {
        // Standard error is merged into the one stream read below, so a failure message includes
        // both outputs.
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        pb.environment().put("KRB5_CONFIG", new File(DIR, "krb5.conf").getPath());
        pb.environment().put("KRB5_KDC_PROFILE", new File(DIR, "kdc.conf").getPath());
        Process p = pb.start();
        // Reading to the end before waitFor keeps a command with a lot of output from blocking on
        // a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            // A nonzero exit turns into an IOException naming the command and its output, so a
            // failed setup fails the test.
            throw new IOException(String.join(" ", command) + ": " + out);
        }
        return out;
    }
}
