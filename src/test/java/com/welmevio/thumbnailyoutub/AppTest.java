package com.welmevio.thumbnailyoutub;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.welmevio.thumbnailyoutub.activities.HistoryActivity;
import com.welmevio.thumbnailyoutub.activities.MainActivity;
import com.welmevio.thumbnailyoutub.history.HistoryDatabase;
import com.welmevio.thumbnailyoutub.history.HistoryEntry;

import imagehost.ImageHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Each feature as a user runs it, against the image host stand-in serving this test's folder. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h891dp")
public class AppTest {

    private static final String ID = "Xb7kQ2mZp0A", IMAGES = "https://img.youtube.com/vi/" + ID + "/",
            PROVIDER = "content://com.welmevio.thumbnailyoutub.fileprovider/";

    @Rule
    public TemporaryFolder images = new TemporaryFolder();
    private HttpServer host;
    private final Application app = RuntimeEnvironment.getApplication();
    private File downloads;

    @Before
    public void setUp() throws Exception {
        File video = images.newFolder("vi", ID);
        for (String name : new String[]{"hqdefault.jpg", "1.jpg", "2.jpg", "3.jpg"}) {
            Files.copy(new File("stubs/vi/" + ID, name).toPath(), new File(video, name).toPath());
        }
        host = ImageHost.start(images.getRoot());
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // The notification's FileProvider path lies under the external storage folder.
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        // FileProvider keeps its roots in a static cache, and each test has other folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void tearDown() {
        host.stop(0);
    }

    @Test
    public void findShowsThumbnailAndKeepsLookup() throws Exception {
        String link = "https://www.youtube.com/watch?v=" + ID;
        MainActivity main = found(link);
        List<HistoryEntry> kept = ImageHelper.loadHistory(main);
        assertEquals(1, kept.size());
        assertEquals(link, kept.get(0).getVideoUrl());
        assertEquals(IMAGES + "hqdefault.jpg", kept.get(0).getThumbnailUrl());

        MainActivity unknown = find("unknownvid1");
        assertTrue(waitFor(() -> shows(unknown, R.string.not_found)));
        assertFalse(unknown.findViewById(R.id.ll_thumbnail_actions).isShown());
        assertEquals(1, ImageHelper.loadHistory(main).size());
    }

    @Test
    public void framesShowThreeCards() throws Exception {
        assertEquals(3, shownFrames(found("https://youtu.be/" + ID)));
    }

    @Test
    public void saveWritesDownloadAndNotificationOpensIt() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        MainActivity main = found(ID);
        main.findViewById(R.id.btn_save).performClick();
        assertTrue(new File(downloads, ID + ".jpeg").isFile());
        Intent open = shadowOf(shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse(PROVIDER + "downloads/" + ID + ".jpeg"), open.getData());

