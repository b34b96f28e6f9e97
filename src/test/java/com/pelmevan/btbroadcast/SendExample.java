/*
 * Runs the whole send flow once as a manual example. System properties choose the data, whether
 * Bluetooth is on and whether the advertise permission is granted. It then prints the result, the
 * advertised bytes, any toast and any permission request, so each refusal path can be seen by
 * hand.
 */
package com.pelmevan.btbroadcast;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays the uni-app host under Robolectric, which stands in for the phone.
 * mvn -q test -Dtest=SendExample -Ddata="0a f3 12 34" [-Dbluetooth=off] [-Dpermission=denied]
 */
@RunWith(RobolectricTestRunner.class)
public class SendExample {
    @Test
    public void send() {
        Application application = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Bluetooth stays on unless bluetooth=off is passed; any other value, or none, leaves it
        // enabled.
        shadowOf(adapter).setEnabled(!"off".equals(System.getProperty("bluetooth")));
        if (!"denied".equals(System.getProperty("permission"))) {
            shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE);
        }

        new RFBT_AppProxy().onCreate(application);
        // Built after onCreate so that, if the permission is missing, the helper has an activity
        // in front to ask through.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject options = new JSONObject();
        options.put("data", System.getProperty("data", "0a f3 12 34"));
        JSONObject result = new RFBT().send(options);
        // Advances the main looper a full second so every timed repeat of the advertisement runs
        // before anything is printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        System.out.println("result: " + result);
        // With Bluetooth off the adapter may give no advertiser, so this is checked before its
        // shadow is read.
        AdvertiseData advertised = adapter.getBluetoothLeAdvertiser() == null ? null
                : shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData();
        if (advertised != null) {
            System.out.println("advertised: " + new Byte(0).bytesToHexString(advertised.getManufacturerSpecificData().get(0xFFF0)));
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            System.out.println("permission requested: " + Arrays.toString(request.requestedPermissions));
        }
        // Removes the shared helper so it does not carry into other tests in the same run.
        BluetoothHelper.getInstance().destroy();
    }
}
