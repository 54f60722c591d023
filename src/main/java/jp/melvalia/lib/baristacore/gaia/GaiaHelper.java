/*
 * Turns GAIA command and status codes into readable names for logging, and builds outgoing command
 * packets. printCommand and printStatus each join a name from commandNameOf or statusNameOf with
 * the raw number, so a code missing from the tables still prints with its value. getCommandBytes
 * puts a vendor id, a command id and a payload into one byte array, using the GaiaUtils library to
 * write the two 2-byte id fields. Every method is static and no state is kept, so calls need no
 * particular order.
 */
package jp.melvalia.lib.baristacore.gaia;

import com.qualcomm.libraries.gaia.GaiaUtils;

public class GaiaHelper {
    public static String printCommand(int command) {
        // The output has the form NAME(0xhhhh). For example, 0x0201 gives "CHANGE_VOLUME(0x0201)",
        // 0x010A gives "SET_AUDIO_GAIN_CONFIGURATION(0x010a)" in lowercase hex, and an unlisted
        // 0x0999 gives "UNKNOWN(0x0999)". The %04x pattern pads to at least four digits but never
        // truncates, so 0x12345 prints five digits. A negative int prints in its 32-bit
        // two's-complement form, so -1 gives ffffffff.
        return commandNameOf(command) + "(" + String.format("0x%04x", command) + ")";
    }

    public static String printStatus(int status) {
        // The status is printed in decimal, not hex. For example, 6 gives "INCORRECT_STATE(6)", -1
        // gives "NOT_STATUS(-1)" and 42 gives "UNKNOWN(42)".
        return statusNameOf(status) + "(" + status + ")";
    }

    public static byte[] getCommandBytes(int vendorId, int commandId, byte[] payload) {
        // The length is two bytes of vendor id, plus two of command id, plus the payload. A 3-byte
        // payload gives a 7-byte array: the vendor id in bytes 0-1, the command id in 2-3 and the
        // payload in 4-6. An empty payload yields only the 4-byte header. A null payload throws
        // NullPointerException at payload.length, before anything is allocated.
        int length = 2 + 2 + payload.length;
        byte[] packet = new byte[length];

        // Each id takes exactly two bytes at a fixed offset. The offsets 0 and 2 here, and the
        // payload start of 4 below, must change together if the header layout changes.
        GaiaUtils.copyIntIntoByteArray(vendorId, packet, 0, 2, false);
        GaiaUtils.copyIntIntoByteArray(commandId, packet, 2, 2, false);
        // The payload bytes are copied into the new array, so later changes to the caller's array
        // do not alter the returned packet.
        System.arraycopy(payload, 0, packet, 4, payload.length);

        return packet;
    }

