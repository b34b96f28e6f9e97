/*
 * Drives the module end to end. start turns Bluetooth on, grants the advertise permission and runs
 * the app proxy's onCreate, which sets up the shared BluetoothHelper. send passes space-separated
 * hex to RFBT.send and reads back its code. The tests check that the helper is made once, that the
 * code mirrors the advertised bytes, and that the advertisement repeats on the main looper.
 */
package com.pelmevan.btbroadcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RFBTTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter =
            ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

    @After
    public void tearDown() {
        // Every test calls start, so a helper exists here; destroying it keeps the static instance
        // from carrying into the next test.
        BluetoothHelper.getInstance().destroy();
    }

    private RFBT_AppProxy start() {
        shadowOf(adapter).setEnabled(true);
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE);
        RFBT_AppProxy proxy = new RFBT_AppProxy();
        proxy.onCreate(application);
        return proxy;
    }

    private String send() {
        return new RFBT().send(JSONObject.parseObject("{\"data\":\"0a f3 12 34\"}")).getString("code");
    }

    private byte[] advertised() {
        return shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData()
                .getManufacturerSpecificData().get(0xFFF0);
    }

    @Test
    public void startCreatesOneHelperBoundToThePhonesAdvertiser() {
        RFBT_AppProxy proxy = start();
        BluetoothHelper helper = BluetoothHelper.getInstance();
        proxy.onSubProcessCreate(application);
        // A sub-process start must reuse the helper made by onCreate, not replace it.
        assertSame(helper, BluetoothHelper.getInstance());

        send();
        assertNotNull(advertised());
    }

    @Test
    public void sendAnswersThePayloadItAdvertised() {
        start();
        String code = send();
        // Takes the first 14 advertised bytes as lowercase hex with a space after every pair,
        // including the last, so the expected code also ends in a space.
        String head = new Byte(0).bytesToHexString(advertised(), 14).toLowerCase().replaceAll("(..)", "$1 ");
        assertEquals(head, code);
    }

    @Test
    public void sendRepeatsTheAdvertisementFiveTimes100msApart() {
        start();
        send();
        byte[] first = advertised();
        // The static counter starts at 5 and a repeat runs every 100 ms, so by 499 ms four have
        // run and 1 is left; the last one, at 500 ms, brings it to 0.
        assertEquals(5, BluetoothHelper.times);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(1, BluetoothHelper.times);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(501));
        assertEquals(0, BluetoothHelper.times);
        assertArrayEquals(first, advertised());
    }
}