        frame(main, 1).findViewById(R.id.btn_frame_save).performClick();
        assertTrue(new File(downloads, ID + "_2.jpeg").isFile());
    }

    @Test
    public void shareSendsImageThroughFileProvider() throws Exception {
        MainActivity main = found(ID);
        main.findViewById(R.id.btn_share).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.parse(PROVIDER + "images/" + ID + ".jpeg"), share.getParcelableExtra(Intent.EXTRA_STREAM));

        frame(main, 2).findViewById(R.id.btn_frame_share).performClick();
        assertEquals(Uri.parse(PROVIDER + "images/" + ID + "_3.jpeg"),
                shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void tapOnThumbnailOpensItInViewer() throws Exception {
        MainActivity main = found(ID);
        View thumbnail = main.findViewById(R.id.iv_thumbnail);
        thumbnail.performClick();
        assertTrue(waitFor(() -> shows(main, R.string.no_apps_can_open)));
        assertNull(shadowOf(main).getNextStartedActivity());

        addViewer("content", "image/*");
        thumbnail.performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(PROVIDER + "images/" + ID + ".jpeg"), view.getData());
    }

    @Test
    public void searchLooksVideoUpInImageSearch() throws Exception {
        addViewer("https", null);
        MainActivity main = found(ID);
        main.findViewById(R.id.btn_search).performClick();
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        assertEquals(ID, search.getData().getQueryParameter("q"));
    }

    @Test
    public void tapOnFrameDownloadsItThroughDownloadManager() throws Exception {
        MainActivity main = found(ID);
        frame(main, 0).findViewById(R.id.iv_frame).performClick();
        DownloadManager.Request request =
                shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        assertEquals(Uri.parse(IMAGES + "1.jpg"), shadowOf(request).getUri());
        assertEquals(Uri.fromFile(new File(downloads, ID + "_1.jpeg")), shadowOf(request).getDestination());
    }

    @Test
    public void historyListsLookupsNewestFirst() throws Exception {
        assertTrue(Robolectric.setupActivity(HistoryActivity.class).findViewById(R.id.history_view_empty).isShown());

        HistoryDatabase database = new HistoryDatabase(app);
        database.saveEntry(new HistoryEntry(1000, "older", IMAGES + "hqdefault.jpg"));
        database.saveEntry(new HistoryEntry(2000, "newer", IMAGES + "hqdefault.jpg"));
        HistoryActivity history = openHistory(Robolectric.setupActivity(MainActivity.class));
        assertEquals("newer", entryText(history, 0));
        assertEquals("older", entryText(history, 1));
        assertFalse(history.findViewById(R.id.history_view_empty).isShown());

        // The up arrow is handled, through MainActivity as the parent.
        assertTrue(shadowOf(history).clickMenuItem(android.R.id.home));
    }

    @Test
    public void deleteAllEmptiesHistory() throws Exception {
        new HistoryDatabase(app).saveEntry(new HistoryEntry(1000, ID, IMAGES + "hqdefault.jpg"));
        HistoryActivity history = Robolectric.setupActivity(HistoryActivity.class);
        shadowOf(history).clickMenuItem(R.id.history_delete_all);
        assertTrue(ImageHelper.loadHistory(history).isEmpty());
        assertTrue(waitFor(() -> shows(history, R.string.deleted)));
        assertEquals(0, ((RecyclerView) history.findViewById(R.id.rv_history)).getChildCount());
        assertTrue(history.findViewById(R.id.history_view_empty).isShown());
    }

    @Test
    public void historyEntryIsLookedUpAgain() throws Exception {
        String link = "https://youtu.be/" + ID;
        new HistoryDatabase(app).saveEntry(new HistoryEntry(1000, link, IMAGES + "hqdefault.jpg"));
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        HistoryActivity history = openHistory(main);
        ((RecyclerView) history.findViewById(R.id.rv_history)).getChildAt(0).performClick();
        assertTrue(history.isFinishing());

        shadowOf(main).receiveResult(new Intent(main, HistoryActivity.class),
                shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
        assertEquals(link, ((EditText) main.findViewById(R.id.et_video_url)).getText().toString());
        assertTrue(waitFor(() -> main.findViewById(R.id.ll_thumbnail_actions).isShown()));
        assertEquals(2, ImageHelper.loadHistory(main).size());
    }

    @Test
    public void findThumbnailUrlFallsBackInOrderAndGivesNullWhenNoneAnswers() throws Exception {
        assertEquals(IMAGES + "hqdefault.jpg", ImageHelper.findThumbnailUrl(app, ID));
        images.newFile("vi/" + ID + "/sddefault.jpg");
        assertEquals(IMAGES + "sddefault.jpg", ImageHelper.findThumbnailUrl(app, ID));
        images.newFile("vi/" + ID + "/maxresdefault.jpg");
        assertEquals(IMAGES + "maxresdefault.jpg", ImageHelper.findThumbnailUrl(app, ID));
        assertNull(ImageHelper.findThumbnailUrl(app, "unknownvid1"));
    }

    @Test
    public void saveNeverOverwritesAFileInDownloadsAndReportsAFailedWrite() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // An unwritable Downloads folder: no file can be created under /proc, even by root.
        Files.delete(downloads.toPath());
        Files.createSymbolicLink(downloads.toPath(), Paths.get("/proc/self"));
        MainActivity main = found(ID);
        main.findViewById(R.id.btn_save).performClick();
        assertTrue(waitFor(() -> shows(main, R.string.failed_to_save)));

        Files.delete(downloads.toPath());
        downloads.mkdirs();
        File existing = new File(downloads, ID + ".jpeg");
        Files.write(existing.toPath(), new byte[]{1});
        main.findViewById(R.id.btn_save).performClick();
        assertTrue(waitFor(() -> shows(main, R.string.already_exists)));
        assertEquals(1, existing.length());
    }

    @Test
    public void saveAsksForStoragePermissionAndRunsOnceGranted() throws Exception {
        MainActivity main = found(ID);
        frame(main, 0).findViewById(R.id.btn_frame_save).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        File saved = new File(downloads, ID + "_1.jpeg");
        assertFalse(saved.exists());

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(saved.isFile());
    }

    static MainActivity find(String link) {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((EditText) main.findViewById(R.id.et_video_url)).setText(link);
        main.findViewById(R.id.btn_find).performClick();
        return main;
    }

    /** Finds link and waits for the thumbnail and its three frames. */
    private static MainActivity found(String link) throws InterruptedException {
        MainActivity main = find(link);
        assertTrue(waitFor(() -> main.findViewById(R.id.ll_thumbnail_actions).isShown() && shownFrames(main) == 3));
        return main;
    }

    /** Runs the main looper and its clock, as Picasso and the lookup thread post to it later. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return condition.getAsBoolean();
    }

    static boolean shows(Activity activity, int text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return !views.isEmpty();
    }

    private static View frame(MainActivity main, int rank) {
        return ((RecyclerView) main.findViewById(R.id.rv_frames)).getChildAt(rank);
    }

    static int shownFrames(MainActivity main) {
        int shown = 0;
        for (int rank = 0; rank < 3 && frame(main, rank) != null; rank++) {
            shown += frame(main, rank).findViewById(R.id.cv_with_frame).isShown() ? 1 : 0;
        }
        return shown;
    }

    private static HistoryActivity openHistory(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_history);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(HistoryActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
    }

    private static String entryText(HistoryActivity history, int rank) {
        View entry = ((RecyclerView) history.findViewById(R.id.rv_history)).getChildAt(rank);
        return ((TextView) entry.findViewById(R.id.history_video_url)).getText().toString();
    }

    private void addViewer(String scheme, String type) throws Exception {
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.Viewer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        if (type != null) {
            filter.addDataType(type);
        }
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }
}
