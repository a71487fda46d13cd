/*
 * Drives DownloadDao through a download's life against the database of the Robolectric application
 * and checks what isDownload reports at each step. A row is created by enqueue for ad 42. The
 * status updates that follow change the translated status the screens read, alongside the raw
 * DownloadContract status. Further tests cover how failures map, which queries still see a deleted
 * row, and that cursors from queryApp are notified of changes.
 */
package velvilia.plat.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubserver.AppTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import velvilia.plat.Ads;

@RunWith(AppTestRunner.class)
// Plain Application: these rules need none of the app's start-up.
@Config(application = android.app.Application.class)
public class DownloadDaoTest {
    private Context context;
    private DownloadDao dao;
    private Ads ads;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The DAO is given the application context and the package name.
        dao = new DownloadDao(context, context.getPackageName());
        // The ad's id 42 is the key that isDownload and queryApp look the row up by.
        ads = new Ads(new JSONObject("{\"id\":42,\"ad_name\":\"Game\",\"package_name\":\"com.example.game\",\"a_status\":0}"));
    }

    @Test
    public void statusesReadByTheScreensFollowTheQueue() throws Exception {
        // Before any enqueue there is no row, so isDownload returns null.
        assertNull(dao.isDownload(42));
        // Nothing is fetched from the URL in these tests: only the DAO's row is read and updated.
        long id = dao.enqueue(ads, "http://127.0.0.1:1/game.apk", 180);

        DownloadInfo info = dao.isDownload(42);
        assertEquals(id, info.mId);
        // Translated statuses expected here: 1 after enqueue, 2 once running, 4 while waiting for
        // network, 8 on success, and 16 for the failures in the next test.
        assertEquals(1, info.mTranslateStatus);
        assertEquals("com.example.game", info.mAppPack);
        // The expiry time comes from the third enqueue argument, and the cks count starts at 1.
        assertEquals(180, info.mAppExptime);
        assertEquals(1, info.mAppCksNum);

        File file = new File(context.getFilesDir(), "game.apk");
        dao.startRunning(id, file.getAbsolutePath());
        dao.updateProgress(id, 512, 2048);
        info = dao.isDownload(42);
        assertEquals(2, info.mTranslateStatus);
        assertEquals(512, info.mCurrentBytes);
        assertEquals(2048, info.mTotalBytes);

        dao.updateStatus(id, DownloadContract.STATUS_WAITING_FOR_NETWORK);
        assertEquals(4, dao.isDownload(42).mTranslateStatus);

        dao.updateStatus(id, DownloadContract.STATUS_SUCCESS);
        info = dao.isDownload(42);
        assertEquals(8, info.mTranslateStatus);
        // mStatus keeps the raw DownloadContract value, while mTranslateStatus holds the mapped
        // one.
        assertTrue(DownloadContract.isStatusCompleted(info.mStatus));
        Cursor visible = dao.queryCompleteAndVisible();
        assertEquals(1, visible.getCount());
        visible.close();

        // Done, but the file is gone: the existence test fails as callers expect.
        try {
            // Completion alone is not enough: opening the file throws FileNotFoundException until
            // the file exists on disk.
            dao.openDownloadedFile(id).close();
            fail("no file yet");
        } catch (FileNotFoundException expected) {
        }
        // An empty file is enough for openDownloadedFile to succeed.
        new FileOutputStream(file).close();
        dao.openDownloadedFile(id).close();

        // The three arguments set, in order, the expiry time, the app status and the cks count.
        dao.updateApp(id, 60, 20, 3);
        info = dao.isDownload(42);
        assertEquals(60, info.mAppExptime);
        assertEquals(20, info.mAppStatus);
        assertEquals(3, info.mAppCksNum);

        // markRowDeleted reports one affected row. After that, isDownload no longer returns the
        // row, but query(id) still finds it.
        assertEquals(1, dao.markRowDeleted(id));
        assertNull(dao.isDownload(42));
        assertNotNull(dao.query(id));
    }

    @Test
    public void failedDownloadsTranslateToFailed() {
        long id = dao.enqueue(ads, "http://127.0.0.1:1/game.apk", 180);
        dao.updateStatus(id, DownloadContract.STATUS_INSUFFICIENT_SPACE_ERROR);
        // Both error codes, insufficient space and an unhandled HTTP code, map to the same value,
        // 16.
        assertEquals(16, dao.isDownload(42).mTranslateStatus);
        dao.updateStatus(id, DownloadContract.STATUS_UNHANDLED_HTTP_CODE);
        assertEquals(16, dao.isDownload(42).mTranslateStatus);
    }

    @Test
    public void cursorsOfTheScreensSeeStatusChanges() {
        long id = dao.enqueue(ads, "http://127.0.0.1:1/game.apk", 180);
        Cursor cursor = dao.queryApp(42);
        // A one-element array lets the anonymous observer change the count.
        final int[] changes = { 0 };
        cursor.registerContentObserver(new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                changes[0]++;
            }
        });
        dao.updateStatus(id, DownloadContract.STATUS_RUNNING);
        // The observer's onChange is posted to the main looper's handler, so the looper must run
        // before the count is checked.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(changes[0] > 0);
        cursor.close();
    }
}
