/*
 * Stand-in for the VM upgrade library (com.qualcomm.libraries.vmupgrade), which no registry
 * serves: a small working replacement written from this project's calls.
 */
package com.qualcomm.libraries.vmupgrade.codes;

/**
 * The return codes that a device sends in UPGRADE_ERROR_WARN_IND.
 */
public final class ReturnCodes {
    /** The earphones are not in update mode. */
    public static final int ERROR_NOT_IN_UPDATE_MODE = 29;

    private ReturnCodes() {
    }

    public static String getReturnCodesMessage(int returnCode) {
        switch (returnCode) {
            case ERROR_NOT_IN_UPDATE_MODE:
                return "The device is not in update mode";
            default:
                return "Unknown return code " + returnCode;
        }
    }
}
