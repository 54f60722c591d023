/*
 * Stand-in for the earphones, a device that is not rebuilt here: it speaks GAIA BR/EDR frames
 * over a pair of streams (what the app writes to its RFCOMM socket and what the app reads from
 * it) and answers every command that the app can send from state that it holds and that its
 * host (the start, the tests) can change.
 */
package standin;

import com.qualcomm.libraries.gaia.GAIA;
import com.qualcomm.libraries.gaia.GaiaException;
import com.qualcomm.libraries.gaia.packets.GaiaPacket;
import com.qualcomm.libraries.gaia.packets.GaiaPacketBREDR;
import com.qualcomm.libraries.vmupgrade.UpgradeManager.OpCodes;
import com.qualcomm.libraries.vmupgrade.codes.ReturnCodes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

/**
 * One link at a time: attach() starts it on the streams, and it ends when the app closes its side
 * or when dropLink() restarts the earphones. Registered notifications last for one link.
 */
public class Earphones {
    public static final int VENDOR_QUALCOMM = 10;
    public static final int VENDOR_BARISTA = 1099;
    public static final int VENDOR_PANOEM = 0x3A;
    private static final int EVENT_VMU_PACKET = 0x12;
    private static final int UPGRADE_WINDOW = 1024;

    // basics (vendor 10)
    public volatile String applicationVersion;
    public volatile byte[] apiVersion = {1, 2, 3};
    public volatile int rssi = -60;
    private int batteryMillivolts = 3900;
    private final Map<Integer, Integer> thresholds = new HashMap<>();
    public volatile boolean led = true;
    public volatile int audioPromptLanguage = 0;
    public volatile int twsAudioRouting = 0;
    public volatile int twsVolume = 10;

    // equalizer (vendor 10)
    public volatile int eqPreset = 0;
    private final Map<Integer, Boolean> eqControls = new HashMap<>();
    private final Map<Integer, Integer> eqParameters = new HashMap<>();

    // partitions (vendor 10)
    public volatile int mountedPartitions = 0x01;
    public volatile boolean partitionOpen = false;
    private long nextSequence = 0;
    private final ByteArrayOutputStream partition = new ByteArrayOutputStream();

    // vendor 0x3A
    public volatile int modelId = 0x0001;
    private final Map<Integer, byte[]> panoem = new HashMap<>();

    // upgrade (vendor 10)
    private volatile boolean updateMode = true;
    private int resumePoint = 0;
    private int fileId = 0;
    private int windowLeft = 0;
    private boolean validationAsked = false;
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();

    private final Set<Integer> registered = new HashSet<>();
    private Link link;
    private Runnable onLinkEnded;

    public Earphones(String applicationVersion) {
        this.applicationVersion = applicationVersion;
        panoem.put(0x0103, new byte[]{0x0B});
        panoem.put(0x0201, new byte[]{0x01});
        panoem.put(0x0203, new byte[]{0x01});
        panoem.put(0x0205, new byte[]{0x00});
        panoem.put(0x0207, new byte[]{0x00});
        panoem.put(0x0209, new byte[]{0x00, 30});
        panoem.put(0x0301, new byte[]{0x02, 0x08, 0x03, 0x00, 0x04, (byte) 0xE2, 0x00, 0x00});
        panoem.put(0x0302, new byte[]{80});
    }

    /**
     * Called on the link's thread when a link has ended, so the host can get the next one ready.
     */
    public void setOnLinkEnded(Runnable onLinkEnded) {
        this.onLinkEnded = onLinkEnded;
    }

    public synchronized void attach(InputStream fromApp, OutputStream toApp) {
        link = new Link(fromApp, toApp);
        registered.clear();
        link.start();
    }

    /**
     * Restarts the earphones: the link ends, as the app sees it.
     */
    public synchronized void dropLink() {
        if (link != null) {
            link.close();
        }
    }

    public void setUpdateMode(boolean on) {
        updateMode = on;
    }

    public synchronized byte[] partitionContent() {
        return partition.toByteArray();
    }

    public synchronized byte[] upgradeImage() {
        return image.toByteArray();
    }

    public synchronized int upgradeResumePoint() {
        return resumePoint;
    }

