/*
 * Checks the Kerberos credential caches against files written by the real kinit and kvno tools,
 * and checks saved files with klist. FileCredentialsCache loads a cache by path or from the
 * default location, finds entries by server and by login options, merges new entries, saves,
 * creates and destroys files. FileCredentialCache does the same reading and writing over streams.
 * TestRealm.start must run first, because it provides the realm, the shared cache file and the
 * tools. Tests work on copies in the @TempDir, or restore the shared file, because other tests
 * read it.
 */
package com.ibm.security.krb5.internal.ccache;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.TestRealm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sun.security.krb5.Credentials;
import sun.security.krb5.PrincipalName;
import sun.security.krb5.internal.KDCOptions;
import sun.security.krb5.internal.KerberosTime;
import sun.security.krb5.internal.LoginOptions;

/**
 * Both caches on files that Debian's kinit and kvno wrote.
 */
class CredentialsCacheTest {

    /**
     * These are set once in realm() and compared against the client and server names read from the
     * cache.
     */
    static PrincipalName user;
    static PrincipalName krbtgt;
    static PrincipalName host;

    @TempDir
    File dir;

    @BeforeAll
    static void realm() throws Exception {
        TestRealm.start();
        user = new PrincipalName("user@EXAMPLE.TEST");
        krbtgt = new PrincipalName("krbtgt/EXAMPLE.TEST@EXAMPLE.TEST");
        host = new PrincipalName("host/localhost@EXAMPLE.TEST");
    }

