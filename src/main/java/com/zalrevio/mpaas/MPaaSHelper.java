package com.zalrevio.mpaas;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.internal.LinkedTreeMap;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.convert.FileConvert;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.core.base.CoreEvent;
import com.zalrevio.core.util.MD5Utils;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.plugin.HotUpdatePlugin;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Response;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import timber.log.Timber;

/**
 * 辅助函数
 */

public class MPaaSHelper {

    /**
     * Lookup table for byteToHex, indexed by a nibble value from 0 to 15.
     */
    private static final String[] hexDigits = {"0", "1", "2", "3", "4", "5","6", "7", "8", "9", "a","b","c", "d", "e", "f"};
    /**
     * Set once checkVersionUpdate creates a dialog, and from then on every later call returns
     * null.
     */
    private static boolean isVersionInfoDialogShow = false;

    /**
     * 保存本地meta
     */
    public static void saveMeta(String path,MetaEntity meta) throws Exception{

        // Wipes the whole folder first, so it holds only the newest meta file; readMeta and
        // getMetaPushTime parse every file name here as a long.
        File folder = new File(path);
        IOUtils.delFileOrFolder(folder);
        folder.mkdirs();

        // The file is named by publish_time, which getMetaPushTime later returns as the cached
        // version tag that checkMetaUpdate compares.
        String publishTime = (String) meta.getData().get("publish_time");
        File file = new File(folder, publishTime);
        IOUtils.createFile(file);

        // Writes only the data map, not the whole entity, as JSON bytes in the platform default
        // charset; readMeta decodes it the same way.
        BufferedSink sink = Okio.buffer(Okio.sink(file));
        sink.write(GsonInit.toJson(meta.getData()).getBytes());
        sink.close();
    }

