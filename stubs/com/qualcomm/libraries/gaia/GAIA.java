/*
 * Stand-in for the GAIA library (com.qualcomm.libraries.gaia), which no registry serves: a small
 * working replacement written from this project's calls.
 */
package com.qualcomm.libraries.gaia;

/**
 * Protocol constants and the acknowledgement status codes.
 */
public final class GAIA {
    public static final int ACKNOWLEDGMENT_MASK = 0x8000;
    public static final int COMMAND_REGISTER_NOTIFICATION = 0x4001;
    public static final int COMMAND_CANCEL_NOTIFICATION = 0x4002;
    public static final int COMMAND_EVENT_NOTIFICATION = 0x4003;

    public static final int SUCCESS = 0;
    public static final int NOT_SUPPORTED = 1;
    public static final int INVALID_PARAMETER = 5;
    public static final int INCORRECT_STATE = 6;
    public static final int NOT_STATUS = -1;

    private static final String[] STATUS_NAMES = {
            "SUCCESS", "NOT_SUPPORTED", "NOT_AUTHENTICATED", "INSUFFICIENT_RESOURCES",
            "AUTHENTICATING", "INVALID_PARAMETER", "INCORRECT_STATE", "IN_PROGRESS"
    };

    private GAIA() {
    }

    /**
     * The status carried by an acknowledgement's first payload byte, or NOT_STATUS for a byte that
     * is no known status.
     */
    public static int getStatus(byte value) {
        int status = value & 0xFF;
        return status < STATUS_NAMES.length ? status : NOT_STATUS;
    }

    public static String getStatusToString(int status) {
        return status >= 0 && status < STATUS_NAMES.length ? STATUS_NAMES[status] : "UNKNOWN_STATUS";
    }
}
