/*
 * Background update check: it asks the server for the latest app version, downloads the APK when
 * that version is newer, and shows the install dialog when the file passes checks. The download
 * state in preferences is set to "downloading" at the start. It ends as success only when the
 * dialog is started; every other path, including exceptions, sets it to none. An APK already on
 * disk with enough bytes and a matching signer is reused without downloading. A downloaded file is
 * kept only if its package name and signatures match the installed app.
 */
package com.belvarex.ui;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.google.gson.Gson;
import com.belvarex.ui.syssettings.bean.Bean_NewApp;
import com.belvarex.utils.Common;
import com.belvarex.utils.PreferencesProviderWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

/**
 * 更新软件子线程逻辑
 */
public class Thread_update extends Thread {
    /**
     * Builds the version query URL for the given extension id.
     */
    private GenerateApiUrl api;
    private String extensionId;
    private Context mContext;
    private PreferencesProviderWrapper prefProviderWrapper;
    
    /**
     * @param extensionId 分机ID
     * @param mContext 上下文对象
     */
    public Thread_update(String extensionId, Context mContext) {
        api = new GenerateApiUrl(mContext);
        this.extensionId = extensionId;
        this.mContext = mContext;
        prefProviderWrapper = new PreferencesProviderWrapper(mContext);
    }

    @Override
    public void run() {
        // Set before any network work, so readers of the state can see that a check is in
        // progress.
        prefProviderWrapper.setPreferenceIntegerValue(Activity_newVersionsInstallDialog.LABEL_NEW_VERSION_DOWN_STATE, Activity_newVersionsInstallDialog.STATE_DOWN_ING);
        //去服务端获取数据
        String updatesUrl = api.getAppVersion(extensionId);
        URL url = null;
        HttpURLConnection huc = null;
        InputStream ins = null;
        FileInputStream fins = null;
        OutputStream os = null;
        InputStreamReader insReader = null;
        BufferedReader br = null;
        try {
            url = new URL(updatesUrl);
            huc = (HttpURLConnection) url.openConnection();
            int responseCode = huc.getResponseCode();
            if (responseCode == 200) {
                StringBuilder sb = new StringBuilder();
                ins = huc.getInputStream();
                insReader = new InputStreamReader(ins, "UTF-8");
                br = new BufferedReader(insReader);
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
                insReader.close();
                ins.close();
                String json = sb.toString();
                JSONObject jObject = new JSONObject(json);
                // The appVersion value is read as text and decoded by Gson into Bean_NewApp.
                String appVersion = jObject.getString("appVersion");
                Gson gson = new Gson();
                Bean_NewApp bean = gson.fromJson(appVersion, Bean_NewApp.class);
                // A non-numeric versionCode throws NumberFormatException, which the catch turns
                // into state none. If the local version lookup fails it returns -1, so any server
                // version of 0 or more counts as newer.
                if(Integer.parseInt(bean.getVersionCode())>getLocalVersion()) {
                    int fileLenth = (int) bean.getApkLength();
                    String fileDir = Common.getDownfilePath(mContext) + "/" + Activity_newVersionsInstallDialog.APK_NAME;
                    //检测文件是否存在
                    File file = new File(fileDir);
                    if (file.isFile()) {
                        fins = new FileInputStream(fileDir);
                        //如果文件长度为新版本长度，就直接弹
                        if (fins.available() >= fileLenth) {
                            fins.close();
                            if (hasSameSigner(fileDir)) {
                                //弹出更新
                                popup();
                                return;
                            }
                        } else {
                            fins.close();
                        }
                    }
                    //删除文件以去除残留数据
                    if (file.isFile()) {
                        file.delete();
                    } else {
                        file.createNewFile();
                    }
                    //重新获取链接
                    url = new URL(bean.getDownloadUrl());
                    huc = (HttpURLConnection) url.openConnection();
                    int responseCode1 = huc.getResponseCode();
                    //如果获取新的apk失败
                    if (responseCode1 != 200) {
                        prefProviderWrapper.setPreferenceIntegerValue(Activity_newVersionsInstallDialog.LABEL_NEW_VERSION_DOWN_STATE, Activity_newVersionsInstallDialog.STATE_DOWN_NONE);
                        huc.disconnect();
                        return;
                    }
                    //在安装文件目录中,生成apk文件
                    os = new FileOutputStream(file);
                    //获得HttpURLConnection的输入流
                    ins = huc.getInputStream();
                    //写入文件
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    while (true) {
                        len = ins.read(buffer);
                        if (len == -1) break;
                        os.write(buffer, 0, len);
                    }
                    os.flush();
                    os.close();
                    ins.close();
                    // The freshly downloaded file must pass the same signer check; if it fails,
                    // the file is deleted so it is never reused.
                    if (hasSameSigner(fileDir)) {
                        //弹出更新
                        popup();
                    } else {
                        file.delete();
                        prefProviderWrapper.setPreferenceIntegerValue(Activity_newVersionsInstallDialog.LABEL_NEW_VERSION_DOWN_STATE, Activity_newVersionsInstallDialog.STATE_DOWN_NONE);
                    }
                } else {
                    prefProviderWrapper.setPreferenceIntegerValue(Activity_newVersionsInstallDialog.LABEL_NEW_VERSION_DOWN_STATE, Activity_newVersionsInstallDialog.STATE_DOWN_NONE);
                }
            } else {
                prefProviderWrapper.setPreferenceIntegerValue(Activity_newVersionsInstallDialog.LABEL_NEW_VERSION_DOWN_STATE, Activity_newVersionsInstallDialog.STATE_DOWN_NONE);
                huc.disconnect();
            }
        } catch (Exception e) {
            prefProviderWrapper.setPreferenceIntegerValue(Activity_newVersionsInstallDialog.LABEL_NEW_VERSION_DOWN_STATE, Activity_newVersionsInstallDialog.STATE_DOWN_NONE);
            // Closes whatever was open when the exception hit; each stream is null-checked because
            // the failure can happen before it was created.
            try {
                if (br != null) br.close();
                if (insReader != null) insReader.close();
                if (os != null) os.close();
                if (fins != null) fins.close();
                if (ins != null) ins.close();
                if (huc != null) huc.disconnect();
            } catch (Exception e1) {}
        }
    }

