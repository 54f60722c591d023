/*
 * Keeps one process-wide link to a GAIA device by binding a Bluetooth service and relaying its
 * events. connect stores the device and binds GAIABREDRService. When the binding arrives,
 * BluetoothServiceConnection passes the service to startConnection, which registers caller
 * handlers, creates managers for the enabled Barista feature bits, attaches GaiaHandler and asks
 * the service to connect. GaiaHandler turns service messages into onConnectionStateChanged,
 * onGAIAPacketReceived or onGaiaReady, each of which notifies every manager before broadcasting an
 * Intent.
 */
package jp.melvalia.lib.baristacore.gaia;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import jp.melvalia.lib.baristacore.Barista;
import jp.melvalia.lib.baristacore.service.BluetoothGaia;
import jp.melvalia.lib.baristacore.service.GAIABLEService;
import jp.melvalia.lib.baristacore.service.GAIABREDRService;
import jp.melvalia.lib.baristacore.util.Utils;

public class GaiaLink {
    public final static String BLUETOOTH_ADDRESS_KEY = "Device Bluetooth address";
    private static final String TAG = "GaiaLink";
    /**
     * This is created once by setInstance and never reset, so getInstance returns null until
     * setInstance has run.
     */
    private static GaiaLink ourInstance;
    private ServiceConnection serviceConnection;
    private Context context;
    private BluetoothDevice bluetoothDevice;
    private GaiaHandler gaiaHandler;
    /**
     * These are the handlers callers asked for. They are kept here so that handlers added before
     * any service exists get registered when a connection starts.
     */
    private Set<Handler> optionalHandlers = new HashSet<>();
    /**
     * This is set in startConnection and cleared in clearConnection. A non-null value means a
     * service is attached, which most public methods test before using it.
     */
    private BluetoothGaia bluetoothService;
    /**
     * These managers are filled in startConnection. Each relayed event reaches them in the order
     * they were added.
     */
    private ArrayList<AGaiaManager> managers;

    /**
     * GaiaLinkコンストラクタ
     *
     * @param context Context
     */
    private GaiaLink(Context context) {
        this.context = context;
        managers = new ArrayList<>();
    }

    /**
     * GaiaLinkシングルトンインスタンスセッター
     * インスタンスが未生成の場合はインスタンスを生成する
     *
     * @param context Context
     * @return GaiaLinkシングルトンインスタンス
     */
    public static GaiaLink setInstance(Context context) {
        // The first context wins: later calls return the existing instance and ignore their
        // argument.
        if(ourInstance == null) {
            ourInstance = new GaiaLink(context);
        }
        return ourInstance;
    }

    /***
     * GaiaLinkシングルトンインスタンスゲッター
     *
     * @return インスタンス（未生成ならnull）
     */
    public static GaiaLink getInstance() {
        return ourInstance;
    }

    /**
     * 現在接続中のBluetoothDeviceのゲッタ
     *
     * @return 接続中ならばそのデバイスを返す
     */
    public BluetoothDevice getConnectedDevice() {
        return bluetoothDevice;
    }

    /**
     * Matches on the exact runtime class, so a subclass of clazz is not found. It returns null
     * when the manager's feature bit was off or no connection has started. For example,
     * getManager(EqualizerGaiaManager.class) is null unless Barista.EQUALIZER was set when
     * startConnection ran.
     */
    public <T extends AGaiaManager> T getManager(Class<T> clazz) {
        for (AGaiaManager mgr : managers) {
            if (mgr.getClass() == clazz) {
                return (T) mgr;
            }
        }
        return null;
    }

   /**
     * 接続サービスの初期化処理
     */
    private void clearConnection() {
        // The service is told to drop the device before the reference is lost. Afterwards
        // isConnected and sendGAIAPacket report false, because both test bluetoothService.
        if (bluetoothService != null) {
            bluetoothService.disconnectDevice();
            bluetoothService = null;
        }
        bluetoothDevice = null;
        gaiaHandler = null;
    }

