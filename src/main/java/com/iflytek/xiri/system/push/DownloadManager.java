/*
 * Checks an update server for a newer build of this app, then downloads the package, verifies it
 * and installs it with pm, showing progress in a floating window. work() starts a chain: check()
 * queries the server on a worker thread, and each stage posts a message code to mHandler, which
 * starts the next stage (download, then install) or calls release() on failure. The singleton's
 * fields (verinfo, progress, retry count, isWorking, isShowing) are shared by these threads and
 * reset by init() and release(). While isWorking is true, further work() calls do nothing.
 */
package com.iflytek.xiri.system.push;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iflytek.xiri2.system.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONException;

public class DownloadManager {

    private static final String TAG = "XiriSystemDownload";
    /**
     * Default endpoint; checkFromServer uses the system property xiri.checkurl instead when it is
     * set.
     */
    private static final String CHECKURL = "https://update.example/positive/";
    /**
     * The codes are grouped by stage: 0x1xxx version check, 0x3xxx download, 0x4xxx install;
     * handleMessage switches on them.
     */
    private static final int MSG_CHECK_OK = 0x1000;       // 检查版本-成功
    private static final int MSG_CHECK_ERROR = 0x1001;    // 检查版本-失败
    private static final int MSG_DOWNLOAD_OK = 0x3000;    // 下载成功
    private static final int MSG_DOWNLOAD_UPDATEPROGRESS = 0x3001;    // 更新进度条
    private static final int MSG_DOWNLOAD_LENGTHMISMATCH = 0x3002;    // Content-Length不匹配
    private static final int MSG_DOWNLOAD_ERROR = 0x3003; // 下载错误
    private static final int MSG_INSTALL_OK = 0x4000;     // 安装成功
    private static final int MSG_INSTALL_HASHMISMATCH = 0x4001;   // 升级包hash不匹配
    private static final int MSG_INSTALL_ERROR = 0x4002;  // 安装错误
    /**
     * Number of download attempts before MSG_DOWNLOAD_ERROR, and the value the retry counter is
     * reset to.
     */
    private static final int MAXTRIAL = 3;
    private static final int MSG_NONET = 0x2001;
    private static final int MSG_NETERROR = 0x2002;
    private static DownloadManager mManager = null;

    private WindowManager windowManager;    // 应用悬浮窗管理器
    private WindowManager.LayoutParams wmParamsMain;    // 通用提示窗 布局参数

    private Context mContext = null;
    private RelativeLayout mView;   // 通用悬浮提示窗
    private TextView versiontext;   // 版本文本
    private TextView infotext;
    private Button backgroundbtn;
    private ProgressBar progressbar;

    /**
     * Bytes written so far by the download thread; the progress bar's max is the expected size in
     * bytes, so both use the same unit.
     */
    private int progress = 0;
    private int downloadretries = MAXTRIAL;
    /**
     * True from a successful init() until release().
     */
    private boolean isWorking = false;
    private VersionInfo verinfo = null;
    private String channel = null;  // 升级渠道
    private String localPath = null;    // 本地下载存放地址
    /**
     * True only while mView is attached to the window manager, so dismissDialog removes it at most
     * once.
     */
    private boolean isShowing = false;

