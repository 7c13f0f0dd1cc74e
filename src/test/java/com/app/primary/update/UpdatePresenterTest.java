/*
 * Robolectric tests of the in-app update flow driven through the helper. A local HTTP server
 * serves a small fake package and the update dialog is read back from the latest shown dialog. The
 * tests cover the normal download and install path, a forced update whose download fails, denied
 * storage permission, and how reset lets a later call use new arguments.
 */
package com.app.primary.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.app.primary.helper.UniAppHelper;
import com.hjq.permissions.Permission;
import com.sun.net.httpserver.HttpServer;
import com.zr.zhikao.R;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdatePresenterTest {

    /**
     * Payload served as the package; its bytes are compared with the saved file.
     */
    private static final byte[] APK = "apk bytes".getBytes();

    private final UniAppHelper helper = new UniAppHelper();
    private FragmentActivity page;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // UpdatePresenter keeps static state across calls, as the last test shows, so it is reset
        // before and after each test.
        UpdatePresenter.reset();
        page = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Permission.WRITE_EXTERNAL_STORAGE, Permission.READ_EXTERNAL_STORAGE);
        // Port 0 lets the OS pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            exchange.getResponseBody().write(APK);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
        UpdatePresenter.reset();
    }

    /** A view of the dialog's own layout (the AppCompat decor has another R.id.title). */
    private static <T extends View> T view(int id) {
        return ShadowDialog.getLatestDialog().findViewById(android.R.id.content).findViewById(id);
    }

    private String text(int id) {
        // Idles the main looper so text set from download progress is applied before reading.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) view(id)).getText().toString();
    }

    /** Presses update and waits until the download has ended. */
    private void download() throws InterruptedException {
        view(R.id.tv_update).performClick();
        // Waits at most 500 × 20 ms (about 10 s); a title starting with 下载 marks that the download
        // has completed or paused.
        for (int i = 0; i < 500 && !text(R.id.title).startsWith("下载"); i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void updateDownloadsThenInstallsThroughTheFileProvider() throws Exception {
        // The info string is split on && into note rows, so two notes give two RecyclerView
        // children.
        helper.updateApp(page, false, base + "/app.apk", "1.2.0", 3, "修复问题&&新增功能");
        assertEquals("发现新版本(v1.2.0)", text(R.id.title));
        assertEquals(View.VISIBLE, view(R.id.tv_close).getVisibility());
        RecyclerView rows = view(R.id.rv_update_content);
        assertEquals(2, rows.getChildCount());
        assertEquals("新增功能", ((TextView) rows.getChildAt(1)).getText().toString());

        download();
        assertEquals("下载完成", text(R.id.title));
        assertEquals("立即安装", text(R.id.tv_update));
        // The file lands at the path FileUtils builds from the version name, not the version code.
        assertArrayEquals(APK, Files.readAllBytes(Paths.get(FileUtils.getApkPath("1.2.0"))));
        // Without permission to install packages, the unknown-sources settings screen opens
        // instead of the installer.
        Intent unknownSources = shadowOf(page).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, unknownSources.getAction());

        // Granting the permission and calling checkUpdateToInstall mimics returning from settings;
        // the install then uses the FileProvider content URI of the apk folder and the
        // package-archive MIME type.
        shadowOf(page.getPackageManager()).setCanRequestPackageInstalls(true);
        helper.checkUpdateToInstall();
        Intent install = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.zr.zhikao.dc.fileprovider/apk/app_v1.2.0.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void forcedUpdateHidesCloseAndAFailedDownloadOffersToContinue() throws Exception {
        // Forced mode hides the close button; the server answers 404 for this unmatched path, so
        // the download fails and the dialog offers to continue.
        helper.updateApp(page, true, base + "/missing.apk", "1.2.0", 3, "");
        assertEquals(View.GONE, view(R.id.tv_close).getVisibility());
        download();
        assertEquals("下载暂停", text(R.id.title));
        assertEquals("点击继续", text(R.id.tv_update));
    }

    @Test
    public void aDeniedStoragePermissionLeavesUpdateToPressAgain() {
        // With storage denied, pressing update starts nothing and the button stays enabled for
        // another try.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Permission.WRITE_EXTERNAL_STORAGE, Permission.READ_EXTERNAL_STORAGE);
        helper.updateApp(page, true, base + "/app.apk", "1.2.0", 3, "");
        view(R.id.tv_update).performClick();
        assertTrue(view(R.id.tv_update).isEnabled());
    }

    @Test
    public void resetLetsTheNextUpdateUseItsOwnArguments() {
        helper.updateApp(page, false, base + "/app.apk", "1.0.0", 1, "");
        // A second updateApp before any reset keeps the first call's arguments, so the dialog
        // still shows the first version.
        helper.updateApp(page, false, base + "/app.apk", "2.0.0", 2, "");
        assertEquals("发现新版本(v1.0.0)", text(R.id.title));
        // resetAppUpdate clears that state, so the next call takes its own version.
        helper.resetAppUpdate();
        helper.updateApp(page, false, base + "/app.apk", "2.0.0", 2, "");
        assertEquals("发现新版本(v2.0.0)", text(R.id.title));
    }
}
