package com.zalrevio.core.activity;

import android.app.Activity;
import android.os.Bundle;

import com.zalrevio.core.util.PrefsUtils;
import com.zalrevio.core.utils.ResFinder;

/**
 * The app's start: opens MysoftActivity with the app's identifier, keeping the push that started
 * the app, if any.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // a push that started the app: MGtPush hands it to the page's listener
        String pushData = getIntent().getStringExtra("pushData");
        if (pushData != null) {
            PrefsUtils.putString(this, "pushData", pushData);
        }
        MysoftActivity.start(this, ResFinder.string(this, "app_identifier"));
        finish();
    }
}
