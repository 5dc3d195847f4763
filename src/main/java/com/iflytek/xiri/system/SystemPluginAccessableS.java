/*
 * Tracks whether the system has bound this accessibility service, and ignores all accessibility
 * events. On connect and on unbind it sets a static flag and sends an explicit intent to
 * ControlService with ACTION_ON_ACCESSABLE_CHANGE and a boolean state, so that service hears of
 * each change. isStart lets other code read the same flag at any time.
 */
package com.iflytek.xiri.system;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

public class SystemPluginAccessableS extends AccessibilityService {
    private static final String TAG = "XiriSystemAccessableS";

    /**
     * Component name in "package/fully-qualified class" form for this service.
     */
    public final static String SETTING_STRING = "com.iflytek.xiri2.system/com.iflytek.xiri.system.SystemPluginAccessableS";

    /**
     * Static, so the value is shared by every caller of isStart() in the process.
     */
    private static boolean mIsStart = false;  // 用于标识插件是否已经启动

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
        Log.d(TAG, "onInterrupt");
    }
    
    @Override
    protected void onServiceConnected() {
        Log.d(TAG, "onServiceConnected");
        //标识已经启动
        mIsStart = true;
        
        // startService delivers the intent to ControlService, starting that service first if it is
        // not running; the extra carries true here.
        Intent intent = new Intent(SystemPluginAccessableS.this, ControlService.class);
        intent.setAction(ControlService.ACTION_ON_ACCESSABLE_CHANGE);
        intent.putExtra(ControlService.KEY_ACCESSABLE_STATE, true);
        startService(intent);
        
        super.onServiceConnected();
    }   
    
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "on unbind ...");
        //标识已经不启动
        mIsStart = false;
        
        // Mirrors onServiceConnected with the state false, sent before the superclass unbind
        // result is returned.
        Intent startIntent = new Intent(SystemPluginAccessableS.this, ControlService.class);
        startIntent.setAction(ControlService.ACTION_ON_ACCESSABLE_CHANGE);
        startIntent.putExtra(ControlService.KEY_ACCESSABLE_STATE, false);
        startService(startIntent);
        
        
        return super.onUnbind(intent);
    }
    
    /**
     * 检查插件是否已经启动
     * 
     * @return 已启动为true
     */
    public static boolean isStart() {
        return mIsStart;
    }
    
}
