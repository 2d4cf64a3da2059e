/*
 * Writes the same layout that CCacheInputStream reads. writePrincipal puts the version header and
 * default principal first, then writeCredentials or writeAuthData each append one entry, in the
 * field order the reader expects. The version given at construction, 0x0504 by default, governs
 * how key types are written.
 */
package com.ibm.security.krb5.internal.ccache;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import sun.security.krb5.Asn1Exception;
import sun.security.krb5.PrincipalName;
import sun.security.krb5.internal.AuthorizationDataEntry;
import sun.security.krb5.internal.KerberosTime;

/**
 * Writes the MIT credentials cache file format, versions 0x0503 and 0x0504.
 */
public class CCacheOutputStream extends DataOutputStream {

    private final int version;

    public CCacheOutputStream(OutputStream out) {
        this(out, 0x0504);
    }

    public CCacheOutputStream(OutputStream out, int version) {
        super(out);
        this.version = version;
    }

    /**
     * Writes the file header and the default principal.
     */
    public void writePrincipal(PrincipalName principal) throws IOException {
        // Uses the stream's own version for the header.
        writePrincipal(principal, version);
    }

    /**
     * This overload writes the header for the version passed in, while key types are still written
     * for the version given at construction.
     */
    public void writePrincipal(PrincipalName principal, int version) throws IOException {
        writeShort(version);
        if (version == 0x0504) {
            // A header length of zero means no header tags.
            writeShort(0);
        }
        writeName(principal);
    }

    private void writeName(String realm, String[] names, int type) throws IOException {
        writeInt(type);
        // The count excludes the realm, which is written first, matching readName.
        writeInt(names.length);
        writeData(realm.getBytes(StandardCharsets.UTF_8));
        for (String name : names) {
            writeData(name.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void writeName(PrincipalName principal) throws IOException {
        writeName(principal.getRealmString(), principal.getNameStrings(), principal.getNameType());
    }

    private void writeData(byte[] data) throws IOException {
        writeInt(data.length);
        write(data);
    }

    private void writeTime(KerberosTime time) throws IOException {
        // Milliseconds become whole seconds and null becomes 0, which the reader turns back into
        // null; the int cast keeps the low 32 bits, which the reader treats as unsigned.
        writeInt(time == null ? 0 : (int) (time.getTime() / 1000));
    }

    private void writeKeyType(int type) throws IOException {
        writeShort(type);
        // Version 0x0503 repeats the key type, matching the second copy the reader skips.
        if (version == 0x0503) {
            writeShort(type);
        }
    }

    public void writeCredentials(CredentialEntry ce) throws IOException, Asn1Exception {
        writeName(ce.client);
        writeName(ce.server);
        writeKeyType(ce.key.getEType());
        writeData(ce.key.getBytes());
        writeTime(ce.authTime);
        writeTime(ce.startTime);
        writeTime(ce.endTime);
        writeTime(ce.renewTill);
        writeByte(ce.isEncInSKey ? 1 : 0);
        boolean[] flags = ce.flags.toBooleanArray();
        int bits = 0;
        // Packs at most 32 flags with flag 0 as the most significant bit, so flags 0 and 2 set
        // give 0xA0000000.
        for (int i = 0; i < flags.length && i < 32; i++) {
            if (flags[i]) {
                bits |= 0x80000000 >>> i;
            }
        }
        writeInt(bits);
        writeInt(ce.addrs.length);
        for (int i = 0; i < ce.addrs.length; i++) {
            writeShort(ce.addrTypes[i]);
            writeData(ce.addrs[i]);
        }
        // Null authorization data is written as a count of zero.
        int count = ce.authzData == null ? 0 : ce.authzData.count();
        writeInt(count);
        for (int i = 0; i < count; i++) {
            AuthorizationDataEntry ad = ce.authzData.item(i);
            writeShort(ad.adType);
            writeData(ad.adData);
        }
        writeData(ce.ticket.asn1Encode());
        // A missing second ticket is written as empty data.
        writeData(ce.secondTicket == null ? new byte[0] : ce.secondTicket);
    }

    public void writeCredential(CredentialEntry ce) throws IOException, Asn1Exception {
        writeCredentials(ce);
    }

    /**
     * Writes a configuration entry of the cache's principal.
     */
    public void writeAuthData(PrincipalName principal, AuthDataEntry ad) throws IOException {
        // The client is the cache's principal; the server is the configuration realm with
        // CONFIG_NAME, the key and, if present, the principal the entry is about.
        writeName(principal);
        String[] names = ad.getPrincipal() == null
                ? new String[] {CCacheInputStream.CONFIG_NAME, ad.getKey()}
                : new String[] {CCacheInputStream.CONFIG_NAME, ad.getKey(), ad.getPrincipal()};
        writeName(CCacheInputStream.CONFIG_REALM, names, PrincipalName.KRB_NT_UNKNOWN);
        // Key type 0, an empty key, four unset times and a zero encrypted-in-skey byte fill the
        // credential fields the entry does not use.
        writeKeyType(0);
        writeData(new byte[0]);
        for (int i = 0; i < 4; i++) {
            writeTime(null);
        }
        writeByte(0);
        // Flags, address count and authorization-data count, all written as zero.
        writeInt(0);
        writeInt(0);
        writeInt(0);
        // The entry's data goes in the ticket field, where readEntry looks for it, followed by an
        // empty second ticket.
        writeData(ad.getData());
        writeData(new byte[0]);
    }

    public void writeTag(PrincipalName principal, AuthDataEntry ad) throws IOException {
        writeAuthData(principal, ad);
    }
}
