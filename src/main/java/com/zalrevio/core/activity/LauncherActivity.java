package com.zalrevio.core.activity;

import android.app.Activity;
import android.os.Bundle;

import com.zalrevio.core.utils.ResFinder;

/**
 * The app's start: opens MysoftActivity with the app's identifier.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MysoftActivity.start(this, ResFinder.string(this, "app_identifier"));
        finish();
    }
}
