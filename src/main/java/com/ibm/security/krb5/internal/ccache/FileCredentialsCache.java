package com.ibm.security.krb5.internal.ccache;

import sun.security.krb5.Asn1Exception;
import sun.security.krb5.Credentials;
import sun.security.krb5.KrbException;
import sun.security.krb5.PrincipalName;
import sun.security.krb5.internal.Krb5;
import sun.security.krb5.internal.LoginOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sun.security.util.SecurityProperties;

/**
 * Credentials cache based on a file.
 */
public class FileCredentialsCache
extends BaseCredentialCache
implements CredentialsCache  {
    private List<AuthDataEntry> authData = new ArrayList<>();

    private static final boolean debug = Krb5.DEBUG;

    /**
     * Loads a credentials cache file from a specific file name, which
     * need not be in canonicalized form.
     * @param principal an optional principal name. If null, use whatever
     *  principal is the first one in the credential cache.
     * @param name the credential file name or null for default.
     * @returns a CredentialsCache instance if given file exisits
     */
    public static FileCredentialsCache load(PrincipalName principal, String name) {

        FileCredentialsCache fcache = null;
        try {
            fcache = new FileCredentialsCache();

            if (name == null) {
                fcache.path = getDefaultPath();
                debugLog(strings[10] + fcache.path);
            } else {
                fcache.path = canonicalPath(name);
            }

            if (fcache.path == null || !new File(fcache.path).exists()) {
                return null;
            }

            if (principal != null) {
                fcache.principal = principal;
            }

            try (CCacheInputStream is = new CCacheInputStream(new FileInputStream(fcache.path))) {
                fcache.readFrom(is);
            }

        } catch (IOException e) {
            if (debug) System.out.println(e);
            return null;
        }
        catch (KrbException e) {
            if (debug) System.out.println(e);
            return null;
        }

        return fcache;
    }

    /**
     * Loads the default cache file.
     *
     * @returns a CredentialsCache instance if given file exisits
     */
    public static FileCredentialsCache loadDefault() {

        return load(null, null);
    }


    /**
     * Creates a cache file for a given Principal and reads it back.
     *
     * @return a CredentialsCache instance, or null if the name is not usable
     */
    static FileCredentialsCache loadFrom(PrincipalName principal, String name) {
        FileCredentialsCache fcache = null;

        try {
            fcache = new FileCredentialsCache();

            if ((fcache.path = canonicalPath(name)) != null) {
                fcache.saveTo(principal, fcache.path);
                return fcache;
            }
        } catch (IOException e) {
            debugLog(strings[28] + e.toString());
        } catch (KrbException e) {
            debugLog(strings[27] + e.toString());
        }

            return null;
    }

    /**
     * Creates the default cache file for a given Principal and reads it back.
     *
     * @return a CredentialsCache instance, or null on failure
     */
    static FileCredentialsCache loadDefaultFor(PrincipalName principal) {
        FileCredentialsCache fcache = null;

        try {
            fcache = new FileCredentialsCache();

            fcache.path = getDefaultPath();
            fcache.saveTo(principal, fcache.path);
            return fcache;
        } catch (IOException e) {
            debugLog(strings[31] + e.toString());
        } catch (KrbException e) {
            debugLog(strings[32] + e.toString());
        }

            return null;
    }

    /**
     * Checks if a file exists.
     *
     */
    boolean fileExists(String fileName) {

        File f = new File(fileName);

        if (f.exists()) return true;
        else return false;

    }

    /**
     * Saves a cached credentials in a certain file.
     *
     * @param principal a Kerberos client name
     * @param path a full pathname of the cache
     */
    synchronized void saveTo(PrincipalName principal, String path)
        throws IOException, KrbException {

        this.principal = principal;
        this.version = 0x0503;

        try (CCacheOutputStream cos =
            new CCacheOutputStream(new FileOutputStream(path), version)) {
            cos.writePrincipal(this.principal, version);
        }

        try (CCacheInputStream cis = new CCacheInputStream(new FileInputStream(path))) {
            readFrom(cis);
        }
    }

    /**
     * Add a new set of credentials to the cache.
     * An existing entry for the same server is replaced if the new one
     * does not expire earlier.
     *
     * @param creds the credentials to add
     */
    @Override
    public void addCredentials(CredentialEntry creds) {
        if (entries.isEmpty()) {
            entries.addElement(creds);
            return;
        }

        boolean found = false;
        CredentialEntry e2;
        int i;
        for (i =  0; i < entries.size(); i++) {
            e2 = entries.elementAt(i);

            if (namesEqual(creds.server.getNameStrings(),
                e2.server.getNameStrings())
                && creds.server.getRealmString().equalsIgnoreCase(
                    e2.server.getRealmString())) {
                found = true;
                if (creds.endTime.getTime() >= e2.endTime.getTime()) {
                    debugLog(strings[7]);
                    entries.removeElementAt(i);
                    entries.addElement(creds);
                }
            }
        }
        if (!found) {
            debugLog(strings[6]);
            entries.addElement(creds);
        }
    }

    /**
     * Returns the name of the client to whom the tickets belong.
     *
     * @return the principal of the cache
     */
    @Override
    public PrincipalName getPrincipal () {
        return principal;
    }

    /**
     * Saves a cached credentials to the file indicated when the credentials
     * cache was originally read, defaults to the default credential
     * cache name.
     */
    @Override
    public synchronized void save() throws IOException,
                                    Asn1Exception {
        try (CCacheOutputStream cos =
            new CCacheOutputStream(new FileOutputStream(path), version)) {
            cos.writePrincipal(principal);

            // write each entry
            CredentialEntry[] creds;
            if ((creds = getCredentials()) != null) {
                for (int i = 0; i < creds.length; i++) {
                    cos.writeCredentials(creds[i]);
                }
            }

            // Write authdata
            for (AuthDataEntry data : getAuthData()) {
                cos.writeAuthData(principal, data);
            }
        }
    }

    boolean namesEqual(String[] names1, String[] names2) {
        if (names1.length != names2.length) {
            return false;
        }

        for (int i = 0; i < names1.length; i++) {
            if (!names1[i].equalsIgnoreCase(names2[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public CredentialEntry [] getCredentials() {

        if (entries.isEmpty()) return null;

        CredentialEntry[] retVal = new CredentialEntry [entries.size()];

        for (int i = 0; i < entries.size(); i++)
            retVal[i] = entries.elementAt(i);

        return retVal;
    }

    @Override
    public CredentialEntry getCredentialsWithOptions(LoginOptions opt, PrincipalName service) {
        debugLog(strings[11]);

        if (opt == null) {
            return getCredentialsForClient(service);
        }

        CredentialEntry[] creds = getCredentials();

        if (creds == null) {
            return null;
        }

        for (int i = 0; i < creds.length; i++) {
            if (service.match(creds[i].server) && creds[i].flags.match(opt)) {
                if (creds[i].server.toString().startsWith(strings[13])) {

                    String[] names = creds[i].server.getNameStrings();

                    if (names[1].equals(creds[i].server.getRealm().toString()))
                            return creds[i];
                    else {
                        debugLog(strings[12]
                                 + creds[i].server.toString());
                    }
                } else {
                    return creds[i];
                }
            }
        }
        return null;
    }

    @Override
    public void addAuthData(AuthDataEntry entry) {
        authData.add(entry);
    }

    @Override
    public List<AuthDataEntry> getAuthData() {
        return Collections.unmodifiableList(authData);
    }

    /**
     * This method takes a full service name of a ticket and return all
     * resident credentials that user has, for that principal and
     * will return any available TGT's held for the given client
     * in the absence of the service info.
     *
     * @param service a full service name of a ticket
     * @return credentials
     */
    @Override
    public CredentialEntry getCredentialsForClient(PrincipalName service) {

        debugLog(strings[5]);
        CredentialEntry[] creds = getCredentials();

        if (creds == null) return null;

        for (int i = 0; i < creds.length; i++) {
            if (service.match(creds[i].server)) {
                if (creds[i].server.toString().startsWith(strings[3])) {

                    String[] names = creds[i].server.getNameStrings();

                    if (names[1].equals(creds[i].server.getRealm().toString()))
                            return creds[i];
                    else {
                        debugLog(strings[4] + creds[i].server.toString());
                    }
                } else {
                    return creds[i];
                }
            }
        }
        return null;
    }

    @Override
    public Credentials getCredentialsProxy() {
        CredentialEntry e = getTgt();
        if (e == null) return null;

        Credentials creds = e.toCredentials();

        AuthDataEntry d = findAuthData(strings[22]);
        if (d == null) {
            debugLog(strings[21]);
            return creds;
        }

        String prop = SecurityProperties.privilegedGetOverridable(strings[25]);
        if (prop == null) prop = strings[24];

        boolean strict = false;

        if (prop.equals(strings[15])) {
            strict = true;
        } else if (prop.equals(strings[23])) {
            strict = false;
        } else if (prop.equals(strings[20])) {
            debugLog(strings[16]);
            return creds;
        } else {
            throw new RuntimeException(strings[26]);
        }

        try {
            PrincipalName client = new PrincipalName(new String(d.getData(),
                    StandardCharsets.UTF_8));
            if (!creds.getClient().equals(client)) {
                debugLog(strings[19]);
                return strict ? null : creds;
            }
            PrincipalName mine = getPrincipal();
            e = null;

            for (CredentialEntry entry : getCredentials()) {
                if (entry.getClient().equals(mine)
                        && entry.getServer().equals(client)) {
                    e = entry;
                    break;
                }
            }
            if (e == null) {
                debugLog(strings[17]);
                return strict ? null : creds;
            } else {
                debugLog(strings[14]);
                return creds.setProxy(e.toCredentials());
            }
        } catch (KrbException ke) {
            debugLog(strings[18]);
            return strict ? null : creds;
        }
    }

    /**
     * Returns the most recently added TGT whose service instance names
     * its own realm.
     *
     * @return credentials
     */
    @Override
    public CredentialEntry getTgt() {

        debugLog(strings[2]);
        CredentialEntry[] creds = getCredentials();
        if (creds == null) return null;


        for (int i = creds.length -1; i >= 0 ; i--) {

            // check for krbtgt
            if (creds[i].server.toString().startsWith(strings[0])) {

                // Parse out the realm names
                String[] names = creds[i].server.getNameStrings();

                if (names[1].equals(creds[i].server.getRealm().toString()))
                        return creds[i];
                else {
                    debugLog(strings[1]
                             + creds[i].server.toString());
                }
            }
        }

        return null; // no matching creditial found.
    }


    @Override
    public void destroy() {
        entries = null;
        principal = null;
        String ccname = AccessController.doPrivileged(
                            new CacheResetAction(this));
        if (ccname == null || !ccname.startsWith(strings[9])) {
            return;
        }

        // delete file
        File f = new File(path);
        try {
            if (f.exists()) {
                f.delete();
                debugLog(strings[8] + path);
            }
        } catch (RuntimeException e) {
            throw e;
        }
    }

    public static String getDefaultPath() {
        String ccacheFileName = strings[34];
        String path = AccessController.doPrivileged(
                    new CacheEnvAction());
        if (path != null) path = canonicalPath(path);

        if (path == null) {
            String name = AccessController.doPrivileged(
                new UserNameAction());
            String home = AccessController.doPrivileged(
                new UserHomeAction());
            if (home != null) {
                if (name != null)
                    path = home + File.separator + ccacheFileName
                               + "" + name;
                else
                    path = home + File.separator + ccacheFileName;
            }
            else {
                home = AccessController.doPrivileged(
                    new DefaultHomeAction());
                if (name != null)
                    path = home + File.separator + ccacheFileName
                               + "" + name;
                else
                    path = home + File.separator + ccacheFileName;
            }
        }

        debugLog(strings[33] + path);
        return path;
    }

    /**
    * Returns the canonical version the pathname given.
    * Returns null if name is null or bad
    */
    static String canonicalPath(String name) {
        String path = null;

        if (name == null) {
            return null;
        }

        try {
            path = new File(name).getCanonicalPath();
            // validate

            // does file exist?
            if (new File(path).exists()) return path;

            // is it a directory
            if (new File(new File(path).getParent()).isDirectory())
                return path;
        } catch (IOException exc) {
            return null;
        }

        return null;
    }

    private static void debugLog(String msg) {
        if (debug) {
            System.out.println(strings[29] + Thread.currentThread().getName() +
            strings[30] + msg);
        }
    }

    private static final String[] strings;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", ""
        };
        String[] temp = new String[35];
        for (int i = 0; i < encoded.length; i++) {
            temp[i] = decode(encoded[i]);
        }
        strings = temp;
    }

    // Stored strings are masked by XOR with a key repeating every five characters.
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        int index = 0;
        while (index < chars.length) {
            chars[index] = (char) (chars[index] ^ maskAt(index));
            index++;
        }
        return new String(chars).intern();
    }

    private static int maskAt(int index) {
        switch (index % 5) {
            case 0:
                return 111;
            case 1:
                return 76;
            case 2:
                return 54;
            case 3:
                return 6;
            default:
                return 45;
        }
    }
}