    public synchronized boolean eqControl(int setCommand) {
        return eqControls.getOrDefault(setCommand, false);
    }

    public synchronized int eqParameter(int band, int type) {
        return eqParameters.getOrDefault((band << 8) | type, 0);
    }

    public synchronized boolean isRegistered(int vendor, int event) {
        return registered.contains(key(vendor, event));
    }

    /**
     * The battery level in mV; crossing a registered threshold sends its event (3 down, 4 up).
     */
    public synchronized void setBatteryLevel(int millivolts) {
        int old = batteryMillivolts;
        batteryMillivolts = millivolts;
        byte[] level = {(byte) (millivolts >> 8), (byte) millivolts};
        Integer down = thresholds.get(3);
        if (down != null && old >= down && millivolts < down) {
            notify(VENDOR_QUALCOMM, 3, level);
        }
        Integer up = thresholds.get(4);
        if (up != null && old <= up && millivolts > up) {
            notify(VENDOR_QUALCOMM, 4, level);
        }
    }

    public synchronized void setChargerConnected(boolean connected) {
        notify(VENDOR_QUALCOMM, 9, new byte[]{(byte) (connected ? 1 : 0)});
    }

    /** A user action, such as a button press. */
    public synchronized void userAction(int actionId) {
        notify(VENDOR_QUALCOMM, 11, new byte[]{(byte) (actionId >> 8), (byte) actionId});
    }

    /** Changes a vendor 0x3A value as the earphones' own buttons do, and notifies it. */
    public synchronized void setPanoemValue(int getCommand, byte[] value) {
        panoem.put(getCommand, value);
        notifyPanoem(getCommand);
    }

    private static int key(int vendor, int event) {
        return (vendor << 8) | event;
    }

    /** Sends an event notification when the host registered for it. */
    private void notify(int vendor, int event, byte[] data) {
        if (registered.contains(key(vendor, event))) {
            byte[] payload = new byte[1 + data.length];
            payload[0] = (byte) event;
            System.arraycopy(data, 0, payload, 1, data.length);
            send(new GaiaPacketBREDR(vendor, GAIA.COMMAND_EVENT_NOTIFICATION, payload, false));
        }
    }

    private void send(GaiaPacket packet) {
        if (link != null) {
            link.write(packet.getBytes());
        }
    }

    private void acknowledge(GaiaPacket packet, int status, byte... value) {
        send(packet.createAcknowledgement(status, value));
    }

    private synchronized void handle(GaiaPacket packet) {
        if (packet.isAcknowledgement()) {
            return;
        }
        int command = packet.getCommand();
        byte[] payload = packet.getPayload();
        if (command == GAIA.COMMAND_REGISTER_NOTIFICATION || command == GAIA.COMMAND_CANCEL_NOTIFICATION) {
            if (payload.length < 1) {
                acknowledge(packet, GAIA.INVALID_PARAMETER);
                return;
            }
            int event = payload[0] & 0xFF;
            if (command == GAIA.COMMAND_REGISTER_NOTIFICATION) {
                registered.add(key(packet.getVendorId(), event));
                if (packet.getVendorId() == VENDOR_QUALCOMM && payload.length >= 3) {
                    thresholds.put(event, ((payload[1] & 0xFF) << 8) | (payload[2] & 0xFF));
                }
            } else {
                registered.remove(key(packet.getVendorId(), event));
            }
            acknowledge(packet, GAIA.SUCCESS, (byte) event);
            return;
        }
        boolean handled;
        switch (packet.getVendorId()) {
            case VENDOR_QUALCOMM:
                handled = handleBasics(packet, command, payload) || handleEqualizer(packet, command, payload)
                        || handlePartition(packet, command, payload) || handleUpgrade(packet, command, payload);
                break;
            case VENDOR_BARISTA:
                handled = command == 0x1000;
                if (handled) {
                    acknowledge(packet, GAIA.SUCCESS);
                }
                break;
            case VENDOR_PANOEM:
                handled = handlePanoem(packet, command, payload);
                break;
            default:
                handled = false;
        }
        if (!handled) {
            acknowledge(packet, GAIA.NOT_SUPPORTED);
        }
    }

