/*
 * Stand-in for the plugin package com.iflytek.xiri, another program: ControlService loads this
 * class from the package's APK and hands it each control Intent. It records the Intent and how
 * often this loaded copy was called in the caller's preferences "SystemController".
 */
package com.iflytek.xiri.control;

import android.content.Context;
import android.content.Intent;

public class SystemController {
    private static int calls = 0;

    public static void systemControl(Context context, Intent intent) {
        calls++;
        context.getSharedPreferences("SystemController", Context.MODE_PRIVATE).edit()
                .putString("intent", intent.toUri(0)).putInt("calls", calls).commit();
    }
}