    /**
     * 接続処理
     *
     * @param service 接続サービス
     */
    private void startConnection(BluetoothGaia service) {
        Utils.LogDebug(TAG, "startConnect");
        // Nothing happens unless both inputs are present: a service from onServiceConnected and a
        // device stored earlier by connect.
        if (service != null && bluetoothDevice != null) {
            bluetoothService = service;

            // Handlers added before the service existed are registered here, ahead of
            // connectToDevice, so they see the first connection events.
            for (Handler handler : optionalHandlers) {
                bluetoothService.addHandler(handler);
            }

            // Each check needs every bit of the flag set in Barista.features. A feature that is
            // off gets no manager, and getManager later returns null for it.
            if ((Barista.features & Barista.BASICS) == Barista.BASICS) {
                addManager(new MainGaiaManager(context, 1));
                addManager(new BaristaGaiaManager(context, 1));
            }
            if ((Barista.features & Barista.EQUALIZER) == Barista.EQUALIZER) {
                addManager(new EqualizerGaiaManager(context, 1));
                addManager(new CustomEqualizerGaiaManager(context, 1));
            }
            if ((Barista.features & Barista.PARTITION) == Barista.PARTITION) {
                addManager(new PartitionGaiaManager(context, 1));
            }
            if ((Barista.features & Barista.UPGRADE) == Barista.UPGRADE) {
                addManager(new UpgradeGaiaManager(context, 1));
            }
            if ((Barista.features & Barista.VENDOR) == Barista.VENDOR) {
                // Only the vendor manager is built from Barista.vendorId and a separate callback
                // object; the others take the context.
                VendorGaiaHandler callback = new VendorGaiaHandler(context);
                addManager(new VendorGaiaManager(Barista.vendorId, callback, 1));
            }
            // GaiaHandler is attached after the managers exist, so the first message it relays
            // already reaches every manager.
            gaiaHandler = new GaiaHandler(this);
            bluetoothService.addHandler(gaiaHandler);

            // Connecting comes last, once every handler and manager is in place.
            bluetoothService.connectToDevice(bluetoothDevice.getAddress());
        }
    }

    /**
     * 接続開始処理
     *
     * @param device 接続対象
     * @return 接続開始が呼び出されたらtrue
     */
    public boolean connect(BluetoothDevice device) {
        // A null device throws NullPointerException here. The device is stored before either
        // branch, so on the bind path startConnection finds it when the service arrives.
        String address = device.getAddress();
        String deviceName = device.getName();
        bluetoothDevice = device;
        Utils.LogDebug(TAG, "connect " + deviceName + "(" + address + ")");

        // Binding happens only once; later calls reuse the bound service and connect to the new
        // address directly. While the binding is still pending, bluetoothService is null and
        // nothing is sent here, but startConnection later uses the stored device.
        if (serviceConnection != null) {
            Utils.LogDebug(TAG, "Already service connected");
            if (bluetoothService != null && bluetoothDevice != null) {
                bluetoothService.connectToDevice(bluetoothDevice.getAddress());
            }
        } else {
            // Only GAIABREDRService is bound from here, though BluetoothServiceConnection also
            // accepts GAIABLEService.
            Intent intent = new Intent(context, GAIABREDRService.class);
            intent.putExtra(BLUETOOTH_ADDRESS_KEY, address);

            serviceConnection = new BluetoothServiceConnection(this);

            // bind service
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Returns true whichever branch ran, so it does not mean the device is connected;
        // isConnected reports that.
        return true;
    }

    /**
     * 切断処理
     */
    public void disconnect() {
        // With a binding, the service is unbound. Without one, clearConnection still resets the
        // device and handler fields.
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
            serviceConnection = null;
        } else {
            clearConnection();
        }
    }

    /**
     * 接続完了確認
     *
     * @return 完了していたらtrue
     */
    public boolean isConnected() {
        // Being bound is not enough: the service must also report GAIA as ready.
        return bluetoothService != null && bluetoothService.isGaiaReady();
    }

