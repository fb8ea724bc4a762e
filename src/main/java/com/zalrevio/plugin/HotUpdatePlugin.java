/*
 * injectMeta reports exactly one outcome through OnInjectMetaCallback: no meta.json under the www
 * folder, saved, or an error text. The file is read as UTF-8 JSON into a MetaEntity, and
 * MPaaSHelper chooses the save path from that entity's own params. All the work runs synchronously
 * on the calling thread.
 */
package com.zalrevio.plugin;

import android.app.Activity;

import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.mpaas.MPaaSHelper;
import com.zalrevio.mpaas.MetaEntity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * After a hot update, the meta data that came with the new web files (www/meta.json) is saved
 * where getMeta reads saved meta.
 */
public class HotUpdatePlugin {

    public interface OnInjectMetaCallback {
        void onMetaFileNotFound();

        void onSuccess();

        void onError(String msg);
    }

    public static void injectMeta(Activity activity, OnInjectMetaCallback callback) {
        File metaFile = new File(FileManager.getWwwDir(activity), "meta.json");
        // A missing file is its own outcome, not an error, so a web bundle without meta still
        // counts as usable.
        if (!metaFile.isFile()) {
            callback.onMetaFileNotFound();
            return;
        }
        try {
            // Reads the whole file at once; the JSON's params decide, through getPath, which
            // saved-meta location is written.
            MetaEntity meta = GsonInit.fromJson(new String(Files.readAllBytes(metaFile.toPath()), StandardCharsets.UTF_8), MetaEntity.class);
            MPaaSHelper.saveMeta(MPaaSHelper.getPath(activity, meta.getParams()), meta);
            callback.onSuccess();
        } catch (Exception e) {
            callback.onError(e.toString());
        }
    }
}
