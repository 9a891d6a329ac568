// Stand-in for the Intune MAM SDK: the enrolled (primary) user; none unless a caller sets one.
package com.microsoft.intune.mam.policy;

public class MAMUserInfo {
    private String primaryUser;

    public String getPrimaryUser() {
        return primaryUser;
    }

    /** Enrols a user, as the company portal would. */
    public void setPrimaryUser(String upn) {
        primaryUser = upn;
    }
}
