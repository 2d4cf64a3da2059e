/*
 * Parses an MIT credentials cache stream field by field with big-endian reads. readVersion comes
 * first, then readPrincipal for the default principal, then readEntry repeatedly until it returns
 * null. Principal names are read as a realm plus components and times as unsigned seconds. Entries
 * whose server lies in the configuration realm come back as AuthDataEntry rather than as
 * credentials.
 */
package com.ibm.security.krb5.internal.ccache;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import sun.security.krb5.EncryptionKey;
import sun.security.krb5.KrbException;
import sun.security.krb5.PrincipalName;
import sun.security.krb5.Realm;
import sun.security.krb5.internal.AuthorizationData;
import sun.security.krb5.internal.AuthorizationDataEntry;
import sun.security.krb5.internal.KerberosTime;
import sun.security.krb5.internal.Ticket;
import sun.security.krb5.internal.TicketFlags;

/**
 * Reads the MIT credentials cache file format, versions 0x0503 and 0x0504
 * (big-endian; versions 1 and 2 are in the host's byte order and refused).
 */
public class CCacheInputStream extends DataInputStream {

    /**
     * Realm and first server component that mark a configuration entry rather than a credential.
     */
    static final String CONFIG_REALM = "X-CACHECONF:";
    static final String CONFIG_NAME = "krb5_ccache_conf_data";

    public CCacheInputStream(InputStream in) {
        super(in);
    }

    /**
     * Reads the file format version and skips the 0x0504 header tags.
     */
    int readVersion() throws IOException {
        int version = readUnsignedShort();
        // Only 0x0503 and 0x0504 are accepted; any other version is refused.
        if (version < 0x0503 || version > 0x0504) {
            throw new IOException("Unsupported credentials cache version " + Integer.toHexString(version));
        }
        if (version == 0x0504) {
            // Version 0x0504 has a header of tags with a two-byte total length; the tags are
            // skipped unread.
            skipNBytes(readUnsignedShort());
        }
        return version;
    }

    // the components after the name type; realm first
    private String[] readName() throws IOException {
        // The count excludes the realm, so count + 1 length-prefixed UTF-8 strings follow, realm
        // first: a count of 2 reads the realm and then two components.
        int count = readInt();
        String[] name = new String[count + 1];
        for (int i = 0; i <= count; i++) {
            name[i] = new String(readData(), StandardCharsets.UTF_8);
        }
        return name;
    }

    /**
     * Drops the realm at index 0 and builds the principal from the remaining components with the
     * given name type.
     */
    private static PrincipalName toPrincipal(String[] name, int type) throws KrbException {
        String[] parts = new String[name.length - 1];
        System.arraycopy(name, 1, parts, 0, parts.length);
        return new PrincipalName(type, parts, new Realm(name[0]));
    }

    PrincipalName readPrincipal() throws IOException, KrbException {
        int type = readInt();
        return toPrincipal(readName(), type);
    }

    private byte[] readData() throws IOException {
        byte[] data = new byte[readInt()];
        readFully(data);
        return data;
    }

    private KerberosTime readTime() throws IOException {
        // Masking keeps the full unsigned 32-bit range, so 0xFFFFFFFF becomes 4294967295 seconds
        // rather than -1; zero means unset and gives null.
        long seconds = readInt() & 0xffffffffL;
        return seconds == 0 ? null : new KerberosTime(seconds * 1000);
    }

    /**
     * Reads the next entry: a CredentialEntry, an AuthDataEntry for a
     * configuration entry, or null at the end of the file.
     */
    Object readEntry(int version) throws IOException, KrbException {
        int clientType;
        String[] client;
        try {
            // An EOF here, before an entry starts, is the normal end of the file; an EOF anywhere
            // later propagates.
            clientType = readInt();
            client = readName();
        } catch (EOFException e) {
            return null;
        }
        int serverType = readInt();
        String[] server = readName();
        CredentialEntry ce = new CredentialEntry();
        int keyType = readUnsignedShort();
        // Version 0x0503 stores the key type twice; the second copy is read and dropped.
        if (version == 0x0503) {
            readUnsignedShort();
        }
        byte[] keyBytes = readData();
        ce.authTime = readTime();
        ce.startTime = readTime();
        ce.endTime = readTime();
        ce.renewTill = readTime();
        ce.isEncInSKey = readByte() != 0;
        int bits = readInt();
        boolean[] flags = new boolean[32];
        for (int i = 0; i < 32; i++) {
            // Flag 0 is the most significant bit: flag 1 tests 0x40000000 and flag 31 tests 1.
            flags[i] = (bits & (0x80000000 >>> i)) != 0;
        }
        int count = readInt();
        ce.addrTypes = new int[count];
        ce.addrs = new byte[count][];
        for (int i = 0; i < count; i++) {
            ce.addrTypes[i] = readUnsignedShort();
            ce.addrs[i] = readData();
        }
        count = readInt();
        AuthorizationDataEntry[] ad = new AuthorizationDataEntry[count];
        for (int i = 0; i < count; i++) {
            ad[i] = new AuthorizationDataEntry(readUnsignedShort(), readData());
        }
        byte[] ticket = readData();
        ce.secondTicket = readData();

        // A configuration entry is recognised by its server name: the config realm, then
        // CONFIG_NAME, the key and optionally a principal, with its value carried in the ticket
        // field. This test comes before any Kerberos parsing, so configuration data is never
        // decoded as a ticket.
        if (CONFIG_REALM.equals(server[0]) && server.length > 2 && CONFIG_NAME.equals(server[1])) {
            return new AuthDataEntry(server[2], server.length > 3 ? server[3] : null, ticket);
        }
        ce.client = toPrincipal(client, clientType);
        ce.server = toPrincipal(server, serverType);
        ce.key = new EncryptionKey(keyType, keyBytes);
        ce.flags = new TicketFlags(flags);
        // An entry without authorization data gets null rather than an empty set.
        ce.authzData = ad.length == 0 ? null : new AuthorizationData(ad);
        ce.ticket = new Ticket(ticket);
        return ce;
    }
}
