package com.iflytek.xiri.system.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.iflytek.xiri.system.ControlService;
import com.iflytek.xiri2.system.R;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private ServiceController<ControlService> controller;
    private ControlService service;
    private File apk;
    private UpdateServer server;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(DownloadManager.class, "mManager", null); // one per test's service
        controller = Robolectric.buildService(ControlService.class).create();
        service = controller.get();
        apk = folder.newFile();
        Files.copy(new File("target/xiri-plugin.jar").toPath(), apk.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        serve(apk, "2.0");
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("xiri.checkurl");
    }

    private void serve(File file, String ver) throws Exception {
        if (server != null) {
            server.stop();
        }
        server = new UpdateServer(file, ver);
        System.setProperty("xiri.checkurl", server.checkUrl());
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    private void sendInstall() {
        controller.withIntent(new Intent("com.iflytek.xiri2.system.install").putExtra("channel", "tv")).startCommand(0, 1);
    }

    private int windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews().size();
    }

    private TextView dialogText(int id) {
        return ((View) ReflectionHelpers.getField(DownloadManager.getInstance(service), "mView")).findViewById(id);
    }

    // the dialog's last state text once the update has ended, and that the dialog is gone
    private String finish() throws InterruptedException {
        await(() -> !(Boolean) ReflectionHelpers.getField(DownloadManager.getInstance(service), "isWorking"));
        assertEquals(0, windows());
        return dialogText(R.id.info).getText().toString();
    }

    private String update() throws InterruptedException {
        sendInstall();
        return finish();
    }

    private File downloaded() {
        return new File(service.getDir("download", Context.MODE_PRIVATE), "xiri_2.0.apk");
    }

    @Test
    public void installsTheNewVersionAndStartsIt() throws Exception {
        assertEquals("安装成功！", update());
        assertEquals("讯飞电视助手2.0", dialogText(R.id.versionName).getText().toString());
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(downloaded().toPath()));
        assertEquals(new ComponentName("com.iflytek.xiri", "com.iflytek.xiri.StartActivity"),
                shadowOf(service.getApplication()).getNextStartedActivity().getComponent());
    }

    @Test
    public void theButtonHidesTheDialogWhileTheUpdateGoesOn() throws Exception {
        sendInstall();
        await(() -> windows() == 1);
        dialogText(R.id.background).performClick();
        assertEquals(0, windows());
        assertEquals("安装成功！", finish());
    }

    @Test
    public void changedOrInvalidPackagesAreNotInstalled() throws Exception {
        byte[] bytes = Files.readAllBytes(apk.toPath());
        bytes[bytes.length - 1] ^= 1;
        Files.write(apk.toPath(), bytes);
        assertEquals("安装失败！", update()); // SHA-1 mismatch

        Files.write(apk.toPath(), new byte[] {'P', 'K'});
        assertEquals("正在下载...", update()); // Content-Length mismatch: released at once

        File text = folder.newFile();
        Files.write(text.toPath(), "not an apk".getBytes());
        serve(text, "2.0");
        assertEquals("安装失败！", update()); // pm answers Failure

        File pm = new File("stubs/pm");
        pm.setExecutable(false, false);
        try {
            assertEquals("安装失败！", update()); // pm cannot be started
        } finally {
            pm.setExecutable(true, false);
        }
        assertNull(shadowOf(service.getApplication()).getNextStartedActivity());
    }

    @Test
    public void anUnreachableServerFailsTheDownloadAfterTheRetries() throws Exception {
        sendInstall();
        for (int i = 0; i < 300 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20); // until the check is answered
        }
        server.stop();
        assertEquals("下载失败！", finish());
    }

    @Test
    public void aCheckWithoutANewVersionOrValidJsonStartsNoDownload() throws Exception {
        serve(apk, "1.0"); // the version installed
        assertEquals("", update());
        System.setProperty("xiri.checkurl", server.apkUrl() + "/"); // answers with the APK, not JSON
        assertEquals("", update());
        assertFalse(downloaded().exists());
    }
}
