/*
 * Creates the BluetoothHelper instance when the main process or a sub-process starts, so RFBT.send
 * can reach it through getInstance.
 */
package com.pelmevan.btbroadcast;

import android.app.Application;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class RFBT_AppProxy implements UniAppHookProxy {
    @Override
    public void onCreate(Application application) {
        BluetoothHelper.init(application);
    }

    @Override
    public void onSubProcessCreate(Application application) {
        BluetoothHelper.init(application);
    }
}
