/*
 * Covers the ways a send is refused: Bluetooth off, a missing advertise permission with and
 * without an activity in front, the rationale dialog, and a payload that yields nothing new. Each
 * test sets the adapter and permission state through send, which then runs the proxy's onCreate
 * and returns the code. tearDown destroys the helper that onCreate made.
 */
package com.pelmevan.btbroadcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SendRefusedTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter =
            ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

    @After
    public void tearDown() {
        BluetoothHelper.getInstance().destroy();
    }

    /**
     * Passing false skips the grant and leaves the permission as the test environment has it.
     */
    private String send(boolean bluetoothOn, boolean permitted) {
        shadowOf(adapter).setEnabled(bluetoothOn);
        if (permitted) {
            shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE);
        }
        new RFBT_AppProxy().onCreate(application);
        return new RFBT().send(JSONObject.parseObject("{\"data\":\"0a f3 12 34\"}")).getString("code");
    }

    @Test
    public void bluetoothOffIsToldAndNothingIsSentUntilItIsOn() {
        // Clears the scan-always-available flag as well, so Bluetooth is not reported usable by
        // that route either.
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        assertEquals("Please open Bluetooth", send(false, true));
        assertEquals(application.getString(R.string.bt_enable), ShadowToast.getTextOfLatestToast());

        shadowOf(adapter).setEnabled(true);
        // The helper made while Bluetooth was off advertises once it is on, with no new onCreate.
        BluetoothHelper.getInstance().sendBytes(new byte[]{0x0a});
        assertNotNull(shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData());
    }

    @Test
    public void missingPermissionIsAskedForThroughTheActivityInFront() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With an activity in front, the missing permission is requested through it, and the code
        // still reports the refusal.
        assertEquals("permissions to setting", send(true, false));
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_ADVERTISE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void rationaleDialogShowsTheModulesStrings() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(application.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_ADVERTISE, true);
        assertEquals("permissions to setting", send(true, false));
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(application.getString(R.string.ble_permission_rationale),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(application.getString(R.string.ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals(application.getString(R.string.cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // No permission request is made while the dialog waits for an answer.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void missingPermissionWithNoActivityPointsToSettings() {
        // With no activity to ask through, a toast sends the user to settings.
        assertEquals("permissions to setting", send(true, false));
        assertEquals(application.getString(R.string.permission_to_setting), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sameArrayAgainOrNullIsNoPayload() {
        send(true, true);
        byte[] payload = {0x0a, (byte) 0xf3};
        BluetoothHelper helper = BluetoothHelper.getInstance();
        helper.sendBytes(payload);
        // Sending the same array a second time, or null, advertises nothing and answers "no
        // payload".
        assertEquals("no payload", helper.sendBytes(payload));
        assertEquals("no payload", helper.sendBytes(null));
    }
}
