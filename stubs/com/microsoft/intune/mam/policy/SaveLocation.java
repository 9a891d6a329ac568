// Stand-in for the Intune MAM SDK: the places a policy may allow saving to.
package com.microsoft.intune.mam.policy;

public enum SaveLocation { LOCAL, ONEDRIVE_FOR_BUSINESS, SHAREPOINT, OTHER }
