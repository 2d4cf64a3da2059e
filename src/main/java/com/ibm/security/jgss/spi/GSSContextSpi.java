/*
 * Defines what the GSS framework calls on a mechanism's context. Options are set through the
 * request methods and the channel binding, then tokens are exchanged through initSecContext or
 * acceptSecContext until isEstablished is true. After that, per-message protection runs through
 * wrap, unwrap, getMIC and verifyMIC, each offered in a stream form and a byte-array form. The get
 * and is methods report the options actually in force, and dispose releases the context.
 */
package com.ibm.security.jgss.spi;

import com.sun.security.jgss.InquireType;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A mechanism's security context, driven by the GSS framework around it.
 */
public interface GSSContextSpi {

    Provider getProvider();

    /**
     * Each request method states a wish before establishment; the result actually granted is read
     * back through the matching get method.
     */
    void requestLifetime(int lifetime) throws GSSException;

    void requestMutualAuth(boolean state) throws GSSException;

    void requestReplayDet(boolean state) throws GSSException;

    void requestSequenceDet(boolean state) throws GSSException;

    void requestCredDeleg(boolean state) throws GSSException;

    void requestAnonymity(boolean state) throws GSSException;

    void requestConf(boolean state) throws GSSException;

    void requestInteg(boolean state) throws GSSException;

    void requestDelegPolicy(boolean state) throws GSSException;

    void setChannelBinding(ChannelBinding cb) throws GSSException;

    boolean getCredDelegState();

    boolean getMutualAuthState();

    boolean getReplayDetState();

    boolean getSequenceDetState();

    boolean getAnonymityState();

    boolean getDelegPolicyState();

    boolean isTransferable() throws GSSException;

    boolean isProtReady();

    boolean isInitiator();

    boolean getConfState();

    boolean getIntegState();

    int getLifetime();

    boolean isEstablished();

    GSSNameSpi getSrcName() throws GSSException;

    GSSNameSpi getTargName() throws GSSException;

    Oid getMech() throws GSSException;

    GSSCredentialSpi getDelegCred() throws GSSException;

    /**
     * Reads a token of mechTokenSize bytes from the stream and returns the next token to send to
     * the peer.
     */
    byte[] initSecContext(InputStream is, int mechTokenSize) throws GSSException;

    byte[] acceptSecContext(InputStream is, int mechTokenSize) throws GSSException;

    /**
     * Gives the largest message whose wrap token fits in maxTokenSize bytes; for Kerberos this is
     * computed by Krb5WrapToken.getSizeLimit.
     */
    int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) throws GSSException;

    /**
     * The MessageProp carries the caller's wish for privacy in and reports what was actually
     * applied.
     */
    void wrap(InputStream is, OutputStream os, MessageProp msgProp) throws GSSException;

    byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException;

    /**
     * On unwrap and verifyMIC the MessageProp is filled in with what the token used.
     */
    void unwrap(InputStream is, OutputStream os, MessageProp msgProp) throws GSSException;

    byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException;

    void getMIC(InputStream is, OutputStream os, MessageProp msgProp) throws GSSException;

    byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp) throws GSSException;

    void verifyMIC(InputStream is, InputStream msgStr, MessageProp msgProp) throws GSSException;

    void verifyMIC(byte[] inTok, int tokOffset, int tokLen, byte[] inMsg, int msgOffset, int msgLen,
            MessageProp msgProp) throws GSSException;

    byte[] export() throws GSSException;

    void dispose() throws GSSException;

    Object inquireSecContext(InquireType type) throws GSSException;
}
