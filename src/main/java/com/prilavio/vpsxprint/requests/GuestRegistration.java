/*
 * Carries the guest id and the optional registration code.
 */
package com.prilavio.vpsxprint.requests;

/** Registers a guest e-mail (with the registration code when the server asks for one); the server mails a code. */
public class GuestRegistration {
    public String guestId;
    public String code;
}