    /**
     * Looks up a command code in a fixed switch table and returns its constant-style name. Java
     * rejects duplicate case labels, so each code maps to exactly one name. The cases are not in
     * numeric order, so search by value, not by position, before adding one.
     */
    public static String commandNameOf(int command) {
        switch (command) {
            // In the 0x01xx block, many GET codes are their SET counterpart plus 0x80: for
            // example, 0x0101 SET_LED_CONFIGURATION and 0x0181 GET_LED_CONFIGURATION. However,
            // 0x0100 and 0x0180 name unrelated commands, so the offset cannot replace the table.
            case 0x0100:
                return "SET_RAW_CONFIGURATION";
            case 0x0101:
                return "SET_LED_CONFIGURATION";
            case 0x0102:
                return "SET_TONE_CONFIGURATION";
            case 0x0103:
                return "SET_DEFAULT_VOLUME";
            case 0x0104:
                return "FACTORY_DEFAULT_RESET";
            case 0x0105:
                return "SET_VIBRATOR_CONFIGURATION";
            case 0x0106:
                return "SET_VOICE_PROMPT_CONFIGURATION";
            case 0x0107:
                return "SET_FEATURE_CONFIGURATION";
            case 0x0108:
                return "SET_USER_EVENT_CONFIGURATION";
            case 0x0109:
                return "SET_TIMER_CONFIGURATION";
            case 0x010A:
                return "SET_AUDIO_GAIN_CONFIGURATION";
            case 0x010B:
                return "SET_VOLUME_CONFIGURATION";
            case 0x010C:
                return "SET_POWER_CONFIGURATION";
            case 0x010E:
                return "SET_USER_TONE_CONFIGURATION";
            case 0x010F:
                return "SET_DEVICE_NAME";
            case 0x0110:
                return "SET_WLAN_CREDENTIALS";
            case 0x0111:
                return "SET_PEER_PERMITTED_ROUTING";
            case 0x0112:
                return "SET_PERMITTED_NEXT_AUDIO_SOURCE";
            case 0x0180:
                return "GET_CONFIGURATION_VERSION";
            case 0x0181:
                return "GET_LED_CONFIGURATION";
            case 0x0182:
                return "GET_TONE_CONFIGURATION";
            case 0x0183:
                return "GET_DEFAULT_VOLUME";
            case 0x0184:
                return "GET_CONFIGURATION_ID";
            case 0x0185:
                return "GET_VIBRATOR_CONFIGURATION";
            case 0x0186:
                return "GET_VOICE_PROMPT_CONFIGURATION";
            case 0x0187:
                return "GET_FEATURE_CONFIGURATION";
            case 0x0188:
                return "GET_USER_EVENT_CONFIGURATION";
            case 0x0189:
                return "GET_TIMER_CONFIGURATION";
            case 0x018A:
                return "GET_AUDIO_GAIN_CONFIGURATION";
            case 0x018B:
                return "GET_VOLUME_CONFIGURATION";
            case 0x018C:
                return "GET_POWER_CONFIGURATION";
            case 0x018E:
                return "GET_USER_TONE_CONFIGURATION";
            case 0x018F:
                return "GET_DEVICE_NAME";
            case 0x0190:
                return "GET_WLAN_CREDENTIALS";
            case 0x0191:
                return "GET_PEER_PERMITTED_ROUTING";
            case 0x0192:
                return "GET_PERMITTED_NEXT_AUDIO_SOURCE";
            // The 0x02xx control commands follow the plus-0x80 pattern only in part. 0x0205
            // SET_VOLUME_ORIENTATION pairs with 0x0285, yet codes such as 0x0209 PLAY_TONE have no
            // GET case at 0x0289.
            case 0x0204:
                return "SET_POWER_STATE";
            case 0x0205:
                return "SET_VOLUME_ORIENTATION";
            case 0x0206:
                return "SET_VIBRATOR_CONTROL";
            case 0x0207:
                return "SET_LED_CONTROL";
            case 0x0208:
                return "FM_CONTROL";
            case 0x0209:
                return "PLAY_TONE";
            case 0x020A:
                return "SET_VOICE_PROMPT_CONTROL";
            case 0x020B:
                return "CHANGE_AUDIO_PROMPT_LANGUAGE";
            case 0x020C:
                return "SET_SPEECH_RECOGNITION_CONTROL";
            case 0x020D:
                return "ALERT_LEDS";
            case 0x020E:
                return "ALERT_TONE";
            case 0x0210:
                return "ALERT_EVENT";
            case 0x0211:
                return "ALERT_VOICE";
            case 0x0212:
                return "SET_AUDIO_PROMPT_LANGUAGE";
            case 0x0213:
                return "START_SPEECH_RECOGNITION";
            case 0x0214:
                return "SET_EQ_CONTROL";
            case 0x0215:
                return "SET_BASS_BOOST_CONTROL";
            case 0x0216:
                return "SET_3D_ENHANCEMENT_CONTROL";
            case 0x0217:
                return "SWITCH_EQ_CONTROL";
            case 0x0218:
                return "TOGGLE_BASS_BOOST_CONTROL";
            case 0x0219:
                return "TOGGLE_3D_ENHANCEMENT_CONTROL";
            case 0x021C:
                return "DISPLAY_CONTROL";
            case 0x021D:
                return "ENTER_BLUETOOTH_PAIRING_MODE";
            case 0x021E:
                return "SET_AUDIO_SOURCE";
            case 0x021F:
                return "AV_REMOTE_CONTROL";
            case 0x0220:
                return "SET_USER_EQ_CONTROL";
            case 0x0221:
                return "TOGGLE_USER_EQ_CONTROL";
            case 0x0222:
                return "SET_SPEAKER_EQ_CONTROL";
            case 0x0223:
                return "TOGGLE_SPEAKER_EQ_CONTROL";
            case 0x0224:
                return "SET_TWS_AUDIO_ROUTING";
            case 0x0225:
                return "SET_TWS_VOLUME";
            case 0x0226:
                return "TRIM_TWS_VOLUME";
            case 0x0227:
                return "SET_PEER_LINK_RESERVED";
            case 0x022A:
                return "TWS_PEER_START_ADVERTISING";
            case 0x022B:
                return "FIND_MY_REMOTE";
            case 0x022C:
                return "SET_SUPPORTED_FEATURES";
            case 0x022D:
                return "DISCONNECT";
            case 0x0285:
                return "GET_VOLUME_ORIENTATION";
            case 0x0286:
                return "GET_VIBRATOR_CONTROL";
            case 0x0287:
                return "GET_LED_CONTROL";
            case 0x028A:
                return "GET_VOICE_PROMPT_CONTROL";
            case 0x028C:
                return "GET_SPEECH_RECOGNITION_CONTROL";
            case 0x0292:
                return "GET_AUDIO_PROMPT_LANGUAGE";
            case 0x0294:
                return "GET_EQ_CONTROL";
            case 0x0295:
                return "GET_BASS_BOOST_CONTROL";
            case 0x0296:
                return "GET_3D_ENHANCEMENT_CONTROL";
            case 0x029E:
                return "GET_AUDIO_SOURCE";
            case 0x02A0:
                return "GET_USER_EQ_CONTROL";
            case 0x02A2:
                return "GET_SPEAKER_EQ_CONTROL";
            case 0x02A4:
                return "GET_TWS_AUDIO_ROUTING";
            case 0x02A5:
                return "GET_TWS_VOLUME";
            case 0x02A7:
                return "GET_PEER_LINK_RESERVED";
            case 0x0300:
                return "GET_API_VERSION";
            case 0x0301:
                return "GET_CURRENT_RSSI";
            case 0x0302:
                return "GET_CURRENT_BATTERY_LEVEL";
            case 0x0303:
                return "GET_MODULE_ID";
            case 0x0304:
                return "GET_APPLICATION_VERSION";
            case 0x0306:
                return "GET_PIO_STATE";
            case 0x0307:
                return "READ_ADC";
            // These codes lie outside the ranges of the cases around them. They still belong to
            // the same switch, and their place in it has no effect on the lookup.
            case 0x0121:
                return "SET_DFU_PARTITION";
            case 0x01A1:
                return "GET_DFU_PARTITION";
            case 0x0201:
                return "CHANGE_VOLUME";
            case 0x0202:
                return "DEVICE_RESET";
            case 0x030A:
                return "GET_PEER_ADDRESS";
            case 0x0310:
                return "GET_DFU_STATUS";
            case 0x0320:
                return "GET_HOST_FEATURE_INFORMATION";
            case 0x0501:
                return "AUTHENTICATE_REQUEST";
            case 0x0502:
                return "AUTHENTICATE_RESPONSE";
            case 0x0503:
                return "SET_FEATURE";
            case 0x0504:
                return "SET_SESSION_ENABLE";
            case 0x0580:
                return "GET_AUTH_BITMAPS";
            case 0x0583:
                return "GET_FEATURE";
            case 0x0584:
                return "GET_SESSION_ENABLE";
            case 0x0601:
                return "DATA_TRANSFER_SETUP";
            case 0x0602:
                return "DATA_TRANSFER_CLOSE";
            case 0x0603:
                return "HOST_TO_DEVICE_DATA";
            case 0x0604:
                return "DEVICE_TO_HOST_DATA";
            case 0x0608:
                return "I2C_TRANSFER";
            case 0x0610:
                return "GET_STORAGE_PARTITION_STATUS";
            case 0x0611:
                return "OPEN_STORAGE_PARTITION";
            case 0x0612:
                return "OPEN_UART";
            case 0x0615:
                return "WRITE_STORAGE_PARTITION";
            case 0x0617:
                return "WRITE_STREAM";
            case 0x0618:
                return "CLOSE_STORAGE_PARTITION";
            case 0x061A:
                return "MOUNT_STORAGE_PARTITION";
            case 0x01A0:
                return "GET_MOUNTED_PARTITIONS";
            case 0x0620:
                return "GET_FILE_STATUS";
            case 0x0621:
                return "OPEN_FILE";
            case 0x0624:
                return "READ_FILE";
            case 0x0628:
                return "CLOSE_FILE";
            case 0x0630:
                return "DFU_REQUEST";
            case 0x0631:
                return "DFU_BEGIN";
            case 0x0632:
                return "DFU_WRITE";
            case 0x0633:
                return "DFU_COMMIT";
            case 0x0634:
                return "DFU_GET_RESULT";
            case 0x0640:
                return "VM_UPGRADE_CONNECT";
            case 0x0641:
                return "VM_UPGRADE_DISCONNECT";
            case 0x0642:
                return "VM_UPGRADE_CONTROL";
            case 0x0643:
                return "VM_UPGRADE_DATA";
            case 0x0700:
                return "NO_OPERATION";
            case 0x0701:
                return "GET_DEBUG_FLAGS";
            case 0x0702:
                return "SET_DEBUG_FLAGS";
            case 0x0710:
                return "RETRIEVE_PS_KEY";
            case 0x0711:
                return "RETRIEVE_FULL_PS_KEY";
            case 0x0712:
                return "STORE_PS_KEY";
            case 0x0713:
                return "FLOOD_PS";
            case 0x0714:
                return "STORE_FULL_PS_KEY";
            case 0x0720:
                return "SEND_DEBUG_MESSAGE";
            case 0x0721:
                return "SEND_APPLICATION_MESSAGE";
            case 0x0722:
                return "SEND_KALIMBA_MESSAGE";
            case 0x0730:
                return "GET_MEMORY_SLOTS";
            case 0x0752:
                return "SET_BLE_CONNECTION_PARAMETERS";
            case 0x0750:
                return "DELETE_PDL";
            case 0x0740:
                return "GET_DEBUG_VARIABLE";
            case 0x0741:
                return "SET_DEBUG_VARIABLE";
            // Notification codes use the 0x40xx range. Here too GET_NOTIFICATION 0x4081 sits 0x80
            // above REGISTER_NOTIFICATION 0x4001.
            case 0x4001:
                return "REGISTER_NOTIFICATION";
            case 0x4081:
                return "GET_NOTIFICATION";
            case 0x4002:
                return "CANCEL_NOTIFICATION";
            case 0x4003:
                return "EVENT_NOTIFICATION";
            case 0x0196:
                return "GET_ONE_TOUCH_DIAL_STRING";
            case 0x0116:
                return "SET_ONE_TOUCH_DIAL_STRING";
            case 0x0240:
                return "SET_CODEC";
            case 0x02C0:
                return "GET_CODEC";
            case 0x0282:
                return "GET_BOOT_MODE";
            default:
                break;
        }
        // Any code not listed, negative values included, ends here as "UNKNOWN". printCommand
        // still appends the number, which is then the only way to tell such codes apart.
        return "UNKNOWN";
    }

    /**
     * Names status codes 0 to 7 and -1. Every other value, such as 8 or -2, returns "UNKNOWN", the
     * same text commandNameOf gives for an unlisted command.
     */
    public static String statusNameOf(int status) {
        switch (status) {
            case 0:
                return "SUCCESS";
            case 1:
                return "NOT_SUPPORTED";
            case 2:
                return "NOT_AUTHENTICATED";
            case 3:
                return "INSUFFICIENT_RESOURCES";
            case 4:
                return "AUTHENTICATING";
            case 5:
                return "INVALID_PARAMETER";
            case 6:
                return "INCORRECT_STATE";
            case 7:
                return "IN_PROGRESS";
            // -1 is the only negative value in the table; any other negative status reaches the
            // default branch.
            case -1:
                return "NOT_STATUS";
            default:
                break;
        }
        return "UNKNOWN";
    }
}
