// Stand-in for the Intune MAM SDK: policy lookup; the stand-in policy allows everything.
package com.microsoft.intune.mam.client.identity;

import android.content.Context;
import com.microsoft.intune.mam.policy.AppPolicy;

public final class MAMPolicyManager {
    private static final AppPolicy POLICY = new AppPolicy();

    private MAMPolicyManager() {}

    /**
     * Ignores the context, which the Intune SDK uses to choose the policy of that context's
     * identity.
     */
    public static AppPolicy getPolicy(Context context) {
        return POLICY;
    }
}
