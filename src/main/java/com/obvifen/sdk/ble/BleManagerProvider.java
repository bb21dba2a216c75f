/*
 * Hands out one process-wide BleManager, built on the first call from the Application given then;
 * later calls return that instance and ignore their argument.
 */
package com.obvifen.sdk.ble;

import android.app.Application;
import android.os.Build;
import android.support.annotation.RequiresApi;

public class BleManagerProvider {
    private static BleManager instance;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static BleManager getInstance(Application application) {
        if (instance == null)
            instance = new DefaultBleManager(application);
        return instance;
    }
}
