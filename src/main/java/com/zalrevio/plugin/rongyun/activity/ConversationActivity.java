package com.zalrevio.plugin.rongyun.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.plugin.rongyun.MRongCloud;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imlib.model.Conversation;

import java.util.Locale;

public class ConversationActivity extends FragmentActivity {

    private Conversation.ConversationType mConversationType;
    private String mTargetId;
    private String mTargetIds;

    private TextView mTitle;
    private TextView mSubTitle;
    private ImageView mBack;

    /**
     * Written by MRongCloud before the screen starts; an empty value hides the subtitle view.
     */
    public static String subTitle = "";

    /**
     * Only results carrying one of these two codes are checked for denial in
     * onRequestPermissionsResult.
     */
    public static int REQUEST_AUDIO_PERMISSION_CODE = 100;
    public static int REQUEST_CAMERA_PERMISSION_CODE = 101;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.layout("conversation"));

        Intent intent = getIntent();

        // Views must be looked up before getIntentData, which writes the title and subtitle into
        // them.
        setActionBar();

        getIntentData(intent);

        RongContext.getInstance().setRequestPermissionListener(new RongIM.RequestPermissionsListener() {
            @Override
            public void onPermissionRequest(String[] permissions, int requestCode) {
                // Runtime permission requests exist only from API 23; on older versions nothing is
                // requested here.
                if (Build.VERSION.SDK_INT >= 23) {
                    requestPermissions(permissions, requestCode);
                }
            }
        });
    }

    private void getIntentData(Intent intent) {

        // The launch intent must carry a data URI; without one getData() is null and these lookups
        // throw.
        mTargetId = intent.getData().getQueryParameter("targetId");
        mTargetIds = intent.getData().getQueryParameter("targetIds");
        // The last path segment names the conversation type, e.g. "private" becomes PRIVATE. An
        // unknown name makes valueOf throw IllegalArgumentException. The case is changed in English
        // so that no device locale (Turkish turns i into a dotted I) changes the name.
        mConversationType = Conversation.ConversationType.valueOf(intent.getData().getLastPathSegment().toUpperCase(Locale.ENGLISH));

        enterFragment(mConversationType, mTargetId);

        setActionBarTitle(intent.getData().getQueryParameter("title"));

        if (!TextUtils.isEmpty(subTitle)) {
            mSubTitle.setVisibility(View.VISIBLE);
            mSubTitle.setText(subTitle);
        } else {
            mSubTitle.setVisibility(View.GONE);
        }
    }

    private void enterFragment(Conversation.ConversationType mConversationType, String mTargetId) {

        // The layout must declare a ConversationFragment under the id "conversation"; otherwise
        // the cast or setUri fails.
        ConversationFragment fragment = (ConversationFragment) getSupportFragmentManager().findFragmentById(ResourceUtils.id("conversation"));

        Uri uri = Uri.parse("rong://" + getApplicationInfo().packageName).buildUpon()
                .appendPath("conversation").appendPath(mConversationType.getName().toLowerCase())
                .appendQueryParameter("targetId", mTargetId).build();

        fragment.setUri(uri);

    }


    private void setActionBar() {
        mTitle = findViewById(ResourceUtils.id("title"));
        mSubTitle = findViewById(ResourceUtils.id("sub_title"));
        // img1 is the back button in the header.
        mBack = findViewById(ResourceUtils.id("img1"));
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFinish();
            }
        });
        findViewById(ResourceUtils.id("img_right")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is reported before finish, so JavaScript receives the click event
                // ahead of the close event sent from onDestroy.
                MRongCloud.clickUser();
                onFinish();
            }
        });
    }

    private void setActionBarTitle(String title) {
        mTitle.setText(title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The kit's context outlives this screen: it must not keep the screen's listener.
        RongContext.getInstance().setRequestPermissionListener(null);
        MRongCloud.close();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are ignored here.
        if (requestCode == REQUEST_AUDIO_PERMISSION_CODE || requestCode == REQUEST_CAMERA_PERMISSION_CODE) {
            // 请求被取消时结果数组为空
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "权限获取失败,无法正常使用", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        onFinish();
    }

    private void onFinish() {
        finish();
        // Animations are looked up by name in the host package. getIdentifier returns 0 for a
        // missing name, and 0 means no animation for that side.
        overridePendingTransition(getResources().getIdentifier("rong_left_in", "anim", getPackageName()),
                getResources().getIdentifier("rong_right_out", "anim", getPackageName()));
    }
}