    private boolean handleBasics(GaiaPacket packet, int command, byte[] payload) {
        switch (command) {
            case 0x0300:
                acknowledge(packet, GAIA.SUCCESS, apiVersion);
                return true;
            case 0x0301:
                acknowledge(packet, GAIA.SUCCESS, (byte) rssi);
                return true;
            case 0x0302:
                acknowledge(packet, GAIA.SUCCESS, (byte) (batteryMillivolts >> 8), (byte) batteryMillivolts);
                return true;
            case 0x0304:
                acknowledge(packet, GAIA.SUCCESS, applicationVersion.getBytes(StandardCharsets.US_ASCII));
                return true;
            case 0x0287:
                acknowledge(packet, GAIA.SUCCESS, (byte) (led ? 1 : 0));
                return true;
            case 0x0207:
                led = payload.length > 0 && payload[0] == 1;
                acknowledge(packet, GAIA.SUCCESS);
                return true;
            case 0x0292:
                acknowledge(packet, GAIA.SUCCESS, (byte) audioPromptLanguage);
                return true;
            case 0x0212:
                if (payload.length < 1) {
                    acknowledge(packet, GAIA.INVALID_PARAMETER);
                    return true;
                }
                audioPromptLanguage = payload[0] & 0xFF;
                acknowledge(packet, GAIA.SUCCESS);
                notify(VENDOR_PANOEM, 5, new byte[]{(byte) audioPromptLanguage});
                return true;
            case 0x02A4:
                acknowledge(packet, GAIA.SUCCESS, (byte) twsAudioRouting);
                return true;
            case 0x02A5:
                acknowledge(packet, GAIA.SUCCESS, (byte) twsVolume);
                return true;
            case 0x021F:
                acknowledge(packet, GAIA.SUCCESS);
                return true;
            default:
                return false;
        }
    }

