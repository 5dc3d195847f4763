/*
 * Routes each start intent to one of four handlers. A self-update action goes to the download
 * manager. An accessibility-state broadcast shows or removes the foreground notification. An
 * OPENACCESSIBILITY request adds a verified package's accessibility service to the secure
 * settings. Any other intent is forwarded to a controller method loaded by reflection from the
 * named package's APK. Loaded methods are cached per package in mMethodsMap, paired with the
 * version code they were loaded for in mVersionsMap, and packages other than DEFAULTPKGNAME must
 * first pass the signed package.xiri check.
 */
package com.iflytek.xiri.system;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.xiri.system.push.DownloadManager;
import com.iflytek.xiri2.system.R;

import dalvik.system.DexClassLoader;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

public class ControlService extends Service {
	private static final String TAG = ControlService.class.getSimpleName();
	
	private static final String DEFAULTPKGNAME = "com.iflytek.xiri";
	
	/**
	 * Reflective controller entry points keyed by package name; only init adds entries, and only
	 * after load succeeds.
	 */
	private Map<String, Method> mMethodsMap;
	/**
	 * Version code carried by the intent when each cached method was loaded; later intents compare
	 * against it to decide whether to reload.
	 */
	private Map<String, Integer> mVersionsMap;
	private Context mContext;
	/**
	 * Created in onCreate on the main thread, so the delayed connection check posted there runs on
	 * that thread.
	 */
	private Handler mH;
	
	public static final String ACTION_ON_ACCESSABLE_CHANGE = "AccessableService.on.connect.change";
	public static final String KEY_ACCESSABLE_STATE = "connect";
	public static final String OPENACCESSIBILITY = "OPENACCESSIBILITY";

