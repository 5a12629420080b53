// Stand-in for Huawei AGConnect (not served; the project loads it by reflection): no instance
// until initialize.
package com.huawei.agconnect;

import android.content.Context;

public class AGConnectInstance {
    private static volatile AGConnectInstance instance;

    public static AGConnectInstance getInstance() {
        return instance;
    }

    public static synchronized void initialize(Context context) {
        if (instance == null) instance = new AGConnectInstance();
    }
}