    private boolean handleEqualizer(GaiaPacket packet, int command, byte[] payload) {
        switch (command) {
            case 0x0214:
                eqPreset = payload.length > 0 ? payload[0] & 0xFF : 0;
                acknowledge(packet, GAIA.SUCCESS);
                return true;
            case 0x0294:
                acknowledge(packet, GAIA.SUCCESS, (byte) eqPreset);
                return true;
            case 0x0215:
            case 0x0216:
            case 0x0220:
                eqControls.put(command, payload.length > 0 && payload[0] == 1);
                acknowledge(packet, GAIA.SUCCESS);
                return true;
            case 0x0295:
            case 0x0296:
            case 0x02A0:
                acknowledge(packet, GAIA.SUCCESS, (byte) (eqControl(command & ~0x80) ? 1 : 0));
                return true;
            case 0x021A:
                if (payload.length < 4) {
                    acknowledge(packet, GAIA.INVALID_PARAMETER);
                    return true;
                }
                eqParameters.put(((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF),
                        ((payload[2] & 0xFF) << 8) | (payload[3] & 0xFF));
                acknowledge(packet, GAIA.SUCCESS);
                return true;
            case 0x029A:
                if (payload.length < 2) {
                    acknowledge(packet, GAIA.INVALID_PARAMETER);
                    return true;
                }
                int value = eqParameter(payload[0] & 0xFF, payload[1] & 0xFF);
                acknowledge(packet, GAIA.SUCCESS, payload[0], payload[1], (byte) (value >> 8), (byte) value);
                return true;
            default:
                return false;
        }
    }

    private boolean handlePartition(GaiaPacket packet, int command, byte[] payload) {
        switch (command) {
            case 0x01A0:
                acknowledge(packet, GAIA.SUCCESS, (byte) mountedPartitions);
                return true;
            case 0x0610:
                int size = partition.size();
                acknowledge(packet, GAIA.SUCCESS, (byte) 0x01, (byte) 0x00, (byte) 0x00,
                        (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size,
                        (byte) (partitionOpen ? 1 : 0));
                return true;
            case 0x0611:
                partitionOpen = true;
                nextSequence = 0;
                partition.reset();
                acknowledge(packet, GAIA.SUCCESS, (byte) 1);
                return true;
            case 0x0615:
                long sequence = payload.length >= 5
                        ? ((long) (payload[1] & 0xFF) << 24) | ((payload[2] & 0xFF) << 16)
                        | ((payload[3] & 0xFF) << 8) | (payload[4] & 0xFF) : -1;
                if (!partitionOpen || sequence != nextSequence) {
                    acknowledge(packet, partitionOpen ? GAIA.INVALID_PARAMETER : GAIA.INCORRECT_STATE);
                    return true;
                }
                partition.write(payload, 5, payload.length - 5);
                nextSequence++;
                acknowledge(packet, GAIA.SUCCESS);
                return true;
            case 0x0618:
                partitionOpen = false;
                acknowledge(packet, GAIA.SUCCESS, (byte) 1);
                return true;
            default:
                return false;
        }
    }

    private boolean handlePanoem(GaiaPacket packet, int command, byte[] payload) {
        if (command == 0x0101) {
            acknowledge(packet, GAIA.SUCCESS, (byte) (modelId >> 8), (byte) modelId);
            return true;
        }
        byte[] value = panoem.get(command);
        if (value != null) {
            acknowledge(packet, GAIA.SUCCESS, value);
            return true;
        }
        int getCommand = command - 1;
        byte[] old = panoem.get(getCommand);
        if (getCommand == 0x0101 || old == null || (command & 1) != 0) {
            return false;
        }
        if (payload.length != old.length) {
            acknowledge(packet, GAIA.INVALID_PARAMETER);
            return true;
        }
        panoem.put(getCommand, payload.clone());
        acknowledge(packet, GAIA.SUCCESS);
        notifyPanoem(getCommand);
        return true;
    }

    /** The vendor 0x3A events: 1 battery, 2 stream codec, 3 noise cancelling, 4 ambient. */
    private void notifyPanoem(int getCommand) {
        int event = getCommand == 0x0302 ? 1 : getCommand == 0x0301 ? 2
                : getCommand == 0x0203 ? 3 : getCommand == 0x0207 ? 4 : 0;
        if (event != 0) {
            notify(VENDOR_PANOEM, event, panoem.get(getCommand));
        }
    }

    private boolean handleUpgrade(GaiaPacket packet, int command, byte[] payload) {
        switch (command) {
            case 0x0640:
            case 0x0641:
                acknowledge(packet, GAIA.SUCCESS);
                return true;
            case 0x0642:
                acknowledge(packet, GAIA.SUCCESS);
                if (payload.length >= 3) {
                    receiveUpgradeMessage(payload[0] & 0xFF, Arrays.copyOfRange(payload, 3, payload.length));
                }
                return true;
            default:
                return false;
        }
    }

    private void receiveUpgradeMessage(int opCode, byte[] data) {
        switch (opCode) {
            case OpCodes.UPGRADE_SYNC_REQ:
                if (!updateMode) {
                    sendUpgradeMessage(OpCodes.UPGRADE_ERROR_WARN_IND,
                            0, ReturnCodes.ERROR_NOT_IN_UPDATE_MODE);
                    return;
                }
                int id = data.length >= 4 ? ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16)
                        | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF) : 0;
                if (id != fileId) {
                    fileId = id;
                    resetUpgrade();
                }
                sendUpgradeMessage(OpCodes.UPGRADE_SYNC_CFM, resumePoint);
                break;
            case OpCodes.UPGRADE_START_REQ:
                sendUpgradeMessage(OpCodes.UPGRADE_START_CFM, 0);
                break;
            case OpCodes.UPGRADE_START_DATA_REQ:
                requestData();
                break;
            case OpCodes.UPGRADE_DATA:
                if (data.length < 1 || resumePoint != 0) {
                    return;
                }
                image.write(data, 1, data.length - 1);
                windowLeft -= data.length - 1;
                if (data[0] == 1) {
                    resumePoint = 1;
                } else if (windowLeft <= 0) {
                    requestData();
                }
                break;
            case OpCodes.UPGRADE_IS_VALIDATION_DONE_REQ:
                if (!validationAsked) {
                    validationAsked = true;
                    // Validation here never looks at the received image bytes. The first query is
                    // answered with a wait value of 200, and the second always reports the
                    // transfer complete. An upgrade that validates its image would decide this
                    // from the image itself.
                    sendUpgradeMessage(OpCodes.UPGRADE_IS_VALIDATION_DONE_CFM, 0, 200);
                } else {
                    resumePoint = 2;
                    sendUpgradeMessage(OpCodes.UPGRADE_TRANSFER_COMPLETE_IND);
                }
                break;
            case OpCodes.UPGRADE_TRANSFER_COMPLETE_RES:
                if (data.length > 0 && data[0] == 0) {
                    resumePoint = 3;
                    // The earphones restart into the new image.
                    dropLink();
                } else {
                    resetUpgrade();
                }
                break;
            case OpCodes.UPGRADE_IN_PROGRESS_RES:
                if (data.length > 0 && data[0] == 0) {
                    resumePoint = 4;
                    sendUpgradeMessage(OpCodes.UPGRADE_COMMIT_REQ);
                } else {
                    resetUpgrade();
                }
                break;
            case OpCodes.UPGRADE_COMMIT_CFM:
                if (data.length > 0 && data[0] == 0) {
                    sendUpgradeMessage(OpCodes.UPGRADE_COMPLETE_IND);
                    fileId = 0;
                    resumePoint = 0;
                } else {
                    resetUpgrade();
                }
                break;
            case OpCodes.UPGRADE_ABORT_REQ:
                resetUpgrade();
                sendUpgradeMessage(OpCodes.UPGRADE_ABORT_CFM);
                break;
            default:
                break;
        }
    }

