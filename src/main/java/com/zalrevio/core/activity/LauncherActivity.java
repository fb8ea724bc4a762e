package com.zalrevio.core.activity;

import android.app.Activity;
import android.os.Bundle;

import com.zalrevio.core.util.PrefsUtils;
import com.zalrevio.core.utils.ResFinder;

/**
 * The app's start: opens MysoftActivity with the app's identifier, keeping the push that started
 * the app, if any; on top of an open page it only closes.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // started on top of the open page (a tapped push, which the page has had already): the
        // page comes to the front, and no second one opens
        if (!isTaskRoot()) {
            finish();
            return;
        }
        // a push that started the app: MGtPush hands it to the page's listener
        String pushData = getIntent().getStringExtra("pushData");
        if (pushData != null) {
            PrefsUtils.putString(this, "pushData", pushData);
        }
        MysoftActivity.start(this, ResFinder.string(this, "app_identifier"));
        finish();
    }
}
