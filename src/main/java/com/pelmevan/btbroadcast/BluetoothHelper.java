/*
 * Sends short byte payloads as repeated Bluetooth LE advertisements from one process-wide
 * instance. init builds that instance from the Application. sendBytes then checks permissions and
 * that the adapter is on, and has RF297L whiten the payload with a fixed five-byte address on
 * channel index 37. It starts advertising and schedules the runnable to restart the same
 * advertisement. The context, advertiser and repeat count live in static fields shared by every
 * caller. When permissions are missing, the request path finds the foreground activity by
 * reflection so it can show a dialog.
 */
package com.pelmevan.btbroadcast;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public class BluetoothHelper {
    private static final String TAG = "BluetoothHelper";
    /**
     * Application context set by the constructor; it is static, so it is shared by all callers and
     * stays set after destroy.
     */
    private static Context ctx;
    private static AdvertiseData myAdvertiseData;
    private BluetoothAdapter myAdapter;
    private BluetoothManager myManager;
    /**
     * Shared by sendBytes and the runnable; sendBytes fetches it again when the constructor left
     * it null.
     */
    private static BluetoothLeAdvertiser myAdvertiser;
    private static AdvertiseSettings myAdvertiseSettings;
    private boolean advertising;
    private static boolean okSend;
    private RF297L rf297L;
    /**
     * Raw bytes of the latest send; the runnable whitens them again on each repeat instead of
     * reusing calculatedPayload.
     */
    byte[] lastPayload = new byte[0];
    /**
     * Whitened form of the latest payload, used to build the hex string that sendBytes returns.
     */
    byte[] calculatedPayload = new byte[0];
    /**
     * Address handed to RF297L, which writes it in reverse byte order and includes it in the CRC.
     */
    byte[] address = new byte[]{(byte)0xcc,(byte)0xc5,(byte)0x34,(byte)0xe6,(byte)0xac};
    /**
     * Created without a Looper argument, so its posts run on the looper of the thread that
     * constructs the helper.
     */
    Handler handler = new Handler();
    /**
     * Remaining restarts; sendBytes sets it to 5 and the runnable counts it down.
     */
    static int times;
    /**
     * Each run restarts the advertisement with lastPayload on channel index 37. It posts itself
     * again every 100 ms while times stays above zero, so times = 5 gives five sends.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            rf297L.stopAdvertising(myAdvertiser);
            rf297L.startAdvertising(myAdvertiser,rf297L.get_whitening_payload((byte)37,address,lastPayload));
            advertising = true;
            times--;
            if (times > 0) {
                //每100毫秒发送一次数据
                handler.postDelayed(this, 100);
            }
        }
    };
    /**
     * Logs advertise start success, or the failure code, under TAG.
     */
    AdvertiseCallback myAdvertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settings) {
            super.onStartSuccess(settings);
            Log.v(TAG, "Advertise start succeeds: " + settings.toString());
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            Log.v(TAG, "Advertise start failed: " + errorCode);
        }
    };
    /**
     * volatile so the double-checked locking in init hands other threads a fully built instance.
     */
    private volatile static BluetoothHelper instance =  null;

    /**
     * Lowercase digits for bytesToStr, indexed by nibble value.
     */
    private static final String HEX = "0123456789abcdef";

    // 添加需要的权限
    private static final String[] mAdvertisePermissions = {
            Manifest.permission.BLUETOOTH_ADVERTISE,
    };
    /**
     * Chosen by getRequiredPermissions on API 29 and 30.
     */
    private static final String[] mFineLocationPermissions = {
            Manifest.permission.BLUETOOTH,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };
    /**
     * Chosen on API 28 and below.
     */
    private static final String[] mCoarseLocationPermissions = {
            Manifest.permission.BLUETOOTH,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    public static final int RC_BLE_AND_LOCATION = 7120;

    /**
     * Private so that only init creates instances. The adapter is read once here and is not
     * re-checked later; the advertiser is null while Bluetooth is off, and sendBytes reads it again.
     */
    private BluetoothHelper(Application application) {
        ctx = application;
        myManager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
        myAdapter = myManager.getAdapter();
        myAdvertiser = myAdapter.getBluetoothLeAdvertiser();
        myAdvertiseSettings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(true)
                .setTimeout(500)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();
        rf297L = new RF297L();
    }

    /**
     * Returns a status message when it cannot send, otherwise the whitened payload as spaced
     * lowercase hex. The checks run in this order: permissions (requesting them and returning),
     * adapter enabled, then a null or repeated payload. A 4-byte payload with the 5-byte address
     * yields 4 + 10 = 14 bytes, printed as 42 characters.
     */
    public String sendBytes(byte[] payload) {
        // 获取必须权限组
        if (EasyPermissions.hasPermissions(ctx, getRequiredPermissions())) {
            if (!myAdapter.isEnabled()) {
                Toast.makeText(ctx, R.string.bt_enable, Toast.LENGTH_SHORT).show();
                return "Please open Bluetooth";
            }
        } else {
            requestBlePermission();
            return "permissions to setting";
        }
        // A null payload returns here before lastPayload changes, so the runnable keeps its
        // earlier data.
        if (payload == null || payload.equals(lastPayload)) {
            return "no payload";
        }
        //初始化蓝牙广播数据
        lastPayload = payload;
        Log.i("发送的数据",bytesToStr(payload,payload.length));
        // The advertiser may be null if the helper was built while Bluetooth was off, so it is
        // fetched again now that the adapter is on.
        if (myAdvertiser == null) myAdvertiser = myAdapter.getBluetoothLeAdvertiser();
        // Stopping first ends the advertisement already running on RF297L's callback before the
        // new data starts.
        rf297L.stopAdvertising(myAdvertiser);
        calculatedPayload = rf297L.get_whitening_payload((byte)37,address,payload);
        rf297L.startAdvertising(myAdvertiser,calculatedPayload);
        advertising = true;
        okSend = true;
        // With times at 5 and the first post at 100 ms, the runnable restarts the advertisement at
        // about 100, 200, 300, 400 and 500 ms.
        times = 5;
        handler.postDelayed(runnable, 100);
        return bytesToStr(calculatedPayload,calculatedPayload.length);
    }

    /**
     * Writes the first length bytes as two lowercase hex digits and a space each, so {0x0A,
     * (byte)0xF3} gives "0a f3 ". A length larger than bytes.length throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String bytesToStr(byte[] bytes,int length){
        StringBuilder stringBuilder = new StringBuilder("");
        for(int index=0;index!=length;index++){
            // A zero high nibble is padded with a leading 0, so 0x0A prints as 0a.
            if((bytes[index]&0xf0) == 0) {
                stringBuilder.append("0").append(HEX.charAt(bytes[index] & 0x0f));
            }
            else{
                // The & 0x0f after the shift removes sign-extension bits of negative bytes, so
                // 0xF3 gives f3.
                stringBuilder.append(HEX.charAt((bytes[index]>>4)&0x0f)).append(HEX.charAt((bytes[index])&0x0f));
            }
            stringBuilder.append(" ");
        }
        return stringBuilder.toString();
    }


    /**
     * The unlocked test skips the lock once the instance exists, and the inner test stops two
     * racing callers from both constructing one. Later calls ignore their argument and return the
     * first instance.
     */
    public static BluetoothHelper init(Application application) {
        if (instance == null) {
            synchronized(BluetoothHelper.class) {
                if (instance == null)
                    instance = new BluetoothHelper(application);
            }
        }
        return instance;
    }

    /**
     * Returns null before init has run or after destroy.
     */
    public static BluetoothHelper getInstance() {
        return instance;
    }

    /**
     * Only drops the instance reference; the static context, the advertiser and any runnable still
     * queued on the handler stay as they are.
     */
    public void destroy() {
        instance = null;
    }

    //Android版本 动态获取权限
    private String[] getRequiredPermissions() {
        // Above R (API 31 and up) this needs BLUETOOTH_ADVERTISE, above P (API 29 and 30) fine
        // location, otherwise coarse location; both location sets also include BLUETOOTH.
        int sdkVersion = Build.VERSION.SDK_INT;
        // Android 12 (31) 及以上
        if (sdkVersion > Build.VERSION_CODES.R) {
            return mAdvertisePermissions;
        } else {
            // Android 12 以下
            if (sdkVersion > Build.VERSION_CODES.P) {
                return mFineLocationPermissions;
            } else {
                return mCoarseLocationPermissions;
            }
        }
    }

    /**
     * When the permissions are already held it only warns with a toast if the adapter is off.
     * Otherwise it asks through a rationale dialog on the foreground activity, or shows a long
     * toast sending the user to settings when no activity is found.
     */
    @AfterPermissionGranted(RC_BLE_AND_LOCATION)
    private void requestBlePermission() {
        //RC_BLE_AND_LOCATION是申请权限时使用的requestCode
        if (EasyPermissions.hasPermissions(ctx, getRequiredPermissions())) {
            //Have permissions, do the thing!
            if (!myAdapter.isEnabled()) {
                Toast.makeText(ctx,R.string.bt_enable,Toast.LENGTH_SHORT).show();
            }
        } else {
            // The helper holds only the Application, so the activity the dialog needs is looked up
            // by reflection.
            Activity activity = getCurrentActivity();
            if (activity != null) {
                //在自已应用内，手动授权
                EasyPermissions.requestPermissions(
                        new PermissionRequest.Builder(activity, RC_BLE_AND_LOCATION, getRequiredPermissions())
                               .setRationale(R.string.ble_permission_rationale)
                               .setPositiveButtonText(R.string.ok)
                               .setNegativeButtonText(R.string.cancel)
                               .setTheme(R.style.Base_Theme_AppCompat_Light_Dialog).build());
            }else
                // 提醒用户去设置里面添加权限
                Toast.makeText(ctx, R.string.permission_to_setting, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 获得当前正在活动的Activity,也就是说现在正在和用户交互的Activity,当然该过程可能因为内存回收而导致Activity被销毁
     *
     * @return 当前正在活动的Activity
     **/

    public static Activity getCurrentActivity() {
        // Reads ActivityThread's private activity records by reflection and returns the activity
        // of the first record, in map iteration order, whose paused flag is false. Each of the
        // five caught reflection failures prints a stack trace and falls through to null.
        try {
            //1.获取ActivityThread实例
            Class activitythread = Class.forName("android.app.ActivityThread");
            Object currentActivityThread = activitythread.getMethod("currentActivityThread").invoke(null);
            //2.获取ActivityThread中定义的资源字段mActivities
            Field activitiesField = activitythread.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            //3.获取资源字段mActivities的值
            Map activities = (Map) activitiesField.get(currentActivityThread);
            for (Object activityrecord : activities.values()) {
                Class activityrecordclass = activityrecord.getClass();
                //4.分离出ActivityRecord
                Field pausedField = activityrecordclass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                //5.分离出paused,以判断该Activity是否正在与用户交互
                if (!pausedField.getBoolean(activityrecord)) {
                    //6.获取ActivityRecord中的资源字段activity
                    Field activityField = activityrecordclass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    //7.返回当前Activity
                    return (Activity) activityField.get(activityrecord);
                }
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Reached after a caught failure or when every record is paused, so callers must handle
        // null.
        return null;
    }
}
