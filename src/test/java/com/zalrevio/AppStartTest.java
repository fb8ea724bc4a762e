package com.zalrevio;

import static com.zalrevio.AppTestSupport.context;
import static com.zalrevio.AppTestSupport.launch;
import static com.zalrevio.AppTestSupport.loadedUrl;
import static com.zalrevio.AppTestSupport.startApp;
import static com.zalrevio.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.zalrevio.core.activity.MysoftActivity;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.core.utils.ResFinder;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final File index = new File(context().getFilesDir(), "www/app/index.html");

    /** The start, as README's start command runs it: prints the page and the plugins. */
    @Test
    public void start() throws Exception {
        MysoftActivity activity = startApp().get();

        String url = loadedUrl(activity);
        System.out.println("page: " + url);
        System.out.println(new String(Files.readAllBytes(index.toPath()), "UTF-8"));
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity.getResources().getXml(ResFinder.getId(activity, "app", "xml")));
        for (PluginEntry entry : parser.getPluginEntries()) {
            boolean loaded = AppTestSupport.appView(activity).getPluginManager().getPlugin(entry.service) != null;
            System.out.println("plugin: " + entry.service + " " + entry.pluginClass + (loaded ? "" : " (not loaded)"));
        }

        assertEquals(Uri.fromFile(index).toString(), url);
        assertTrue(index.exists());
        assertEquals("1.0.0", PrefsHelper.getPrefs(AppPrefs.class).getLocalWebVersion());
    }

    @Test
    public void secondStartLoadsWithoutUnpacking() throws Exception {
        startApp();
        try (FileWriter writer = new FileWriter(index)) {
            writer.write("kept");
        }
        MysoftActivity activity = Robolectric.buildActivity(MysoftActivity.class, launch()).setup().get();
        // loaded at once, before any background work could run
        assertEquals(Uri.fromFile(index).toString(), loadedUrl(activity));
        assertEquals("kept", new String(Files.readAllBytes(index.toPath()), "UTF-8"));
    }

    @Test
    public void noIdentifierFinishes() {
        MysoftActivity activity = Robolectric.buildActivity(MysoftActivity.class,
                new Intent(context(), MysoftActivity.class)).create().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingZipShowsToastAndFinishes() throws Exception {
        // the zip cannot be had: a folder stands where its copy would go
        File blocker = new File(context().getCacheDir(), "temp/app.zip/x");
        assertTrue(blocker.mkdirs());
        MysoftActivity activity = Robolectric.buildActivity(MysoftActivity.class, launch()).setup().get();
        waitUntil(activity::isFinishing);
        assertEquals("页面不存在", ShadowToast.getTextOfLatestToast());
    }
}
