/*
 * Delegates checking of incoming sequence numbers to the JDK's TokenTracker, which starts from the
 * initial number and records in the given MessageProp how each received number relates to those
 * seen before.
 */
package com.ibm.security.jgss;

import org.ietf.jgss.MessageProp;

import sun.security.jgss.TokenTracker;

/**
 * Tracks the sequence numbers received on a context.
 */
public class SeqNumberGenerator {

    private final TokenTracker tracker;

    public SeqNumberGenerator(int initialSeqNumber) {
        tracker = new TokenTracker(initialSeqNumber);
    }

    /**
     * Marks the message as duplicate, old, unsequenced or a gap.
     */
    public void checkSeqNumber(int seqNumber, MessageProp msgProp) {
        tracker.getProps(seqNumber, msgProp);
    }
}