    /**
     * 判断需不需要弹出提示
     */
    private void popup() {
        // The dialog opens only while the app's own activity is on top. Otherwise the state is set
        // to none and the verified file stays on disk for the next check to reuse.
        Intent installDialog = new Intent(mContext, Activity_newVersionsInstallDialog.class);
        if(isFront()) {
            mContext.startActivity(installDialog);
            prefProviderWrapper.setPreferenceIntegerValue(Activity_newVersionsInstallDialog.LABEL_NEW_VERSION_DOWN_STATE, Activity_newVersionsInstallDialog.STATE_DOWN_SUCCESS);
        } else {
            prefProviderWrapper.setPreferenceIntegerValue(Activity_newVersionsInstallDialog.LABEL_NEW_VERSION_DOWN_STATE, Activity_newVersionsInstallDialog.STATE_DOWN_NONE);
        }
    }

    /**
     * 判断安装包是否与本软件为同一包名且签名一致
     */
    private boolean hasSameSigner(String apkPath) {
        // getPackageArchiveInfo returns null for a file it cannot parse, and that case returns
        // false. The signatures are compared as sets, so order doesn't matter but the sets must be
        // equal: installed {A} against archive {A, B} gives false.
        PackageManager pm = mContext.getPackageManager();
        try {
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            if (!mContext.getPackageName().equals(archive.packageName)) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 获取软件本地的版本
     */
    private int getLocalVersion() {
        PackageManager pm = mContext.getPackageManager();
        // Stays -1 when the app's own package info cannot be found.
        int versionCode = -1;
        try{
            PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(),0);
            versionCode = pi.versionCode;
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 判断当前软件是否前台
     * @return
     */
    private boolean isFront() {
        // Looks only at the single top task and compares the package of its top activity with this
        // app's package.
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        //　(AndroidManifest.xml添加权限android.permission.GET_TASKS) 
        List<ActivityManager.RunningTaskInfo> runs = am.getRunningTasks(1);
        // An empty or null task list counts as not in front.
        if(runs!=null && runs.size()>0) {
            ActivityManager.RunningTaskInfo runInfo = runs.get(0);
            ComponentName cn = runInfo.topActivity; 
            String packagname = cn.getPackageName();
            if(packagname.equals(mContext.getApplicationInfo().packageName)) {
                return true;
            }
        }
        return false;
    }

}
