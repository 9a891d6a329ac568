/*
 * Wraps a single error message; the second constructor fills it in one step.
 */
package com.prilavio.vpsxprint.securescan.objects;

/** A fault from the secure-scan server (or a failed call): its message is shown to the user. */
public class SoapFault {
    public String message;

    public SoapFault() { }

    public SoapFault(String message) { this.message = message; }
}