    /**
     * GAIA-Packetの送信処理
     *
     * @param packet GAIA-command
     * @return 送信成功ならtrue
     */
    public boolean sendGAIAPacket(byte[] packet) {
        // Returns false when no service is attached; otherwise it returns whatever the service
        // reports for the send.
        return bluetoothService != null && bluetoothService.sendGAIAPacket(packet);
    }

    /**
     * GAIA-Packetの通信結果の通知処理
     *
     * @param packet GAIA-packet
     */
    public void confirmGAIAPacket(byte[] packet) {
        Utils.LogDebug(TAG, "confirmGAIAPacket: " + Utils.getStringFromBytes(packet));
        Intent intent = new Intent("jp.melvalia.barista.ACTION_CONFIRM_PACKET");
        intent.putExtra("jp.melvalia.barista.EXTRA_PACKET", packet);
        // sendBroadcastSync delivers to in-process receivers before returning, so they run on the
        // caller's thread before this method ends.
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
    }

    /**
     * GAIA-Packetの受信処理
     *
     * @param packet GAIA-command
     */
    private void onGAIAPacketReceived(byte[] packet) {
        Utils.LogDebug(TAG, "onGAIAPacketReceived: " + Utils.getStringFromBytes(packet));
        for (AGaiaManager mgr : managers) {
            // Managers see the packet before the local broadcast goes out, so listeners of
            // ACTION_RECEIVE_PACKET see it after every manager has handled it.
            mgr.onReceiveGAIAPacket(packet);
        }
        Intent intent = new Intent("jp.melvalia.barista.ACTION_RECEIVE_PACKET");
        intent.putExtra("jp.melvalia.barista.EXTRA_PACKET", packet);
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
    }


    /**
     * 準備完了検知の送信処理
     */
    private void onGaiaReady() {
        for (AGaiaManager mgr : managers) {
            mgr.onGaiaReady();
        }
        Intent intent = new Intent("jp.melvalia.lib.baristacore.gaia.action.SESSION_STATE_CHANGED_");
        intent.putExtra("jp.melvalia.lib.baristacore.gaia.extra.STATE", 1);
        // Unlike the packet Intents, this one and the connection-state Intent go through
        // context.sendBroadcast, which is asynchronous and not limited to LocalBroadcastManager.
        // State 1 marks the session as ready.
        context.sendBroadcast(intent);
    }

