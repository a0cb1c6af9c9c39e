package com.android.billingclient.api;

import android.app.Activity;
import android.os.Bundle;

/** Stand-in for the Play billing library's ProxyBillingActivity: the store's purchase screen is not rebuilt, so it closes at once. */
public class ProxyBillingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