    private void resetUpgrade() {
        image.reset();
        resumePoint = 0;
        windowLeft = 0;
        validationAsked = false;
    }

    private void requestData() {
        windowLeft = UPGRADE_WINDOW;
        int offset = image.size();
        sendUpgradeMessage(OpCodes.UPGRADE_DATA_BYTES_REQ, 0, 0, UPGRADE_WINDOW >> 8, UPGRADE_WINDOW & 0xFF,
                offset >>> 24, (offset >> 16) & 0xFF, (offset >> 8) & 0xFF, offset & 0xFF);
    }

    private void sendUpgradeMessage(int opCode, int... data) {
        byte[] message = new byte[3 + data.length];
        message[0] = (byte) opCode;
        message[2] = (byte) data.length;
        for (int i = 0; i < data.length; i++) {
            message[3 + i] = (byte) data[i];
        }
        notify(VENDOR_QUALCOMM, EVENT_VMU_PACKET, message);
    }

    /**
     * One link: a thread reads and answers the app's frames, and a single writer thread sends, so
     * the app's reads always have a live writer.
     */
    private class Link {
        private final InputStream in;
        private final OutputStream out;
        private final ExecutorService writer = Executors.newSingleThreadExecutor();
        private volatile boolean open = true;

        Link(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        void start() {
            new Thread(this::read, "Earphones").start();
        }

        void write(byte[] bytes) {
            if (open) {
                writer.execute(() -> {
                    try {
                        out.write(bytes);
                        out.flush();
                    } catch (IOException e) {
                        // the app has gone
                    }
                });
            }
        }

        void close() {
            if (open) {
                open = false;
                writer.execute(() -> {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // already closed
                    }
                });
                writer.shutdown();
            }
        }

        private void read() {
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            while (true) {
                int count;
                try {
                    count = in.read(buffer);
                } catch (IOException e) {
                    // A piped stream fails a read once its last writer thread has ended, though
                    // the app may still write from another thread.
                    if (!open) {
                        break;
                    }
                    sleep();
                    continue;
                }
                if (count == -1) {
                    break;
                }
                pending.write(buffer, 0, count);
                byte[] bytes = pending.toByteArray();
                int start = 0;
                while (bytes.length - start >= 4) {
                    int length = GaiaPacketBREDR.frameLength(bytes[start + 2], bytes[start + 3]);
                    if (bytes.length - start < length) {
                        break;
                    }
                    try {
                        handle(new GaiaPacketBREDR(Arrays.copyOfRange(bytes, start, start + length)));
                    } catch (GaiaException e) {
                        // not a frame: dropped
                    }
                    start += length;
                }
                pending.reset();
                pending.write(bytes, start, bytes.length - start);
            }
            close();
            synchronized (Earphones.this) {
                if (link == this) {
                    link = null;
                }
            }
            if (onLinkEnded != null) {
                onLinkEnded.run();
            }
        }

        private void sleep() {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