    /**
     * 通信状態の変更を受信したときの処理
     *
     * @param status 接続状態
     */
    private void onConnectionStateChanged(int status) {
        for (AGaiaManager mgr : managers) {
            mgr.onConnectionStateChanged(status);
        }
        Intent intent = new Intent("jp.melvalia.lib.baristacore.gaia.action.CONNECTION_STATE_CHANGED");
        intent.putExtra("jp.melvalia.lib.baristacore.gaia.extra.STATE", status);
        // The device extra is the stored bluetoothDevice, which is null if clearConnection ran
        // first.
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, bluetoothDevice);
        context.sendBroadcast(intent);
    }

    /**
     * 通信状態取得ハンドラ追加処理
     *
     * @param handler 通信状態取得ハンドラ
     */
    public void addHandler(Handler handler) {
        // 未接続の場合は接続時にまとめて登録される
        if (optionalHandlers.add(handler) && bluetoothService != null) {
            // HashSet.add returns false for a handler already present, so repeated adds never
            // register it with the service twice.
            bluetoothService.addHandler(handler);
        }
    }

    /**
     * 通信状態取得ハンドラ削除処理
     *
     * @param handler 通信状態取得ハンドラ
     */
    public void removeHandler(Handler handler) {
        optionalHandlers.remove(handler);
        if (bluetoothService != null) {
            // The handler is also removed from the service when one is attached, so it stops
            // receiving messages and is not re-registered on the next connection.
            bluetoothService.removeHandler(handler);
        }
    }

    /**
     * 接続サービスのゲッタ
     *
     * @return 接続サービス
     */
    public BluetoothGaia getBluetoothService() {
        return bluetoothService;
    }

    private void addManager(AGaiaManager manager) {
        if (!managers.contains(manager)) {
            managers.add(manager);
        }
    }

    /**
     * Holds GaiaLink only weakly, so the binding does not keep it alive. If the link is gone when
     * a callback arrives, nothing further happens.
     */
    private static class BluetoothServiceConnection implements ServiceConnection {
        final WeakReference<GaiaLink> ref;

        BluetoothServiceConnection(GaiaLink gaiaLink) {
            ref = new WeakReference<>(gaiaLink);
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Utils.LogDebug(TAG, "onServiceConnected");

            BluetoothGaia bluetoothService;

            // The component name decides which LocalBinder cast applies. An unexpected service is
            // logged and ignored, and the link stays unconnected.
            if (className.getClassName().equals(GAIABLEService.class.getName())) {
                GAIABLEService.LocalBinder binder = (GAIABLEService.LocalBinder) service;
                bluetoothService = binder.getService();
            } else if (className.getClassName().equals(GAIABREDRService.class.getName())) {
                GAIABREDRService.LocalBinder binder = (GAIABREDRService.LocalBinder) service;
                bluetoothService = binder.getService();
            } else {
                Log.e(TAG, "ILLEGAL");
                return;
            }

            GaiaLink gl = ref.get();
            if (gl != null) {
                gl.startConnection(bluetoothService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the two known services clear the connection; any other name is just logged.
            if (className.getClassName().equals(GAIABLEService.class.getName())
                    || className.getClassName().equals(GAIABREDRService.class.getName())) {
                GaiaLink gl = ref.get();
                if (gl != null) {
                    gl.clearConnection();
                }
            } else {
                Log.e(TAG, "ILLEGAL");
            }
        }
    }

    /**
     * 通信サービスからイベント受取を受けるハンドラ
     */
    private static class GaiaHandler extends Handler {
        /**
         * Holds the link weakly, as BluetoothServiceConnection does, so messages arriving after
         * GaiaLink is collected are dropped.
         */
        final WeakReference<GaiaLink> mReference;

        GaiaHandler(GaiaLink link) {
            mReference = new WeakReference<>(link);
        }

        @Override
        public void handleMessage(Message msg) {
            GaiaLink link = mReference.get();
            if (link == null) {
                Utils.LogDebug(TAG, "GaiaLink has been cleared");
                return;
            }

            // Codes 0, 3 and 4 are acted on: 0 carries the connection state as an Integer in obj,
            // 3 carries a received packet as byte[], and 4 signals readiness. Codes 1, 2 and 5 are
            // only logged. A null obj for code 0 throws NullPointerException when it is unboxed.
            switch (msg.what) {
                case 0:
                    Utils.LogDebug(TAG, "Handle a message from Bluetooth service: CONNECTION_STATE_HAS_CHANGED");
                    link.onConnectionStateChanged((int) msg.obj);
                    break;

                // not used
                case 1:
                    Utils.LogDebug(TAG, "Handle a message from Bluetooth service: DEVICE_BOND_STATE_HAS_CHANGED");
                    break;

                case 3:
                    link.onGAIAPacketReceived((byte[]) msg.obj);
                    Utils.LogDebug(TAG, "GAIA_PACKET");
                    break;

                // not used
                case 2:
                    Utils.LogDebug(TAG, "Handle a message from Bluetooth service: GATT_SUPPORT");
                    break;

                case 4:
                    Utils.LogDebug(TAG, "Handle a message from Bluetooth service: GAIA_READY");
                    link.onGaiaReady();
                    break;

                case 5:
                    Utils.LogDebug(TAG, "Handle a message from Bluetooth service: GATT_READY");
                    break;

                default:
                    break;
            }
        }
    }
}
