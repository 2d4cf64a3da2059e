/*
 * Answers login callbacks on the console. One pass over the array keeps the name, password and
 * text-input callbacks and prints each text-output message as it comes. The kept callbacks are
 * then prompted for in a fixed order: name, password, text. Prompts go to standard error and
 * answers are read from standard input, while message prefixes come from a resource bundle using
 * four keys built once at class load.
 */
package com.ibm.security.auth.callback;

import com.ibm.security.jgss.i18n.PropertyResource;
import sun.security.util.Password;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 *
 * <code>CallbackHandler</code> used in Krb5 support to facilitate
 * the password fetching.
 *
 */

public class Krb5CallbackHandler
         implements CallbackHandler {

    /**
     * Four resource keys filled in the static block below: slots 3, 0, 2 and 1 serve information,
     * warning, error and any other message type.
     */
    private static final String[] messages;
    static {
        final String[] tmpMsgs = new String[4];
        int localIndex = -1;
        String localStr = new String(
            "");
        // Each pass XORs the current literal with a repeating five-value key, then stores it in
        // the slot chosen by localIndex. Because localIndex starts at -1, the default branch fills
        // slot 0 first and the passes go on through slots 1, 2 and 3.
        for(;;) {
          char[] tcA = localStr.toCharArray();
          for (int tcI = 0, tcL = tcA.length;
                 tcI < tcL; tcI++) {
            tcA[tcI] ^=
               tcI % 5 == 0 ? '\"' : (tcI % 5 == 1 ? 'F' :
                 (tcI % 5 == 2 ? '\'' : (tcI % 5 == 3 ? '\u007c' : 'j')));
          }
          localStr = new String(tcA).intern();
          switch (localIndex) {
            case 0:
                tmpMsgs[1] = localStr;
                localIndex = 1;
                localStr= "";
                continue;
            case 1:
                tmpMsgs[2] = localStr;
                localIndex = 2;
                localStr = "";
                continue;
            case 2:
                tmpMsgs[3] = localStr;
                break;
            default:
                tmpMsgs[0] = localStr;
                localIndex = 0;
                localStr = "";
                continue;
          }
          // The break in case 2 only leaves the switch, so this break is what ends the loop once
          // slot 3 is filled.
          break;
        }
        messages = tmpMsgs;
    }

    @Override
    public void handle(Callback[] callbacks)
    throws IOException, UnsupportedCallbackException {

        // if no callbacks, return immediately
        if (callbacks == null) {
            return;
        }

        NameCallback nc = null;
        PasswordCallback pc = null;
        TextInputCallback tc = null;
        PropertyResource rb = PropertyResource.getGeneralInstance();

        // A later callback of the same kind replaces an earlier one, so only the last name,
        // password or text callback is answered. An unsupported callback throws before any prompt,
        // though messages met before it are already printed. An empty array prompts for nothing.
        for(int i = 0; i < callbacks.length; i++) {
            if(callbacks[i] instanceof NameCallback) {
                nc = (NameCallback)callbacks[i];
            } else if(callbacks[i] instanceof PasswordCallback) {
                pc = (PasswordCallback)callbacks[i];
            } else if(callbacks[i] instanceof TextInputCallback) {
                tc = (TextInputCallback)callbacks[i];
            } else if(callbacks[i] instanceof TextOutputCallback) {
                // display the message according to the specified type
                TextOutputCallback toc = (TextOutputCallback)callbacks[i];
                String prefix = null;
                switch (toc.getMessageType()) {
                case TextOutputCallback.INFORMATION:
                    prefix = rb.getString(messages[3]);
                    break;
                case TextOutputCallback.WARNING:
                    prefix = rb.getString(messages[0]);
                    break;
                case TextOutputCallback.ERROR:
                    prefix = rb.getString(messages[2]);
                    break;
                default:
                    prefix = rb.getString(messages[1]);
                    break;
                }
                // The value found for the key is itself looked up again, and that second result is
                // the prefix that gets printed.
                prefix = rb.getString(prefix);
                System.out.println(prefix + " " + toc.getMessage() + "\n");
                System.out.flush();
            } else {
                throw new UnsupportedCallbackException(callbacks[i]);
            }
        }

        // prompt for username
        if(nc != null) {
            System.err.print(nc.getPrompt());
            System.err.flush();
            // readLine returns null at end of input, and that null is stored as the name.
            nc.setName((new BufferedReader
                    (new InputStreamReader(System.in))).readLine());
        }

        // prompt for password
        if(pc != null) {
            System.err.print(pc.getPrompt());
            System.err.flush();
            // A null result leaves the callback's password unset rather than setting an empty one.
            char[] pass = Password.readPassword(System.in);
            if(pass != null) {
                pc.setPassword(pass);
            }
        }

        // prompt for text input
        if(tc != null) {
            System.err.print(tc.getPrompt());
            System.err.flush();
            tc.setText((new BufferedReader
                    (new InputStreamReader(System.in))).readLine());
        }
    }
}
