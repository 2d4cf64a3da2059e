/*
 * Checks the console callback handler by swapping standard streams. Each answer goes in as a fresh
 * System.in before the handle call, prompts are captured from System.err and text messages from
 * System.out, and every test puts the JVM's original streams back afterwards. The handler must
 * read the current System.in on every call, since each callback gets a new stream.
 */
package com.ibm.security.auth.callback;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The console handler reads each answer from standard input.
 */
class Krb5CallbackHandlerTest {

    /**
     * Captured when the class loads, before any test replaces them, so restore can always return
     * the originals.
     */
    static final InputStream IN = System.in;
    static final PrintStream OUT = System.out;
    static final PrintStream ERR = System.err;

    /**
     * Runs even when a test fails, so a swapped stream never leaks into later tests.
     */
    @AfterEach
    void restore() {
        System.setIn(IN);
        System.setOut(OUT);
        System.setErr(ERR);
    }

    /**
     * Each answer ends in a newline, as a typed line would.
     */
    static void answer(String line) {
        System.setIn(new ByteArrayInputStream(line.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void promptsForNamePasswordAndText() throws Exception {
        ByteArrayOutputStream prompts = new ByteArrayOutputStream();
        // Autoflush on, so prompts appear in the buffer as soon as they are printed.
        System.setErr(new PrintStream(prompts, true));
        Krb5CallbackHandler handler = new Krb5CallbackHandler();

        NameCallback name = new NameCallback("Name: ");
        answer("user\n");
        handler.handle(new Callback[] {name});
        assertEquals("user", name.getName());

        PasswordCallback password = new PasswordCallback("Password: ", false);
        answer("secret\n");
        handler.handle(new Callback[] {password});
        assertArrayEquals("secret".toCharArray(), password.getPassword());

        TextInputCallback text = new TextInputCallback("Text: ");
        answer("words\n");
        handler.handle(new Callback[] {text});
        assertEquals("words", text.getText());
        // Prompts are printed to standard error exactly as given, with no newline added, in
        // callback order.
        assertEquals("Name: Password: Text: ", prompts.toString());
    }

    @Test
    void printsTextOutputAndRefusesOtherCallbacks() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        Krb5CallbackHandler handler = new Krb5CallbackHandler();
        // A null callback array is accepted and does nothing.
        handler.handle(null);
        handler.handle(new Callback[] {new TextOutputCallback(TextOutputCallback.WARNING, "expires soon")});
        // A text message goes to standard output after a leading space and ends with a newline;
        // only the start is checked, since more may follow.
        assertTrue(out.toString().startsWith(" expires soon\n"), out.toString());

        ConfirmationCallback confirm = new ConfirmationCallback(ConfirmationCallback.INFORMATION,
                ConfirmationCallback.OK_CANCEL_OPTION, ConfirmationCallback.OK);
        // An unsupported callback type makes the handler throw UnsupportedCallbackException, which
        // carries that exact callback instance.
        assertSame(confirm, assertThrows(UnsupportedCallbackException.class,
                () -> handler.handle(new Callback[] {confirm})).getCallback());
    }
}
