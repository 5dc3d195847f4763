package com.iflytek.xiri.system;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.iflytek.xiri2.system.R;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.Packages;
import stubs.UpdateServer;

/**
 * The program's start. Android, its host, is Robolectric here: this installs the stand-ins (the
 * plugin package com.iflytek.xiri, the update server offering it as version 2.0), creates
 * ControlService as Android does, sends it the Intent given by -Daction and -Dextras=k=v,k=v
 * (whole numbers go as int extras), and prints what happens.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File plugin = new File("target/xiri-plugin.jar");
        Packages.install(app, "com.iflytek.xiri", 1, plugin);
        UpdateServer server = new UpdateServer(plugin, "2.0");
        System.setProperty("xiri.checkurl", server.checkUrl());

        ServiceController<ControlService> controller = Robolectric.buildService(ControlService.class).create();
        ControlService service = controller.get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        print(service);

        Intent intent = new Intent(System.getProperty("action"));
        for (String extra : System.getProperty("extras", "").split(",")) {
            String[] pair = extra.split("=", 2);
            if (pair.length == 2) {
                if (pair[1].matches("-?\\d+")) {
                    intent.putExtra(pair[0], Integer.parseInt(pair[1]));
                } else {
                    intent.putExtra(pair[0], pair[1]);
                }
            }
        }
        System.out.println("Intent: " + intent.toUri(0));
        controller.withIntent(intent).startCommand(0, 1);

        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        View dialog = null;
        String shown = "";
        for (int i = 0; i < 100 && (i < 20 || dialog == null || !windows.getViews().isEmpty()); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            if (!windows.getViews().isEmpty()) {
                dialog = windows.getViews().get(0);
            }
            if (dialog != null) {
                String text = ((TextView) dialog.findViewById(R.id.versionName)).getText() + " | "
                        + ((TextView) dialog.findViewById(R.id.info)).getText() + " | "
                        + ((TextView) dialog.findViewById(R.id.background)).getText();
                if (!text.equals(shown)) {
                    System.out.println("Dialog: " + text + (windows.getViews().isEmpty() ? " (closed)" : ""));
                    shown = text;
                }
            }
        }
        server.stop();
        print(service);
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("Started activity: " + started.toUri(0));
        }
        System.out.println("Plugin SystemController: " + service.getSharedPreferences("SystemController", 0).getAll());
    }

    private static void print(ControlService service) {
        System.out.println("Settings.Secure " + Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES + ": "
                + Settings.Secure.getString(service.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("Foreground notification: " + (notification == null || shadowOf(service).isForegroundStopped() ? "none"
                : notification.extras.get(Notification.EXTRA_TITLE) + " / " + notification.extras.get(Notification.EXTRA_TEXT)));
    }
}
