package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import sun.security.krb5.Credentials;
import sun.security.krb5.KrbException;
import sun.security.krb5.PrincipalName;
import sun.security.krb5.internal.Krb5;
import sun.security.krb5.internal.LoginOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sun.security.util.SecurityProperties;

/**
 * This class manages a credentials cache that is read from and written to
 * streams.
 */
public class FileCredentialCache extends BaseCredentialCache {

    /**
     * Stream the cache is written to.
     */
    private CCacheOutputStream output = null;
    private List<AuthDataEntry> tags = new ArrayList<>();

    private static final boolean DEBUG;
    private static final String[] strings;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
        };
        // Strings are stored XOR-masked with a repeating five-value key.
        int[] key = {73, 113, 13, 102, 122};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ key[k % 5]);
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
        DEBUG = Krb5.DEBUG;
    }

    /**
     * Constructs a FileCredentialCache from an input stream.
     *
     * @param principal the PrincipalName of the cache.
     * @param inStream an InputStream to read from.
     *
     * @throws IOException for any IO or parsing error.
     * @throws KrbException if error occurs against Kerberos protocol.
     */
    public FileCredentialCache(PrincipalName principal, InputStream inStream)
            throws IOException, KrbException {

        if (inStream != null) {
            CCacheInputStream ccacheStream = new CCacheInputStream(inStream);
            this.principal = principal;
            readCache(ccacheStream);
            ccacheStream.close();
        } else {
            I18NException.throwIllegalArgumentException(strings[7]);
        }
    }

    /**
     * Constructs a FileCredentialCache from an output stream and Principal
     * Name.
     *
     * @param principalName a PrincipalName of user.
     * @param outStream an OutputStream to write to
     */
    public FileCredentialCache(PrincipalName principalName,
            OutputStream outStream) {
        if (outStream != null) {
            output = new CCacheOutputStream(outStream);
        } else {
            I18NException.throwIllegalArgumentException(strings[29]);
        }
        if (principalName != null) {
            this.principal = principalName;
        } else {
            I18NException.throwIllegalArgumentException(strings[30]);
        }
    }

    /**
     * Constructs a FileCredentialCache from an input stream, output stream and a
     * Principal Name.
     *
     * @param principalName a PrincipalName of user.
     * @param inStream an InputStream to read from
     * @param outStream an OutputStream to write to
     *
     * @throws IOException for any IO or parsing error.
     * @throws KrbException if error occurs against Kerberos protocol.
     */
    public FileCredentialCache(PrincipalName principalName, InputStream inStream,
            OutputStream outStream) throws IOException, KrbException {
        this(principalName, inStream);
        if (outStream == null) {
            I18NException.throwIllegalArgumentException(strings[0]);
        } else {
            output = new CCacheOutputStream(outStream);
        }
    }

    /**
     * Stores the credential in memory.
     *
     * @param entry CredentialEntry to store.
     *
     */
    @Override
    public void storeCredential(CredentialEntry entry) {
        boolean found = false;
        if (entry == null) {
            I18NException.throwIllegalArgumentException(strings[4]);
        }
        if (entries.isEmpty()) {
            entries.addElement(entry);
            return;
        }
        for (int i = 0; i < entries.size(); i++) {
            CredentialEntry ce = entries.elementAt(i);
            if (namesEqual(entry.server.getNameStrings(),ce.server.getNameStrings()) &&
                entry.server.getRealmString().equalsIgnoreCase(ce.server.getRealmString())) {
                found = true;
                if (entry.endTime.getTime() >= ce.endTime.getTime()) {
                    // cache is only allowed to have one ticket
                    // per server at most
                    debugLog(strings[6]);
                    entries.removeElementAt(i);
                    entries.addElement(entry);
                }
            }
        }
        if (!found) {
            debugLog(strings[5]);
            entries.addElement(entry);
        }
    }

    /**
     * Retrieves the principal.
     *
     * @return a PrincipalName of user name from the cache
     */
    @Override
    public PrincipalName getPrincipal() {
        return principal;
    }

    /**
     * Writes the principal, the credentials and the tags to the output stream.
     *
     * @throws IOException for any IO or parsing error.
     * @throws KrbException if error occurs against Kerberos protocol.
     */
    @Override
    public synchronized void save() throws IOException, KrbException {
        if (output == null) {
            I18NException.throwIOException(strings[31]);
        }
        output.writePrincipal(principal);
        CredentialEntry[] entries = getEntries();
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                output.writeCredential(entries[i]);
            }
        }
        for (AuthDataEntry ad : getTags()) {
            output.writeTag(principal, ad);
        }
    }

    boolean namesEqual(String[] first, String[] second) {
        if (first.length != second.length) {
            return false;
        } else {
            for (int i = 0; i < first.length; i++) {
                if (!first[i].equalsIgnoreCase(second[i])) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Retrieves all the credential from the cache.
     *
     * @return an array of CredentialEntry from cache
     */
    @Override
    public CredentialEntry[] getEntries() {
        if (entries.isEmpty()) {
            return null;
        }
        CredentialEntry[] pEntries = new CredentialEntry[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            pEntries[i] = entries.elementAt(i);
        }
        return pEntries;
    }

    /**
     * Obtains credential from the cache.
     *
     * @param options is LoginOptions. It can be null.
     *
     * @param server is PrincipalName. It must not be null.
     *
     * @return CredentialEntry if found; otherwise return null.
     */
    @Override
    public CredentialEntry findCredential(LoginOptions options, PrincipalName server) {
        String[] sn;

        debugLog(strings[3]);

        if (options == null) {
            return lookupCredential(server);
        }

        CredentialEntry[] creds = getEntries();
        if (creds == null) {
            return null;
        }
        for (int i = 0; i < creds.length; i++) {
            if (server.match(creds[i].server) &&
                    creds[i].flags.match(options)) {

                if (creds[i].server.toString().startsWith(strings[2])) {
                    sn = creds[i].server.getNameStrings();
                    if (sn[1].equals(creds[i].server.getRealm().toString()) == false) {
                        debugLog(strings[1] + creds[i].server.toString());
                        continue;
                    }
                }
                return creds[i];
            }
        }
        return null;
    }

    @Override
    public void addTag(AuthDataEntry ad) {
        tags.add(ad);
    }

    @Override
    public List<AuthDataEntry> getTags() {
        return Collections.unmodifiableList(tags);
    }

    /**
     * Obtains credential from the cache.
     * @return CredentialEntry if found; otherwise return null.
     */
    @Override
    public CredentialEntry lookupCredential(PrincipalName server) {

        debugLog(strings[10]);

        CredentialEntry[] creds = getEntries();
        if (creds == null) {
            return null;
        }
        for (int i = 0; i < creds.length; i++) {
            if (server.match(creds[i].server)) {

                if (creds[i].server.toString().startsWith(strings[8])) {
                    String sn[] = creds[i].server.getNameStrings();
                    if (sn[1].equals(creds[i].server.getRealm().toString()) == false) {
                        debugLog(strings[9] + creds[i].server.toString());
                        continue;
                    }
                }
                return creds[i];
            }
        }
        return null;
    }

    @Override
    public Credentials getCredentialsWithProxy() {
        try {
            CredentialEntry tgt = getInitialTgt();
            if (tgt == null) {
                return null;
            }
            Credentials creds = tgt.toCredentials();
            AuthDataEntry authz = getTag(strings[23]);
            if (authz == null) {
                debugLog(strings[20]);
                return creds;
            }

            String s = SecurityProperties.privilegedGetOverridable(strings[28]);
            if (s == null) {
                s = strings[17];
            }
            boolean strict;
            if (s.equals(strings[16])) {
                debugLog(strings[18]);
                return creds;
            } else if (s.equals(strings[19])) {
                strict = false;
            } else if (s.equals(strings[24])) {
                strict = true;
            } else {
                throw new RuntimeException(strings[25]);
            }

            try {
                PrincipalName client = new PrincipalName(new String(authz.getData(), StandardCharsets.UTF_8));
                if (!creds.getClient().equals(client)) {
                    debugLog(strings[21]);
                    return strict ? null : creds;
                }
                PrincipalName krbtgt = getPrincipal();
                CredentialEntry match = null;
                for (CredentialEntry ce : getEntries()) {
                    if (ce.getClient().equals(krbtgt) &&
                            ce.getServer().equals(client)) {
                        match = ce;
                        break;
                    }
                }
                if (match == null) {
                    debugLog(strings[27]);
                    return strict ? null : creds;
                } else {
                    debugLog(strings[22]);
                    return creds.setProxy(match.toCredentials());
                }
            } catch (KrbException e) {
                debugLog(strings[26]);
                return strict ? null : creds;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Obtains the TGT from the cache.
     *
     * @return CredentialEntry that should be a TGT Credential.
     */
    @Override
    public CredentialEntry getInitialTgt() {
        String[] sn;

        debugLog(strings[15]);

        CredentialEntry[] creds = getEntries();
        if (creds == null) {
            return null;
        }
        // Searches from the newest entry backwards; returns null if none fits.
        for (int i = creds.length-1; i >= 0; i--) {
            if (creds[i].server.toString().startsWith(strings[14])) {
                sn = creds[i].server.getNameStrings();
                if (sn[1].equals(creds[i].server.getRealm().toString()) == false) {
                    debugLog(strings[13] + creds[i].server.toString());
                    continue;
                }
                return creds[i];
            }
        }
        return null;
    }

    /**
     * Reset this file credential cache.
     */
    @Override
    public void clear() {
        this.entries.clear();
        this.principal = null;
        this.output = null;
    }

    private static void debugLog(String s) {
        if (DEBUG) {
            System.out.println(strings[11] + Thread.currentThread().getName() + strings[12] + s);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