    /**
     * Handler: 处理各个线程发送回来的消息
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The handler was created with no looper argument, so it runs on the thread that built
            // the singleton; the view updates below rely on that thread owning the window.
            switch(msg.what) {
            case MSG_CHECK_OK:
                Log.d(TAG, "检查版本成功");
                startDownload();
                break;
            case MSG_CHECK_ERROR:
                Log.e(TAG, "检查版本失败");
                release();
                break;
            case MSG_DOWNLOAD_OK:
                Log.d(TAG, "下载成功，等待安装");
                installAPK();
                break;
            case MSG_DOWNLOAD_UPDATEPROGRESS:
                progressbar.setProgress(progress);
                // Reposts itself each second; the loop stops when downloadAPK's finally block
                // removes these messages or release() clears the queue.
                this.sendEmptyMessageDelayed(MSG_DOWNLOAD_UPDATEPROGRESS, 1000);    // 1秒后再发，不断刷动进度
                break;
            case MSG_DOWNLOAD_LENGTHMISMATCH:
                Log.e(TAG, "Content-Length不匹配，取消下载");
                release();
                break;
            case MSG_DOWNLOAD_ERROR:
                Log.e(TAG, "下载出错");
                infotext.setText("下载失败！");
                backgroundbtn.setFocusable(true);
                backgroundbtn.setText("关闭");
                // The two-second delay keeps the failure text on screen before the window is
                // removed.
                this.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        release();
                    }

                }, 2000);
                break;
            case MSG_INSTALL_OK:
                Log.d(TAG, "安装成功");
                infotext.setText("安装成功！");
                // After 100 ms starts a fixed StartActivity component; FLAG_ACTIVITY_NEW_TASK is
                // needed because mContext is not necessarily an Activity.
                this.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        ComponentName componentName = new ComponentName("com.iflytek.xiri", "com.iflytek.xiri.StartActivity");
                        Intent intent = new Intent();
                        intent.setComponent(componentName);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                        release();
                    }

                }, 100);
                break;
            // No break here: a hash mismatch logs and then takes the same path as an install
            // error, showing the same failure text.
            case MSG_INSTALL_HASHMISMATCH:
                Log.e(TAG, "hash mismatch");
            case MSG_INSTALL_ERROR:
                Log.e(TAG, "安装失败");
                infotext.setText("安装失败！");
                backgroundbtn.setFocusable(true);
                backgroundbtn.setText("关闭");
                this.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        release();
                    }

                }, 2000);
                break;
            }
        }
    };

    /**
     * Only the context from the first call is kept; later calls get the same instance and their
     * argument is ignored.
     */
    public static DownloadManager getInstance(Context context) {
        if (mManager == null)
            mManager = new DownloadManager(context);
        return mManager;
    }

