/*
 * Hosts a Cordova web page whose config, web files and bundled zip are all chosen by one
 * identifier passed as an intent extra. onCreate reads the identifier before the base onCreate
 * runs, because the base class calls loadConfig, which resolves the xml config resource named by
 * it. An empty identifier finishes the activity at once. Otherwise initView builds and initializes
 * the web view from the parsed preferences and plugin entries. load then shows the page, first
 * unpacking identifier.zip from assets into the www directory when the stored web version differs
 * from the app version or index.html is missing.
 */
package com.zalrevio.core.activity;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.SystemHelper;
import com.zalrevio.core.utils.UIToast;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.LOG;

import timber.log.Timber;

public class MysoftActivity extends CordovaActivity {

    /**
     * Intent extra key shared by start and onCreate.
     */
    private static final String IDENTIFIER = "identifier";

    /**
     * Names the xml config resource, the www subdirectory and the asset zip; for example "demo"
     * gives xml resource demo, www/demo/index.html and demo.zip.
     */
    private String identifier;
    private AppPrefs appPrefs;
    /**
     * Holds the unpack pipeline from load; it is disposed in onDestroy so the result handler
     * cannot load a URL or finish the activity after destruction.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    // WhiteScreenTrackerPlugin clears it by reflection before it reloads the page.
    private boolean isPageFinished;

    /**
     * Launches this activity for the given identifier, which is the only extra onCreate reads.
     */
    public static void start(Context context, String identifier) {
        Intent intent = new Intent(context, MysoftActivity.class);
        intent.putExtra(IDENTIFIER, identifier);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        identifier = getIntent().getStringExtra(IDENTIFIER);
        if (TextUtils.isEmpty(identifier)) {
            // Activity.onCreate must still run, or the framework throws SuperNotCalledException.
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        super.onCreate(savedInstanceState);
        appPrefs = PrefsHelper.getPrefs(AppPrefs.class);
        appPrefs.setIdentifier(this.identifier);

        // Runs after super.onCreate, since preferences is only set there, through loadConfig.
        SystemHelper.autoSetWebViewEngine(preferences);
        initView();
        load();
    }

    @Override
    protected void loadConfig() {
        // Without an identifier there is no config: onCreate finishes at once on the defaults.
        if (TextUtils.isEmpty(identifier)) {
            preferences = new CordovaPreferences();
            return;
        }
        // Looks the resource up first in the package of this class, then in the application
        // package; the two differ when this class lives in a library module.
        int id = getResources().getIdentifier(identifier, "xml", getClass().getPackage().getName());
        if (id == 0) {
            id = getResources().getIdentifier(identifier, "xml", getPackageName());
            if (id == 0) {
                // When neither package has the resource, preferences, launchUrl and pluginEntries
                // are left as they were.
                LOG.e(TAG, "res/xml/config.xml is missing!");
                return;
            }
        }
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(getResources().getXml(id));
        preferences = parser.getPreferences();
        // The launch intent's extras are attached as a preferences bundle, so preference lookups
        // can also see values passed with the intent.
        preferences.setPreferencesBundle(getIntent().getExtras());
        this.launchUrl = parser.getLaunchUrl();
        this.pluginEntries = parser.getPluginEntries();
    }

    @Override
    public void onDestroy() {
        if (disposables != null) {
            disposables.dispose();
        }
        super.onDestroy();
    }

    private void initView() {
        this.appView = makeWebView();
        appView.getView().setId(ResFinder.generateViewId());
        appView.getView().setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Only a positive zoom from prefs is applied; a failure while setting it is printed and
        // otherwise ignored.
        int textZoom = appPrefs.getWebTextZoom();
        if (textZoom > 0) {
            try {
                SystemHelper.setWebTextZoom(appView.getView(), textZoom);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        View main;
        // If the app ships a layout_debug_tools layout, the web view is nested in that layout's
        // "content" FrameLayout; otherwise the web view itself becomes the content view.
        int layoutId = ResFinder.layoutId(this, "layout_debug_tools");
        if (layoutId == 0) {
            main = appView.getView();
        } else {
            main = LayoutInflater.from(this).inflate(layoutId, null);
            ((FrameLayout) ResFinder.findViewById(this, main, "content")).addView(appView.getView());
        }
        setContentView(main);

        // init has to come before onCordovaInit, which is handed the plugin manager set up by
        // init.
        if (!this.appView.isInitialized()) {
            this.appView.init(this.cordovaInterface, pluginEntries, this.preferences);
        }
        this.cordovaInterface.onCordovaInit(this.appView.getPluginManager());

        String volumePref = this.preferences.getString("DefaultVolumeStream", "");
        // Locale.ENGLISH keeps the lowercasing stable on locales such as Turkish, so "media" in
        // any case routes the volume keys to the music stream.
        if ("media".equals(volumePref.toLowerCase(Locale.ENGLISH))) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        this.appView.getView().requestFocusFromTouch();
    }

    private void load() {
        AppPrefs prefs = PrefsHelper.getPrefs(AppPrefs.class);
        // When the stored web version equals the app version and index.html exists, the page loads
        // straight from disk. Otherwise the bundle is unpacked again, for example after an app
        // update changes the version name.
        String localWebVersion = prefs.getLocalWebVersion();
        String appVersion = SystemHelper.getVersionName(this);
        Timber.d("localWebVersion:%s, appVersion:%s", localWebVersion, appVersion);
        File webDir = new File(FileManager.getWwwDir(this), identifier);
        File indexFile = new File(webDir, "index.html");
        final String indexUrl = Uri.fromFile(indexFile).toString();
        if (appVersion.equals(localWebVersion) && indexFile.exists()) {
            loadUrl(indexUrl);
            return;
        }
        // Copy and unzip run on the io scheduler; the result handler runs on the main thread
        // because it loads the URL and may finish the activity.
        disposables.add(Observable.just(identifier + ".zip")
                .map(new Function<String, File>() {
                    @Override
                    public File apply(String s) throws Exception {
                        File zipFile = new File(FileManager.getTempDir(MysoftActivity.this), s);
                        try {
                            // A failed copy is only printed; the zip path is still returned, and
                            // the unZip result decides the outcome.
                            FileManager.copyAssets(MysoftActivity.this, s, zipFile);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return zipFile;
                    }
                })
                .map(new Function<File, Boolean>() {
                    @Override
                    public Boolean apply(File file) throws Exception {
                        boolean success = FileManager.unZip(file, webDir);
                        // The temporary zip is deleted whether or not unzipping succeeded.
                        IOUtils.delFileOrFolder(file);
                        return success;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean success) {
                        if (success) {
                            // The version is stored only after a successful unzip, so a failed
                            // attempt is tried again on the next launch.
                            prefs.setLocalWebVersion(appVersion);
                            loadUrl(indexUrl);
                        } else {
                            // On failure a toast is shown and the activity closes.
                            UIToast.show("页面不存在");
                            finish();
                        }
                    }
                })
        );
    }
}
