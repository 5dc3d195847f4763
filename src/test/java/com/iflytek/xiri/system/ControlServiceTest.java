package com.iflytek.xiri.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import stubs.Packages;

@RunWith(RobolectricTestRunner.class)
public class ControlServiceTest {
    private static final String XIRI_SERVICE = "com.iflytek.xiri/com.iflytek.xiri.XiriAccessibilityService";
    private static final File PLUGIN = new File("target/xiri-plugin.jar");

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final ServiceController<ControlService> controller = Robolectric.buildService(ControlService.class).create();
    private final ControlService service = controller.get();

    private String enabledServices() {
        return Settings.Secure.getString(service.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
    }

    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
    }

    @Test
    public void startWritesSettingsAndNotifiesUntilAccessibilityConnects() throws Exception {
        assertEquals(SystemPluginAccessableS.SETTING_STRING, enabledServices());
        assertEquals(1, Settings.Secure.getInt(service.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED));

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("讯飞电视助手 准备就绪", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.FLAG_ONGOING_EVENT, notification.flags & Notification.FLAG_ONGOING_EVENT);

        SystemPluginAccessableS accessibility = Robolectric.buildService(SystemPluginAccessableS.class).create().get();
        accessibility.onServiceConnected();
        send(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        accessibility.onUnbind(new Intent());
        send(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertNotSame(notification, shadowOf(service).getLastForegroundNotification());
        assertEquals("一键语音搜片，老人小孩都会用",
                shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void openAccessibilityTrustsTheDefaultPackage() {
        send(new Intent().putExtra("_action", ControlService.OPENACCESSIBILITY));
        assertEquals(SystemPluginAccessableS.SETTING_STRING + ":" + XIRI_SERVICE, enabledServices());
    }

    @Test
    public void openAccessibilityRefusesPackagesWithoutTheFixedKeysSignature() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        PrivateKey key = generator.generateKeyPair().getPrivate();
        for (int i = 0; i < 3; i++) {
            // signed by a key that is not the fixed one, too short, no package.xiri at all
            String packageName = "com.other" + i;
            String signed = packageName + sign(packageName, key);
            Packages.install(service, packageName, 1, jar(i == 0 ? signed : i == 1 ? signed.substring(signed.length() - 171) : null));
            send(new Intent().putExtra("_action", ControlService.OPENACCESSIBILITY).putExtra("pkgname", packageName));
            assertEquals(SystemPluginAccessableS.SETTING_STRING, enabledServices());
        }
    }

    @Test
    public void controlIntentsGoToThePluginReloadedOnItsNewVersion() throws Exception {
        SharedPreferences record = service.getSharedPreferences("SystemController", 0);
        Packages.install(service, "com.iflytek.xiri", 1, PLUGIN);
        Intent control = new Intent("control").putExtra("_action", "VOLUME_UP");
        send(control);
        assertEquals(control.toUri(0), record.getString("intent", null));
        send(new Intent("control").putExtra("versioncode", 2));
        assertEquals(2, record.getInt("calls", 0));

        Packages.install(service, "com.iflytek.xiri", 2, PLUGIN);
        send(new Intent("control").putExtra("versioncode", 2));
        assertEquals(1, record.getInt("calls", 0));

        Packages.install(service, "com.other", 1, PLUGIN);
        send(new Intent("control").putExtra("pkgname", "com.other"));
        assertEquals(1, record.getInt("calls", 0));
        assertFalse(record.getString("intent", "").contains("com.other"));
    }

    static String sign(String text, PrivateKey key) throws Exception {
        Signature signature = Signature.getInstance("MD5withRSA");
        signature.initSign(key);
        signature.update(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    // a package holding only the asset package.xiri, or nothing when asset is null
    private File jar(String asset) throws Exception {
        File jar = folder.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry(asset == null ? "README" : "assets/package.xiri"));
            zip.write(String.valueOf(asset).getBytes(StandardCharsets.UTF_8));
        }
        return jar;
    }
}