    // a copy of the realm's cache, with a service ticket from kvno after the TGT
    File cacheWithServiceTicket() throws Exception {
        File copy = new File(dir, "ccache");
        Files.copy(TestRealm.CCACHE.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // kvno adds the host ticket after kinit's TGT, so entry 0 is the TGT and entry 1 is the
        // host ticket.
        TestRealm.run("kvno", "-c", copy.getPath(), "host/localhost@EXAMPLE.TEST");
        return copy;
    }

    @Test
    void loadsWhatKinitWrote() throws Exception {
        FileCredentialsCache cache = FileCredentialsCache.load(null, cacheWithServiceTicket().getPath());
        assertEquals(user, cache.getPrincipal());
        CredentialEntry[] entries = cache.getCredentials();
        assertEquals(2, entries.length);
        assertEquals(host, entries[1].getServer());
        assertEquals(krbtgt, cache.getTgt().getServer());
        assertEquals(krbtgt, cache.getCredentialsForClient(krbtgt).getServer());
        // the hidden service prefix lets every server through: a two-part service name
        // whose second part is not its realm is skipped
        assertNull(cache.getCredentialsForClient(host));

        LoginOptions options = new LoginOptions();
        options.set(KDCOptions.FORWARDABLE, true);
        options.set(KDCOptions.RENEWABLE, true);
        // Options that ask for flags the TGT has find it, and empty options do not. A null options
        // object does no filtering.
        assertEquals(krbtgt, cache.getCredentialsWithOptions(options, krbtgt).getServer());
        assertNull(cache.getCredentialsWithOptions(new LoginOptions(), krbtgt));
        assertEquals(krbtgt, cache.getCredentialsWithOptions(null, krbtgt).getServer());

        Credentials tgt = cache.getCredentialsProxy();
        assertEquals(user, tgt.getClient());
        assertEquals(krbtgt, tgt.getServer());
        assertTrue(tgt.isForwardable());
        assertNull(tgt.getProxy());
        // The session key has encryption type 18, from the realm's TGT.
        assertEquals(18, tgt.getSessionKey().getEType());
        assertFalse(cache.getAuthData().isEmpty(), "kinit's configuration entries");
    }

    @Test
    void loadsByPrincipalDefaultOrNotAtAll() throws Exception {
        PrincipalName other = new PrincipalName("other@EXAMPLE.TEST");
        // When a principal is passed, the loaded cache reports it in place of the file's own.
        assertEquals(other, FileCredentialsCache.load(other, TestRealm.CCACHE.getPath()).getPrincipal());
        assertNull(FileCredentialsCache.load(null, new File(dir, "missing").getPath()));
        // kinit's file without its header tags as version 0x0502, whose byte order is the host's
        byte[] bytes = Files.readAllBytes(TestRealm.CCACHE.toPath());
        // The length of the header-tag block sits in bytes 2 and 3, big-endian; for example a
        // length of 12 gives skip = 4 + 12 = 16, which drops the version, the length field and the
        // tags.
        int skip = 4 + ((bytes[2] & 0xff) << 8 | bytes[3] & 0xff);
        ByteArrayOutputStream version2 = new ByteArrayOutputStream();
        version2.write(new byte[] {5, 2});
        version2.write(bytes, skip, bytes.length - skip);
        File file = new File(dir, "version2");
        Files.write(file.toPath(), version2.toByteArray());
        // This altered file must fail to load, which shows as null and not as an exception.
        assertNull(FileCredentialsCache.load(null, file.getPath()));
        FileCredentialsCache byEnvironment = FileCredentialsCache.loadDefault();
        // loadDefault resolves to the realm's cache file and compares by canonical path, so
        // symbolic links or relative paths do not matter.
        assertEquals(TestRealm.CCACHE.getCanonicalPath(), FileCredentialsCache.getDefaultPath());
        assertEquals(user, byEnvironment.getPrincipal());
    }

    @Test
    void addsSavesAndRereadsWhatKlistShows() throws Exception {
        File file = cacheWithServiceTicket();
        FileCredentialsCache cache = FileCredentialsCache.load(null, file.getPath());
        CredentialEntry tgt = cache.getCredentials()[0];

        CredentialEntry older = FileCredentialsCache.load(null, file.getPath()).getTgt();
        // KerberosTime.getTime is in milliseconds, so this copy expires one second before the
        // stored TGT.
        older.endTime = new KerberosTime(tgt.endTime.getTime() - 1000);
        cache.addCredentials(older);
        assertSame(tgt, cache.getCredentials()[0], "an entry that expires earlier is not taken");
        CredentialEntry newer = FileCredentialsCache.load(null, file.getPath()).getTgt();
        cache.addCredentials(newer);
        assertEquals(2, cache.getCredentials().length);
        // The newer TGT replaces the old entry for the same server, so the count stays at 2, but
        // it moves to the end and the host ticket becomes entry 0.
        assertSame(newer, cache.getCredentials()[1], "the same server is replaced");

        cache.save();
        FileCredentialsCache reread = FileCredentialsCache.load(null, file.getPath());
        assertEquals(host, reread.getCredentials()[0].getServer());
        assertEquals(krbtgt, reread.getTgt().getServer());
        assertEquals(cache.getAuthData().size(), reread.getAuthData().size());
        // klist reads the saved file, which proves it is in a format the standard tools accept.
        String klist = TestRealm.run("klist", "-c", file.getPath());
        assertTrue(klist.contains("Default principal: user@EXAMPLE.TEST"), klist);
        assertTrue(klist.contains("krbtgt/EXAMPLE.TEST@EXAMPLE.TEST"), klist);
        assertTrue(klist.contains("host/localhost@EXAMPLE.TEST"), klist);
    }

    @Test
    void createsAndDestroysCacheFiles() throws Exception {
        File file = new File(dir, "new");
        // loadFrom creates the file with only a principal, so getCredentials returns null rather
        // than an empty array.
        FileCredentialsCache created = FileCredentialsCache.loadFrom(user, file.getPath());
        assertEquals(user, created.getPrincipal());
        assertNull(created.getCredentials());
        assertEquals(user, FileCredentialsCache.load(null, file.getPath()).getPrincipal());
        File other = cacheWithServiceTicket();
        FileCredentialsCache.load(null, other.getPath());
        // destroy removes only the file that belongs to this cache, even after another cache has
        // been loaded.
        created.destroy();
        assertFalse(file.exists());
        assertTrue(other.exists(), "a cache loaded later keeps its file");
        // loadFrom returns null when the parent directory does not exist.
        assertNull(FileCredentialsCache.loadFrom(user, new File(dir, "no/such/dir/cache").getPath()));

        byte[] saved = Files.readAllBytes(TestRealm.CCACHE.toPath());
        // loadDefaultFor rewrites the shared default cache with no entries, so its old bytes are
        // saved here and put back in the finally block for the other tests.
        try {
            assertEquals(user, FileCredentialsCache.loadDefaultFor(user).getPrincipal());
            assertNull(FileCredentialsCache.loadDefault().getCredentials());
        } finally {
            Files.write(TestRealm.CCACHE.toPath(), saved);
        }
    }

    @Test
    void streamCacheReadsStoresFindsAndSaves() throws Exception {
        FileCredentialCache cache;
        try (FileInputStream in = new FileInputStream(cacheWithServiceTicket())) {
            // Closing the stream after the constructor returns shows that the whole cache is read
            // during construction.
            cache = new FileCredentialCache(null, in);
        }
        assertEquals(user, cache.getPrincipal());
        assertEquals(2, cache.getEntries().length);
        assertEquals(krbtgt, cache.getInitialTgt().getServer());
        assertEquals(krbtgt, cache.lookupCredential(krbtgt).getServer());
        assertEquals(krbtgt, cache.findCredential(null, krbtgt).getServer());
        assertNull(cache.findCredential(new LoginOptions(), krbtgt));
        assertEquals(user, cache.getCredentialsWithProxy().getClient());
        // Storing the TGT that is already in the cache does not add a second entry.
        cache.storeCredential(cache.getInitialTgt());
        assertEquals(2, cache.getEntries().length);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A cache made on an output stream needs its principal; entries and tags are only written
        // out by save.
        FileCredentialCache writer = new FileCredentialCache(user, out);
        for (CredentialEntry entry : cache.getEntries()) {
            writer.storeCredential(entry);
        }
        cache.getTags().forEach(writer::addTag);
        writer.save();
        FileCredentialCache reread = new FileCredentialCache(null, new ByteArrayInputStream(out.toByteArray()));
        assertEquals(2, reread.getEntries().length);
        assertEquals(cache.getTags().size(), reread.getTags().size());
        // Tag data is compared through getTag by key, not by list position.
        assertArrayEquals(cache.getTags().get(0).getData(), reread.getTag(cache.getTags().get(0).getKey()).getData());
    }

    @Test
    void streamCacheRefusesMissingStreamsAndNames() throws Exception {
        // The casts pick the input or output constructor. Both refuse a null stream, and only the
        // output side requires a principal.
        assertThrows(IllegalArgumentException.class, () -> new FileCredentialCache(user, (java.io.InputStream) null));
        assertThrows(IllegalArgumentException.class,
                () -> new FileCredentialCache(user, (java.io.OutputStream) null));
        assertThrows(IllegalArgumentException.class, () -> new FileCredentialCache(null, new ByteArrayOutputStream()));
        try (FileInputStream in = new FileInputStream(TestRealm.CCACHE)) {
            assertThrows(IllegalArgumentException.class, () -> new FileCredentialCache(user, in, null));
        }
        try (FileInputStream in = new FileInputStream(TestRealm.CCACHE)) {
            // A cache read from a stream cannot be saved, and it refuses a null credential.
            FileCredentialCache readOnly = new FileCredentialCache(user, in);
            assertThrows(IOException.class, readOnly::save);
            assertThrows(IllegalArgumentException.class, () -> readOnly.storeCredential(null));
        }
    }
}
