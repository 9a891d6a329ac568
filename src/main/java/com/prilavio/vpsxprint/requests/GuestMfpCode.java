/*
 * Holds the guest, the printer name and vpsid for a release-code request, and the code the reply
 * fills in.
 */
package com.prilavio.vpsxprint.requests;

/**
 * Asks for the release code a guest keys in at the printer (guest MFP) to release a print from a
 * personal print queue. The reply fills code.
 */
public class GuestMfpCode {
    public String guestId;
    public String printerName;
    public String vpsid;
    public String code;

    public GuestMfpCode() {
    }
}
