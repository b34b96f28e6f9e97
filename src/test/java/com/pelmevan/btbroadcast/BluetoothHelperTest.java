/*
 * Checks that BluetoothHelper finds the activity in front through a static lookup, which gives
 * null before any activity exists, and that destroying a helper made by init clears the shared
 * instance.
 */
package com.pelmevan.btbroadcast;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothHelperTest {
    @Test
    public void findsTheActivityInFrontAndDestroyDropsTheHelper() {
        // Runs before any activity is built, so nothing is in front yet.
        assertNull(BluetoothHelper.getCurrentActivity());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertSame(activity, BluetoothHelper.getCurrentActivity());

        BluetoothHelper.init(RuntimeEnvironment.getApplication()).destroy();
        assertNull(BluetoothHelper.getInstance());
    }
}
