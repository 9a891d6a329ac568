/*
 * Holds a reply's fault; VxLogon treats an empty faultType as success.
 */
package com.prilavio.vpsxprint.requests;

/** The fault of a reply; both strings are empty when the reply carried none. */
public class VxFaultItem {
    public String faultType = "";
    public String faultString = "";
}
