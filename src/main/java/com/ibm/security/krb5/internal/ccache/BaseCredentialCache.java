/*
 * Holds the state shared by both cache kinds: the file path, the default principal, the format
 * version and the credential entries. readFrom fills this state from a CCacheInputStream and
 * routes configuration entries through addAuthData. Every public operation comes as a pair of
 * names that call each other, so a subclass must override at least one of each pair it uses;
 * otherwise a call passes back and forth between the two until the stack overflows.
 */
package com.ibm.security.krb5.internal.ccache;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

import sun.security.krb5.Credentials;
import sun.security.krb5.KrbException;
import sun.security.krb5.PrincipalName;
import sun.security.krb5.internal.LoginOptions;

/**
 * A credentials cache in the MIT file format. The stream cache
 * (FileCredentialCache) and the file cache (FileCredentialsCache) name the
 * same operations differently: each pair is served here once, each name
 * handing on to the one that the subclass implements.
 */
public abstract class BaseCredentialCache {

    /** Path of the cache file loaded or created. */
    String path;

    /**
     * Default principal of the cache; readFrom keeps one that is already set instead of the
     * file's.
     */
    PrincipalName principal;
    /**
     * Format version used for writing; readFrom replaces it with the file's version.
     */
    int version = 0x0504;
    /**
     * Credential entries in file order; readFrom puts only credential entries here.
     */
    Vector<CredentialEntry> entries = new Vector<>();

    public abstract PrincipalName getPrincipal();

    public abstract void save() throws IOException, KrbException;

    /**
     * Reads the version, the principal (unless one is set) and the entries.
     */
    void readFrom(CCacheInputStream in) throws IOException, KrbException {
        // The version must be read first, because it decides how the header and each entry are
        // parsed.
        version = in.readVersion();
        PrincipalName p = in.readPrincipal();
        if (principal == null) {
            principal = p;
        }
        // readEntry returns null only at end of file before an entry begins; a file cut off inside
        // an entry throws instead.
        for (Object e = in.readEntry(version); e != null; e = in.readEntry(version)) {
            if (e instanceof AuthDataEntry) {
                addAuthData((AuthDataEntry) e);
            } else {
                entries.addElement((CredentialEntry) e);
            }
        }
    }

    /**
     * Same as readFrom, under a second name.
     */
    void readCache(CCacheInputStream in) throws IOException, KrbException {
        readFrom(in);
    }

    /**
     * The configuration entry with the given key, or null.
     */
    public AuthDataEntry findAuthData(String key) {
        // Searches in getAuthData order; the first entry with an equal key wins, and a null key
        // never matches.
        for (AuthDataEntry ad : getAuthData()) {
            if (ad.getKey().equals(key)) {
                return ad;
            }
        }
        return null;
    }

    public AuthDataEntry getTag(String key) {
        return findAuthData(key);
    }

    /**
     * storeCredential and addCredentials form one pair, and a subclass overrides one of them; the
     * same holds for each pair below.
     */
    public void storeCredential(CredentialEntry entry) {
        addCredentials(entry);
    }

    public void addCredentials(CredentialEntry entry) {
        storeCredential(entry);
    }

    public CredentialEntry[] getEntries() {
        return getCredentials();
    }

    public CredentialEntry[] getCredentials() {
        return getEntries();
    }

    public CredentialEntry findCredential(LoginOptions options, PrincipalName server) {
        return getCredentialsWithOptions(options, server);
    }

    public CredentialEntry getCredentialsWithOptions(LoginOptions options, PrincipalName server) {
        return findCredential(options, server);
    }

    public CredentialEntry lookupCredential(PrincipalName server) {
        return getCredentialsForClient(server);
    }

    public CredentialEntry getCredentialsForClient(PrincipalName server) {
        return lookupCredential(server);
    }

    public Credentials getCredentialsWithProxy() {
        return getCredentialsProxy();
    }

    public Credentials getCredentialsProxy() {
        return getCredentialsWithProxy();
    }

    public CredentialEntry getInitialTgt() {
        return getTgt();
    }

    public CredentialEntry getTgt() {
        return getInitialTgt();
    }

    public void addTag(AuthDataEntry ad) {
        addAuthData(ad);
    }

    public void addAuthData(AuthDataEntry ad) {
        addTag(ad);
    }

    public List<AuthDataEntry> getTags() {
        return getAuthData();
    }

    public List<AuthDataEntry> getAuthData() {
        return getTags();
    }

    public void clear() {
        destroy();
    }

    public void destroy() {
        clear();
    }
}