    private DownloadManager(Context context) {
        mContext = context;
        windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // 设定wmParamsMain属性
        if (wmParamsMain == null) {
            wmParamsMain = new WindowManager.LayoutParams();
            wmParamsMain.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            wmParamsMain.type = WindowManager.LayoutParams.TYPE_PHONE;
            wmParamsMain.format = PixelFormat.RGBA_8888;
            wmParamsMain.gravity = Gravity.CENTER;
            wmParamsMain.y = 0;
            wmParamsMain.x = 0;
            wmParamsMain.alpha = 1.0f;
        }
        mView = new RelativeLayout(mContext);
        // attachToRoot is true, so the layout becomes a child of mView and the findViewById calls
        // below search it.
        LayoutInflater.from(mContext).inflate(R.layout.dialog_download, mView, true);
        versiontext = mView.findViewById(R.id.versionName);
        infotext = mView.findViewById(R.id.info);
        backgroundbtn = mView.findViewById(R.id.background);
        progressbar = mView.findViewById(R.id.downloadProg);
        backgroundbtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only hides the window; isWorking stays true, so the download and install go on
                // in the background.
                dismissDialog();
            }
        });

        // getDir returns (creating if needed) an app-private directory; downloaded packages are
        // kept there.
        File dir = mContext.getDir("download", Context.MODE_PRIVATE);
        localPath = dir.getAbsolutePath();
    }

    /**
     * Returns false without touching state when a run is already in progress; otherwise clears the
     * counters and claims the manager.
     */
    private boolean init() {
        if (!isWorking) {
            isShowing = false;
            isWorking = true;
            progress = 0;
            downloadretries = MAXTRIAL;

            return true;
        }
        return false;
    }

    /**
     * removeCallbacksAndMessages(null) also drops pending progress ticks and delayed runnables, so
     * nothing from this run fires after the reset.
     */
    private void release() {
        dismissDialog();
        isWorking = false;
        verinfo = null;
        progress = 0;
        downloadretries = MAXTRIAL;
        isShowing = false;
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The channel is sent to the server as the f query parameter.
     */
    public void work(String channel) {
        if (init()) {
            this.channel = channel;
            check();
        }
    }

    // 检查版本
    private void check() {
        // The network request runs off the handler's thread; only the result code goes back
        // through mHandler.
        new Thread() {
            @Override
            public void run() {
                super.run();
                verinfo = checkFromServer(); 
                // A parsed reply whose status is false is treated the same as a failed request.
                if(verinfo!=null && verinfo.getStatus()) {
                    mHandler.sendEmptyMessage(MSG_CHECK_OK);
                }
                else {
                    mHandler.sendEmptyMessage(MSG_CHECK_ERROR);
                }
            }
        }.start();
    }

    // 从更新服务器查询版本信息
    private VersionInfo checkFromServer() {
        String str = "";
        // The same persisted id is sent on every check (see getUUID).
        String uuid = getUUID();
        String version = "";
        try {
            version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (NameNotFoundException e2) {
            e2.printStackTrace();
        }
        String param = "";
        try {
            // Each value is URL-encoded, e.g. channel "a b" becomes f=a+b; if encoding throws,
            // param stays empty and the base URL is requested without parameters.
            param = "?f=" + URLEncoder.encode(channel, "utf-8") +"&uuid=" + URLEncoder.encode(uuid, "utf-8") + "&ver=" + URLEncoder.encode(version, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        URL url = null;
        HttpURLConnection conn = null;
        int length = 0;
        InputStream is = null;
        BufferedReader br = null;

        try {
            url = new URL(System.getProperty("xiri.checkurl", CHECKURL)+param);
            conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.connect();
            length = conn.getContentLength();
            is = conn.getInputStream();
            br = new BufferedReader(new InputStreamReader(is));
            String tmp;
            for(;;) {
                tmp = br.readLine();
                if (tmp == null) 
                    break;
                else 
                    str += tmp;
            }
            Log.d(TAG, "check response: " + str);
            // VersionInfo parses the concatenated body; a JSONException makes this method return
            // null, which check() reports as MSG_CHECK_ERROR.
            return new VersionInfo(str);
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (JSONException e1) {
            e1.printStackTrace();
        } finally {
            try {
                if (br != null)
                    br.close();
                if (is != null)
                    is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        
            if (conn != null)
                conn.disconnect();
        }

        return null;
    }

    // 下载升级包,下载exception时重试
    private void startDownload() {
        // startDownload is called from the handler, so the window is shown on the handler's thread
        // before the worker starts.
        showDialog();
        new Thread() {
            @Override
            public void run() {
                super.run();
                boolean downloadresult = true;
                // Only a false result uses up an attempt. Example: three IOExceptions take the
                // counter 3, 2, 1, 0, logging attempts 1 to 3, then MSG_DOWNLOAD_ERROR is sent.
                while(downloadretries > 0) {
                    downloadresult = downloadAPK(verinfo.getUrl());
                    if (downloadresult) {
                        break;
                    }
                    downloadretries--;
                    Log.e(TAG, "第" + (MAXTRIAL - downloadretries) + "次下载失败");
                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (downloadresult == false) {
                    Log.e(TAG, MAXTRIAL + " download Retries failed!");
                    mHandler.sendEmptyMessage(MSG_DOWNLOAD_ERROR);
                }
            }
            
        }.start();
    }

    /**
     * 
     * @param urlstring http地址字符串
     * @return 下载成功为true
     */
    private boolean downloadAPK(String urlstring) {
        boolean result;
        // Name is built from the server's version name, e.g. "2.0" gives localPath/xiri_2.0.apk;
        // installAPK rebuilds the same path.
        String apkpath = localPath + "/xiri_" + verinfo.getVername() + ".apk";
        URL url = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        FileOutputStream fos = null;
        int length = 0;
        try {
            url = new URL(urlstring);

            conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.connect();
            length = conn.getContentLength();
            // getContentLength returns -1 when the header is absent, which also fails this check;
            // returning true ends the retry loop, and the posted message makes the handler
            // release.
            if (length != verinfo.getSize()) {
                mHandler.sendEmptyMessage(MSG_DOWNLOAD_LENGTHMISMATCH);
                return true;
            }
            is = conn.getInputStream();//2.设置写入本地文件.
            fos = new FileOutputStream(apkpath);
            byte[] buf = new byte[1024];
            int numRead = 0;
            progress = 0;
            mHandler.sendEmptyMessage(MSG_DOWNLOAD_UPDATEPROGRESS);
            for (;;) {
                numRead = is.read(buf);
                if (numRead == -1)//3. 读取到的数据小于0,结束下载
                {
                    // Closed before hashing so every written byte is in the file; the close in
                    // finally then has no further effect.
                    fos.close();
                    String downloadfilehash = getFileSha1(apkpath);
                    // Both the byte count and the SHA-1 must match; a mismatch also returns true,
                    // so it is not retried but reported through the install-failure path.
                    if (progress == length && verinfo.getHash().equalsIgnoreCase(downloadfilehash)) {
                        mHandler.sendEmptyMessage(MSG_DOWNLOAD_OK);
                        result= true;
                    }
                    else {
                        Log.e(TAG, "hash mismatch! server: " + verinfo.getHash() + "; downloaded: " + downloadfilehash);
                        mHandler.sendEmptyMessage(MSG_INSTALL_HASHMISMATCH);
                        result = true;
                    }
                    break;
                } else {
                    progress += numRead;
                    fos.write(buf, 0, numRead);  //4. 写入到本地
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            result = false;
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        } finally {
            try {
                if (is != null)
                    is.close();
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null)
                conn.disconnect();
            // Stops the once-per-second progress refresh whatever the outcome.
            mHandler.removeMessages(MSG_DOWNLOAD_UPDATEPROGRESS);
        }

        return result;
    }

    /**
     * Hashes the file in 10 MiB chunks; other exceptions are logged and give null, which then
     * never equals the expected hash, while OutOfMemoryError is rethrown.
     */
    private String getFileSha1(String filepath) throws OutOfMemoryError, IOException {
        FileInputStream in = new FileInputStream(filepath);
        try {
            MessageDigest messagedigest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[10 * 1024 * 1024];
            int len = 0;
            while ((len = in.read(buffer)) > 0) {
                messagedigest.update(buffer, 0, len);
            }
            return byte2hex(messagedigest.digest());
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            throw e;
        } finally { 
            in.close();
        }
        return null;
    }

    /**
     * Each byte becomes two lowercase hex digits, e.g. 0x0a gives "0a" and 0xff gives "ff", so a
     * 20-byte SHA-1 digest becomes 40 characters.
     */
    private String byte2hex(byte[] b) { // 二进制转字符串
        StringBuffer hs = new StringBuffer(b.length);

        final int len = b.length;
        for (int n = 0; n < len; n++) {
            String stmp = Integer.toHexString(b[n] & 0xff);
            if (stmp.length() == 1) {
                hs = hs.append("0").append(stmp);
            } else {
                hs = hs.append(stmp);
            }
        }
        return String.valueOf(hs);
    }
    /**
     * 静默安装：通过 pm install -r 覆盖安装升级包
     * 关键参数:      -r  Reinstall an exisiting app, keeping its data.
     */
    @SuppressLint("NewApi")
	private void installAPK() {
        // Runs on the handler's thread; the button loses focus so the install cannot be hidden
        // from the remote.
        infotext.setText("正在安装...");
        backgroundbtn.setFocusable(false);
        backgroundbtn.setText("安装中，请稍后");
        new Thread() {
            @SuppressLint("NewApi")
			public void run() {
                // 设置升级包对其他进程可读，供 pm 安装使用
                File apkFile = new File(localPath + "/xiri_" + verinfo.getVername() + ".apk");
                // ownerOnly is false, so read permission is granted to all users, not just the
                // owner.
                apkFile.setReadable(true, false);
                String[] args = {"pm", "install", "-r", localPath + "/xiri_" + verinfo.getVername() + ".apk"};
                Process p = null;
                try {
                    // exec with an argument array runs pm directly without a shell; stdout is read
                    // to the end and only the last line decides the result.
                    p = Runtime.getRuntime().exec(args);
                    BufferedReader output = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String line = "";
                    String lastline = "";
                    while ((line = output.readLine()) != null) {
                        Log.d(TAG, "line=" + line);
                        lastline = line;
                    }

                    // With no output, lastline stays empty and the install is reported as failed.
                    if (lastline.startsWith("Success")) {
                        mHandler.sendEmptyMessage(MSG_INSTALL_OK);
                    } else {
                        mHandler.sendEmptyMessage(MSG_INSTALL_ERROR);
                    }                                           

                } catch (IOException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_INSTALL_ERROR);
                }

                if (p != null) {
                    p.destroy();
                }
            }
        }.start();

    }

    // 显示更新提示窗
    private void showDialog() {
        // The progress bar's max is set to the expected size in bytes to match how progress
        // counts.
        versiontext.setText("讯飞电视助手" + verinfo.getVername());
        infotext.setText("正在下载...");
        progressbar.setMax(verinfo.getSize());
        progressbar.setProgress(0);
        backgroundbtn.setFocusable(true);
        backgroundbtn.setText("后台下载");
        // isShowing is set only after addView returns, so dismissDialog removes only a view that
        // was actually added.
        windowManager.addView(mView, wmParamsMain);
        isShowing = true;
    }

    // 关闭更新提示窗
    private void dismissDialog() {
        // Guarded because removing a view that is not attached makes WindowManager throw.
        if (isShowing)
            windowManager.removeView(mView);
        isShowing = false;
    }

    /**
     * Generated once and stored under "uuid" in the default shared preferences; commit writes
     * synchronously, so later calls read the same value.
     */
    private String getUUID() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext); 
        String uuid = sharedPreferences.getString("uuid", "");
        if ("".equals(uuid)) {
            uuid = UUID.randomUUID().toString();
            sharedPreferences.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }
}