    /**
     * Deletes children before the directory itself, because File.delete fails on a non-empty
     * directory; returns false at the first child that cannot be removed, leaving the remaining
     * entries in place.
     */
    private boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, which is turned into
     * false here.
     */
    public static boolean apkInstalled(Context context,String packagename) {
        boolean installed = false;
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
        }
        if (packageInfo == null) {
            installed = false;
        }else{
            installed = true;
        }
        return installed;
    }
	
	// The last 172 characters are an RSA signature over the MD5 of the rest;
	// returns the rest when the signature verifies, otherwise "".
	private String getOriginalString(String strEncrypt){
		String KEY_PUBLIC = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCqwyDiDx5fFiRQkwTa1I/oK3UI9TJmDH1o9wbkFsZNgTRl7uGMTKoa0D39juYnJ85ouCH99Jyced3JFLGZG/w8J8EKDKbhPPqWgVVxI9H4WkYDoRavGU8rh5zKoV4sEzuS7TgjDG3JQzGM4U7RnQAbbn4QtGrHmaR0Xuf1R1OhzQIDAQAB";
		try{
			// Input of 172 characters or fewer has no room for a payload and yields ""; any
			// exception during digest or verification also yields "".
			if(strEncrypt.length() > 172){
				String str = strEncrypt.substring(0, strEncrypt.length() - 172);
				String signature = strEncrypt.substring(strEncrypt.length() -172);
				// The "BC" provider is registered in onCreate, so this lookup depends on onCreate
				// having run first.
				MessageDigest md = MessageDigest.getInstance("MD5", "BC");
				byte[] digest = md.digest(str.getBytes("utf-8"));
				boolean ok = RSAUtils.verify(digest,KEY_PUBLIC,signature);
				if (ok) {
					return str;
				}
			}
		} catch (IOException e) {
		}catch (Exception e) {
		}
		return "";
	}
	
	/**
	 * DEFAULTPKGNAME passes without checks. Other packages pass only when their package.xiri
	 * asset, lines joined without separators, verifies and its payload equals the package name
	 * exactly; a missing package or asset returns false.
	 */
	private boolean isSignedPackage(String packagename) {
		if (DEFAULTPKGNAME.equals(packagename)) {
			return true;
		}
		try {
			Context context = createPackageContext(packagename, Context.CONTEXT_IGNORE_SECURITY);
			BufferedReader read = new BufferedReader(
					new InputStreamReader(context.getAssets().open("package.xiri")));
			StringBuffer strbuffer = new StringBuffer();
			String str;
			while ((str = read.readLine()) != null) {
				strbuffer.append(str);
			}
			read.close();
			return packagename.equals(getOriginalString(strbuffer.toString()));
		} catch (Exception e) {
			return false;
		}
	}
	
	@SuppressWarnings("unchecked")
	private Method load(String packagename){
		Log.d(TAG, "=> load packagename=" + packagename);
		try {
			// CONTEXT_INCLUDE_CODE is needed so the package's APK path can be resolved and its
			// classes loaded.
			Context context = createPackageContext(packagename, Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
			String dexPath = context.getApplicationInfo().sourceDir;
			String currTime = System.currentTimeMillis() + "";
			// Each load gets its own timestamp-named output directory under the cache; onCreate
			// wipes the cache directory, so these do not accumulate across service restarts.
			String dexOutputDir = getCacheDir().getAbsolutePath() + "/" + currTime;
			File file = new File(dexOutputDir);
			if(!file.exists()){
				file.mkdirs();
			}
			// Using this service's loader as parent makes framework types such as Context and
			// Intent resolve to the same classes as the arguments passed at invoke time.
			ClassLoader parentClassLoader = getClass().getClassLoader();
			DexClassLoader dexClassLoader = new DexClassLoader(dexPath,
					dexOutputDir, null, parentClassLoader);
			Log.d(TAG, "context.getApplicationInfo().sourceDir" + context.getApplicationInfo().sourceDir);
			Class<?> controllerClass = dexClassLoader
					.loadClass("com.iflytek.xiri.control.SystemController");
			
			Class[] parameter = {Context.class,Intent.class};
			
			// onStartCommand invokes this with a null receiver, which only works if systemControl
			// is static.
			Method method = controllerClass.getDeclaredMethod("systemControl", parameter);
			method.setAccessible(true);
			Log.d(TAG, "load ok");
			return method;

		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "load exception");
		}
		return null;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void init(String packagename, int versionCode) {
		Log.d(TAG, "==> init");
		if (!DEFAULTPKGNAME.equals(packagename)) {
			try {
				Context context = createPackageContext(packagename,
						Context.CONTEXT_IGNORE_SECURITY|Context.CONTEXT_INCLUDE_CODE);
				InputStream inputStream = context.getAssets().open(
						"package.xiri");
				if(inputStream == null){
					return;
				}
				
				BufferedReader read = new BufferedReader(
						new InputStreamReader(inputStream));
				StringBuffer strbuffer = new StringBuffer();
				String str = "";
				while ((str = read.readLine()) != null) {
					strbuffer.append(str);
				}
				read.close();
				// "" means the signature did not verify or the content was too short.
				str = getOriginalString(strbuffer.toString());
				Log.d(TAG,"getOriginalString str=" + str);
				if("".equals(str)){
					return ;
				}
				if(!packagename.equals(str)){
					return;
				}


			} catch (Exception e) {
				e.printStackTrace();
				return ;
			}
		}
		Method method = load(packagename);
		if (method != null) {
			mMethodsMap.put(packagename, method);
			mVersionsMap.put(packagename, versionCode);
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
		// Must run before any getOriginalString call, since that requests MD5 from the "BC"
		// provider by name.
		Security.addProvider(new BouncyCastleProvider());
		mH = new Handler();
		mContext = this;
		mMethodsMap = new HashMap<String, Method>();
		mVersionsMap = new HashMap<String, Integer>();
        // If the colon-separated enabled list lacks this app's own accessibility service, the
        // service is appended and accessibility is switched on; writing these secure settings
        // needs WRITE_SECURE_SETTINGS.
        String ownService = SystemPluginAccessableS.SETTING_STRING;
		String enabledServices = Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if(enabledServices == null || !enabledServices.contains(ownService)){
            if(enabledServices == null || enabledServices.length() == 0){
                enabledServices = ownService;
            }else{
                enabledServices = enabledServices + ":" + ownService;
            }
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, enabledServices);
            Settings.Secure.putInt(getContentResolver(),Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        }

        // The one-second delay gives the accessibility service time to connect before deciding
        // whether the foreground notification is needed.
        mH.postDelayed(new Runnable(){

			@Override
			public void run() {
				if (!SystemPluginAccessableS.isStart()) {
					Log.d(TAG, "Accessable Service is not connected, show notify.");
					addNotify();
				}else{
					Log.d(TAG, "Accessable Service is already connected.");
				}
			}
        }, 1000);

        // Clears dex output directories left by earlier loads; this runs before any intent can
        // trigger a new load.
        deleteDir(getCacheDir());
        
	}
	/**
	 * Puts the service in the foreground with an ongoing notification whose tap starts a voice
	 * service. The START action of one package is chosen when that package is installed, otherwise
	 * a fallback action. The fixed id 11111 makes repeat calls replace the notification rather
	 * than add another.
	 */
	private void addNotify() {
        
        Notification notification = new Notification(R.drawable.icon_notification, "讯飞电视助手 准备就绪", System.currentTimeMillis());

        Intent startIntent = null;
        if(apkInstalled(mContext,"tv.yuyin")){
        	startIntent = new Intent("tv.yuyin.START");
        }else{
        	startIntent = new Intent("com.iflytek.vocmd.START");
        }
        startIntent.putExtra("callType", 2);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the
        // action chosen on this call is the one used.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, startIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        // recoverBuilder turns the legacy Notification into a builder so the title, text and tap
        // action can be set.
        notification = Notification.Builder.recoverBuilder(this, notification).setContentTitle("讯飞电视助手 准备就绪").setContentText("一键语音搜片，老人小孩都会用").setContentIntent(pendingIntent).build();
        startForeground(11111, notification);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent skips all handling and just returns the default result.
		if(null != intent){
		Log.d(TAG, "onStartCommand =" + intent.toURI() );
		
		//自更新服务
		if("com.iflytek.xiri2.system.install".equals(intent.getAction())){

			String channel = (intent.getStringExtra("channel") == null ? "" : intent.getStringExtra("channel"));
			Log.d("SystetmXiri", "onstart pushservice");
		    DownloadManager.getInstance(this).work(channel);
			return super.onStartCommand(intent, flags, startId);
		}
		
		// A true state extra drops the foreground notification; false, or a missing extra, shows
		// it again.
		if (ACTION_ON_ACCESSABLE_CHANGE.equals(intent.getAction())) {
			if (intent.getBooleanExtra(KEY_ACCESSABLE_STATE, false)) {
				Log.d(TAG, "stop foreground on accessable connected.");
				stopForeground(true);
			}else{
				Log.d(TAG, "send notify on accessable disconnected.");
				addNotify();
			}
			return super.onStartCommand(intent, flags, startId);
		}
		
		// A missing or empty pkgname targets DEFAULTPKGNAME.
		String packagename = intent.getStringExtra("pkgname");
		if(TextUtils.isEmpty(packagename)){
			packagename = DEFAULTPKGNAME;
		}
		String value = "";
		if(intent.hasExtra("_action")){
			value = intent.getStringExtra("_action");
		}
		
		if (OPENACCESSIBILITY.equals(value)) {
			if (!isSignedPackage(packagename)) {
				return super.onStartCommand(intent, flags, startId);
			}
			// Enabled-list entries are "package/class"; this is appended the same way onCreate
			// appends the app's own service.
			String servicename = packagename + "/com.iflytek.xiri.XiriAccessibilityService";
			ContentResolver cr = mContext.getContentResolver();
			String services = Settings.Secure.getString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
			if(services == null || !services.contains(servicename)){
				if(services == null || services.length() == 0){
					services = servicename;
				}else{
					services = services + ":" + servicename;
				}
				Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, services);
				Settings.Secure.putInt(cr,	Settings.Secure.ACCESSIBILITY_ENABLED, 1);
			}
			return super.onStartCommand(intent, flags, startId);
		}
		
		// Defaults to -1 when the intent carries no version code.
		int versioncode = intent.getIntExtra("versioncode", -1);
		// A missing entry in either map clears both, so the pair stays consistent, and then loads
		// afresh.
		if (mMethodsMap.get(packagename) == null
				|| mVersionsMap.get(packagename) == null) {
			mMethodsMap.remove(packagename);
			mVersionsMap.remove(packagename);
			init(packagename,versioncode);
		}else if(mVersionsMap.get(packagename) != versioncode){
			try {
				PackageManager pm = getPackageManager();
				PackageInfo pi = pm.getPackageInfo(packagename,
						PackageManager.GET_ACTIVITIES);
				int pkgVersionCode = -123;
				if (pi != null) {
					pkgVersionCode = pi.versionCode;
					Log.d(TAG,packagename + " versionCode =" + pkgVersionCode);
				}
				if (pkgVersionCode == versioncode) {
					mMethodsMap.remove(packagename);
					mVersionsMap.remove(packagename);
					init(packagename,versioncode);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Only packages with a cached method are invoked. Reflection failures, including
		// exceptions thrown inside the controller that arrive wrapped in
		// InvocationTargetException, are logged and dropped.
		try {
			if (mMethodsMap.get(packagename) != null) {
				mMethodsMap.get(packagename).invoke(null,this, intent);
				Log.d(TAG, "load " + packagename + " invoke end");
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		
		}
		// Every path, handled or not, returns the default Service start result.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
