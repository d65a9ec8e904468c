/*
 * Checked Throwable subclass for the SIP stack that only carries a message.
 */
package com.lanmelio.mizudroid.sipstack;

@SuppressWarnings("serial")
public final class SipStackException extends Throwable {
    public SipStackException(String msg) {
        super(msg);
    }

}