    /**
     * 获取指定role_id和platform的meta文件存放路径
     */
    public static String getPath(Activity activity, LinkedTreeMap<String,String> params){
        // Keys are sorted so the same params give the same folder whatever the map order, and only
        // the values are joined. For example, {role_id=7, platform=a} gives "a7", whose MD5 hex
        // names the folder under filesDir/metaData.
        Map<String,String> sorted = sortParams(params);
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String,String> entry : sorted.entrySet()){
            sb.append(entry.getValue());
        }
        String path = sb.toString();
        return activity.getFilesDir().getAbsolutePath() + "/metaData/" + getMD5String(path.getBytes());
    }

    /**
     * 参数按字母排序
     *
     * @param params 参数
     * @return 排序后的参数
     */
    public static Map<String, String> sortParams(Map<String, String> params) {
        // Natural String ordering; the TreeMap copy leaves the caller's map untouched.
        Map<String, String> sortMap = new TreeMap<>((o1, o2) -> o1.compareTo(o2));
        sortMap.putAll(params);
        return sortMap;
    }

    public static String getMD5String(byte[] bytes) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable, getPath would build the metaData folder path with no hash
            // suffix.
            return "";
        }
        md.update(bytes);
        return bytesToHex(md.digest());
    }

    public static String byteToHex(byte b) {
        // Adding 256 maps a signed byte to 0–255. For example, -1 becomes 255, which splits into
        // 15 and 15 to give "ff", while 26 splits into 1 and 10 to give "1a".
        int n = b;
        if (n < 0)
            n += 256;
        int d1 = n / 16;
        int d2 = n % 16;
        return hexDigits[d1] + hexDigits[d2];
    }

    /**
     * Two hex characters per byte, so a 16-byte MD5 digest becomes 32 characters.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            sb.append(byteToHex(bytes[i]));
        }
        return sb.toString();
    }


    /**
     * 获取指定path的最后时间戳的meta.
     * @param path meta文件目录地址.
     */
    static String readMeta(String path){
        File dir = new File(path);
        // Returns null when the folder is missing or holds no files.
        if(!dir.exists()){
            return null;
        }

        File metaFile = null;
        long modTime = 0;
        // Picks the file whose name, parsed as a long, is largest; for example, files 100 and 250
        // give 250. A name that is not a number makes parseLong throw.
        for (File file : dir.listFiles()){

            long fileTime = Long.parseLong(file.getName());
            if(fileTime > modTime){
                modTime = fileTime;
                metaFile = file;
            }
        }

        if(metaFile == null) return null;

        BufferedSource source = null;
        String result = null;
        try {
            source = Okio.buffer(Okio.source(metaFile));
            byte[] bytes = source.readByteArray();
            // Decodes with the default charset to match saveMeta; on a read error the method logs
            // and returns null.
            result = new String(bytes);

        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            IOUtils.closeQuietly(source);
        }
        return result;
    }

    /**
     * 获取指定path的最后时间戳的meta的push_time.
     * @param path meta文件目录地址.
     */
    static String getMetaPushTime(String path){

        File dir = new File(path);
        if(!dir.exists()){
            return null;
        }

        long modTime = 0;
        // Same newest-name scan as readMeta, but returns the name itself without opening the file;
        // with no files modTime stays 0 and the result is null.
        for (File file : dir.listFiles()){

            long fileTime = Long.parseLong(file.getName());
            if(fileTime > modTime){
                modTime = fileTime;
            }
        }

        return modTime>0 ? ""+modTime : null;
    }

    /**
     * 检查meta更新
     */
    static void checkMetaUpdate(final Activity activity, final MetaConfig config, final LinkedTreeMap<String,String> versions,boolean isUpdate){
        // isUpdate forces a download; otherwise a download happens only when the version tag
        // differs from the cached publish time.
        boolean need = isUpdate;
        if(!need){
            LinkedTreeMap<String,String> params = config.getParams();
            String path = getPath(activity,params);
            String roleId = params.get("role_id");
            // Tags in versions are keyed by role_id, falling back to the key "default" when the
            // role is empty.
            String key = TextUtils.isEmpty(roleId)?"default":roleId;
            String tag = versions.get(key);
            if(tag != null) tag = tag.trim();
            String pushTime = getMetaPushTime(path);
            // A missing tag together with no cache counts as equal, so nothing is fetched; a tag
            // with no cache, or a cache with no tag, triggers a download.
            need = !TextUtils.equals(tag, pushTime);
        }

        if(need){
            downLoadMeta(activity, config, new MPaaSCallback() {
                @Override
                public void success(String data) {
                    CoreEvent.post(1300,"get_remote_meta_success_in_upgrade_check");
                }

                @Override
                public void fail(int code, String msg) {
                    // These two codes are skipped because downLoadMeta has already posted its own
                    // event for each of them.
                    if(MPaaS.CODE_META_REQUEST_ERROR != code && MPaaS.CODE_META_TENANT_ERROR != code){
                        CoreEvent.post(1300,"get_remote_meta_fail_in_upgrade_check");
                    }
                }
            });
        }else {
            Timber.d("no_need_get_remote_meta_in_upgrade_check");
            CoreEvent.post(1300,"no_need_get_remote_meta_in_upgrade_check");
        }
    }

    /**
     * 下载meta.
     */
    static synchronized void downLoadMeta(final Activity activity, final MetaConfig config, final MPaaSCallback callback){

        // execute runs the request synchronously on the caller's thread; the class-level lock
        // stops two downloads from writing the same folder at once.
        final LinkedTreeMap<String,String> params = config.getParams();
        String path = getPath(activity,params);

        try {

            GetRequest get = OkGo.get(config.getUrl());
            // Every param is sent with the request, and the same params decide the cache folder
            // through getPath.
            for (Map.Entry<String,String> item : params.entrySet()){
                get.params(item.getKey(),item.getValue());
            }

            Response response;
            try {
                response = get.execute();
            } catch (IOException e){
                Timber.e(e);
                CoreEvent.post(1300,"get_remote_meta_error_request_not_reach_server");
                // Counts a failed network attempt in MPaaS before reporting
                // CODE_META_REQUEST_ERROR.
                MPaaS.addFailTime();
                callback.fail(MPaaS.CODE_META_REQUEST_ERROR,e.getMessage());
                return;
            }
            if (response.isSuccessful() && response.body() != null) {
                MetaEntity metaEntity = GsonInit.fromJson(response.body().string(),MetaEntity.class);
                Timber.d("%s",metaEntity);
                // A nonzero code in the body is passed straight to the callback as its failure
                // code.
                if(metaEntity.getCode()!=0){
                    callback.fail(metaEntity.getCode(),metaEntity.getMsg());
                }else{
                    CharSequence metaTenantId = (CharSequence) metaEntity.getData().get("tenant_id");
                    // Meta whose tenant_id differs from the requested tenant_code is rejected and
                    // never cached.
                    if(!TextUtils.equals(metaTenantId,config.getParams().get("tenant_code"))){
                        CoreEvent.post(1300,"meta_api_return_developer_meta");
                        callback.fail(MPaaS.CODE_META_TENANT_ERROR,metaEntity.getMsg());
                        return;
                    }
                    callback.success(GsonInit.toJson(metaEntity.getData()));
                    // The caller has its answer: a failed save must not answer it again.
                    try {
                        saveMeta(path,metaEntity);
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }
            }else{
                response.close();
                callback.fail(response.code(),response.message());
            }

        }catch (Exception e){
            Timber.e(e);
            // Any other exception, such as bad JSON, reports code -1.
            callback.fail(-1,e.getMessage());
        }
    }


    /**
     * cordova启动前的准备工作.
     * @return 是否需要等到完成等置再启动cordova.
     */
    public static boolean preCordovaLoad(Activity activity){
        File hotupdate = new File(activity.getFilesDir().getAbsolutePath()+"/hotupdate");//待更新的目录
        // A hotupdate folder exists only after downLoadWWW has renamed a verified bundle into
        // place. The swap moves www aside to tmp, moves hotupdate into www, then deletes the old
        // copy, so the next launch skips this branch.
        if(hotupdate.exists()){
            File www = new File(activity.getFilesDir(),"www");//原始目录
            File tmp = new File(activity.getFilesDir().getAbsolutePath()+"/tmp");//用来统置的目录

            www.renameTo(tmp);
            hotupdate.renameTo(www);
            IOUtils.delFileOrFolder(tmp);
            Timber.d("hotUpdate success!");
            // Meta injection runs after the swap so it targets the new www; its outcome is only
            // logged.
            HotUpdatePlugin.injectMeta(activity, new HotUpdatePlugin.OnInjectMetaCallback() {
                @Override
                public void onMetaFileNotFound() {
                    Timber.d("injectMeta onMetaFileNotFound!");
                }

                @Override
                public void onSuccess() {
                    Timber.d("injectMeta onSuccess!");
                }

                @Override
                public void onError(String msg) {
                    Timber.d("injectMeta error!");
                }
            });
        }else{
            Timber.d("don't exists hotUpdate!");
        }
        return false;
    }

    /**
     * Progress callbacks from downLoadWWW, called on its thread in the order start, progress,
     * complete, unzip complete; onUpdateFail replaces whichever step would come next.
     */
    public interface OnDownloadWWWCallback{
        void onDownloadStart();
        void onDownloadProgress(long current,long max);
        void onDownloadComplete();
        void onUnzipComplete();
        void onUpdateFail(String error);
    }

    /**
     * 下载www并覆盖当前的www，不要在主线程里调用！！！
     */
    synchronized static boolean downLoadWWW(String url,Activity activity,OnDownloadWWWCallback callback) {
        // An empty url fails at once without touching the file system.
        if(TextUtils.isEmpty(url) ){
            callback.onUpdateFail("url不能为空");
            return false;
        }

        //获取下载文件
        String tmpPath = activity.getFilesDir().getAbsolutePath() + "/tmp";
        File tmp = new File(tmpPath);
        // Clears leftovers from an earlier run; the finally block removes tmp again on every exit.
        IOUtils.delFileOrFolder(tmp);

        try {
            Response response;
            try {
                response = OkGo.get(url).execute();
            } catch (IOException e){
                Timber.e(e);
                CoreEvent.post(1300,"download_hotupdate_failed_request_not_reach_server");
                MPaaS.addFailTime();
                callback.onUpdateFail(StrUtils.transformThrowable(e));
                return false;
            }
            // The ETag, stripped of quotes, is taken as the expected MD5 of the zip.
            String md5 = response.header("ETag");
            if(md5!=null){
                md5 = md5.replaceAll("\"","");
            }

            SharedPreferences def = PreferenceManager.getDefaultSharedPreferences(activity);
            String savedMd5 = def.getString("PAAS_HOTUPDATE_MD5",null);

            //如果这个MD5与上次下载时一致，则不再提示下载
            if(TextUtils.equals(md5,savedMd5)){
                Timber.d("this asset is downloaded, md5 is %s",savedMd5);
                response.close();
                return false;
            }

            //这里使用www做为临时的指针，通过重命名目录的方式来实现更新
            File src = new File(activity.getFilesDir(), "www");
            // Copies the current www into tmp so the zip unpacks over a full copy, which keeps any
            // files the bundle leaves out.
            FileManager.copy(src,tmp);


            File file;
            try {

                callback.onDownloadStart();

                FileConvert convert = new FileConvert(tmpPath, "www_new.zip");
                convert.setCallback(new FileCallback() {
                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<File> response) {}

                    @Override
                    public void downloadProgress(Progress progress) {
                        // Sizes are reported in KB by integer division; for example, 5000 of 10000
                        // bytes show as 4 of 9.
                        callback.onDownloadProgress(progress.currentSize/1024, progress.totalSize/1024);
                    }
                });
                // convertResponse writes the body to tmp/www_new.zip and feeds downloadProgress
                // along the way.
                file = convert.convertResponse(response);
                callback.onDownloadComplete();
            }catch (Throwable e){
                Timber.e(e);
                CoreEvent.post(1300,"download_hotupdate_failed_request_not_reach_server");
                MPaaS.addFailTime();
                callback.onUpdateFail(StrUtils.transformThrowable(e));
                return false;
            }
            CoreEvent.post(1300,"douwnload_app_asset_success_in_mpaasplugin");

            String localMD5 = MD5Utils.calculateHexStringMd5(file.getAbsolutePath());

            //下载文件是否成功
            boolean needUnzip = TextUtils.equals(localMD5,md5);
            if(!needUnzip){
                Timber.d("MD5 Check failed");
                callback.onUpdateFail("MD5 Check failed");
                return false;
            }

            boolean unzip = FileManager.unZip(file,tmp);
            // The zip is deleted whether or not unpacking worked.
            IOUtils.delFileOrFolder(file);

            if(unzip){
                CoreEvent.post(1300,"download_hotupdate_success");

                File hotupdate = new File(activity.getFilesDir().getAbsolutePath()+"/hotupdate");
                // Removes any older staged bundle that preCordovaLoad has not yet swapped in, so
                // the rename can take its place.
                IOUtils.delFileOrFolder(hotupdate);

                unzip = tmp.renameTo(hotupdate);

                // Only files that reached hotupdate count as downloaded; else the next check retries.
                if(unzip){
                    PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("PAAS_HOTUPDATE_MD5",localMD5).apply();
                    callback.onUnzipComplete();
                }else{
                    callback.onUpdateFail("rename failed");
                }
            }else{
                CoreEvent.post(1300,"uppack_assets_error");
                callback.onUpdateFail("unZip failed");
            }

            Timber.d("download_hotupdate_success");
            return unzip;

        } catch (Throwable e) {
            Timber.e(e);
            CoreEvent.post(1300,"douwnload_app_asset_error_in_mpaasplugin");
            callback.onUpdateFail(StrUtils.transformThrowable(e));
        } finally {
            // After a successful rename tmp no longer exists, so this step only removes what
            // failed runs left.
            IOUtils.delFileOrFolder(tmp);
        }
        return false;
    }

    /**
     * 检查版本更新，并启动更新.
     * @param store 版本库如"tencent"
     */
    static VersionInfoDialog checkVersionUpdate(Activity activity,String newUrl,String store){
        // Returns null without building anything when a dialog was already created, or when there
        // is neither a download url nor a store.
        if(isVersionInfoDialogShow)return null;

        if(TextUtils.isEmpty(newUrl) &&  TextUtils.isEmpty(store))
            return null;
        // No later button is set, so that button is hidden. The update button prefers newUrl and
        // uses the store only when newUrl is empty.
        VersionInfoDialog dialog = new VersionInfoDialog.Builder(activity)
                .setTitle("发现新版本")
                .setContent("更新到新版本将会获得更友好的使用体验和更多的功能支持。")
                .setOnUpdateClickListener("立即更新", (dialogInterface, i) -> {

                    if(!TextUtils.isEmpty(newUrl)){
                        openUrlInBrowser(activity,newUrl);
                    }else {
                        appStore(activity,store);
                    }

                }).create();
        // Set when the dialog is created, not when it is shown or dismissed.
        isVersionInfoDialogShow = true;
        return dialog;
    }


    /**
     * 用浏览器打开新版本地址
     */
    static void openUrlInBrowser(Activity activity, String newUrl) {
        if (StrUtils.isEmpty(newUrl)) {
            Timber.d("url不能为空");
            return;
        }
        // A missing browser or a url that can't be opened is caught and only logged.
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            Timber.d("未安装浏览器");
        }
    }

    /**
     * 应用市场更新
     */
    static void appStore(Activity activity,String store) {
        String url;
        // The "tencent" store gets its web page built from the package name; any other value,
        // including null, opens a market details link for this package.
        if (TextUtils.equals("tencent", store)) {
            url = "http://a.app.qq.com/o/simple.jsp?pkgname=" + activity.getPackageName();
        } else {
            url = "market://details?id=" + activity.getPackageName();
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            Timber.e(e);
        }
    }
}
