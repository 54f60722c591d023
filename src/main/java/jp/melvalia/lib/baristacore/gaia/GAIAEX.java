/*
 * Groups integer constants: one vendor id, four command codes, and four notification event ids
 * nested in NotificationEvents.
 */
package jp.melvalia.lib.baristacore.gaia;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class GAIAEX {
    public static final int VENDOR_NAIN = 0x44b;

    public static final int COMMAND_START_SESSION = 4096;
    public static final int COMMAND_REGISTER_NOTIFICATION = 16385;
    public static final int COMMAND_CANCEL_NOTIFICATION = 16386;
    public static final int COMMAND_EVENT_NOTIFICATION = 16387;

    /**
     * Because retention is SOURCE, the annotation is not kept in class files, but its constant
     * fields stay usable as plain ints.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface NotificationEvents{
        int ANCS_NOTIFICATION_SOURCE = 1;
        int ANCS_DATA_SOURCE = 2;
        int CONNECTION_STATUS = 3;
        int CONNECTION_PING = 4;
    }
}
