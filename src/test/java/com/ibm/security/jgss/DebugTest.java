/*
 * Checks that tracing is enabled per category and printed only for enabled categories. One test
 * reads the debug property set by the build, another drives the BitSet constructor and set or
 * unset, including the all and off switches, and the last captures standard output to check the
 * line formats.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.BitSet;

import org.junit.jupiter.api.Test;

/**
 * Tracing by category. The option words are hidden strings: the property
 * that pom.xml sets names a word that is not recognised.
 */
class DebugTest {

    /**
     * Restores standard output in finally, so a failing action still puts the real stream back.
     */
    static String captured(Runnable run) {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            run.run();
        } finally {
            System.setOut(saved);
        }
        return out.toString();
    }

    @Test
    void unrecognisedOptionsFallBackToTheApplicationCategory() {
        // Fails early if the build did not set the property, since the assertions after it depend
        // on that value.
        assertEquals("context", System.getProperty("com.ibm.security.jgss.debug"));
        Debug debug = new Debug();
        // The word is not recognised, so the application category is on, the context category
        // stays off and tracing counts as on.
        assertTrue(debug.on(Debug.OPTS_CAT_APPLICATION));
        assertFalse(debug.on(Debug.OPTS_CAT_CONTEXT));
        assertTrue(debug.on());
    }

    @Test
    void setsAndUnsetsCategories() {
        BitSet options = new BitSet();
        options.set(Debug.OPTS_CAT_WRAP);
        Debug debug = new Debug(options);
        assertTrue(debug.on(Debug.OPTS_CAT_WRAP));
        assertFalse(debug.on(Debug.OPTS_CAT_MIC));
        debug.set(Debug.OPTS_CAT_MIC);
        assertTrue(debug.on(Debug.OPTS_CAT_MIC));
        debug.unset(Debug.OPTS_CAT_MIC);
        assertFalse(debug.on(Debug.OPTS_CAT_MIC));
        // OPTS_ALL switches every category at once, on with set and off with unset.
        debug.set(Debug.OPTS_ALL);
        assertTrue(debug.on(Debug.OPTS_CAT_QOP));
        debug.unset(Debug.OPTS_ALL);
        assertFalse(debug.on());
        debug.set(Debug.OPTS_CAT_WRAP);
        // Setting OPTS_OFF turns tracing off even after a category was set.
        debug.set(Debug.OPTS_OFF);
        assertFalse(debug.on());
        // toString gives only the class name, not the enabled categories.
        assertEquals(Debug.class.getName(), debug.toString());
    }

    @Test
    void writesTheEnabledCategories() {
        BitSet options = new BitSet();
        options.set(Debug.OPTS_CAT_CONTEXT);
        Debug debug = new Debug(options);
        String thread = Thread.currentThread().getName();
        // A line is a space, the current thread's name, a space, the message and the platform line
        // separator.
        assertEquals(" " + thread + " established" + System.lineSeparator(),
                captured(() -> debug.out(Debug.OPTS_CAT_CONTEXT, "established")));
        // Bytes are dumped in hex with a four-digit offset and uppercase digits, such as "0000: 0A
        // 1B".
        assertTrue(captured(() -> debug.out(Debug.OPTS_CAT_CONTEXT, new byte[] {0x0a, 0x1b}))
                .contains("0000: 0A 1B"));
        // A disabled category prints nothing, for both text and bytes.
        assertEquals("", captured(() -> debug.out(Debug.OPTS_CAT_WRAP, "off")));
        assertEquals("", captured(() -> debug.out(Debug.OPTS_CAT_WRAP, new byte[] {1})));
    }
}
