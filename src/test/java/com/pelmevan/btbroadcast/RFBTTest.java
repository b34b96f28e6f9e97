package com.pelmevan.btbroadcast;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.alibaba.fastjson.JSONObject;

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
        BluetoothHelper.getInstance().destroy();
    }

    @Test
    public void startCreatesOneHelperBoundToThePhonesAdvertiser() {
        shadowOf(adapter).setEnabled(true);
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE);
        RFBT_AppProxy proxy = new RFBT_AppProxy();
        proxy.onCreate(application);
        BluetoothHelper helper = BluetoothHelper.getInstance();
        proxy.onSubProcessCreate(application);
        assertSame(helper, BluetoothHelper.getInstance());

        new RFBT().send(JSONObject.parseObject("{\"data\":\"0a f3 12 34\"}"));
        assertNotNull(shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData());
    }
}
