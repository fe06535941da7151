/*
 * Robolectric tests of the download flow from end to end. A download is requested through
 * MainActivity's format dialog, which starts the Downloads screen. Robolectric only records
 * started services, so serve hands the commands sent to MyDownloadService to one service instance.
 * Each test then checks the rows of the two tabs, read from the fragments' mDownloadList field,
 * the statuses kept by DbHelper, the notifications, and the files written to the MJ Tube folder.
 */
package com.daldelor.mjtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.daldelor.mjtube.Activity.Downloads;
import com.daldelor.mjtube.Activity.MainActivity;
import com.daldelor.mjtube.Activity.MyDownloadService;
import com.daldelor.mjtube.Fragments.download.FragDownloaded;
import com.daldelor.mjtube.Fragments.download.FragDownloading;
import com.daldelor.mjtube.Utils.AlbumCategory;
import com.daldelor.mjtube.database.DbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * One controller serves the whole test, so every command reaches the same service instance, as
     * a running service would receive them on a device.
     */
    private ServiceController<MyDownloadService> service;
    /**
     * Counts the commands delivered, so each onStartCommand gets the next id, starting at 1.
     */
    private int startId;
    private ActivityController<Downloads> controller;
    private Downloads downloads;

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    /** Runs the commands that the app sent to the download service, as the system would. */
    private void serve() {
        // Drains every queued started-service intent. Intents for other services are taken off the
        // queue but not run. The first matching intent also creates the service, as its initial
        // intent.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (MyDownloadService.class.getName().equals(intent.getComponent().getClassName())) {
                if (service == null) {
                    service = Robolectric.buildService(MyDownloadService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    private void open(Intent intent) {
        // setup runs the activity through create, start and resume, and the service commands it
        // sent meanwhile are then served.
        controller = Robolectric.buildActivity(Downloads.class, intent).setup();
        downloads = controller.get();
        serve();
    }

    /** Picks a format in MainActivity's download dialog, as the search screen asks it to. */
    private Intent request(MainActivity main, String videoId, String label) {
        // Asks MainActivity for the video's formats, with "Song" as the title. The row title is
        // that title plus the chosen label, so "Song" and "360p" give "Song360p".
        main.getVideoSizeN(videoId, "download", Host.SERVER + "img/video.png", "Song");
        LinearLayout formats = Host.formats();
        // Every button whose text equals the label is clicked; if none matches, no Downloads
        // intent is started and the test fails below.
        for (int i = 0; i < formats.getChildCount(); i++) {
            Button button = (Button) formats.getChildAt(i);
            if (button.getText().toString().equals(label)) {
                button.performClick();
            }
        }
        Intent intent = Host.started(main);
        assertEquals(Downloads.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private <T extends Fragment> T tab(Class<T> type) {
        // Searches the fragments attached to the Downloads screen; if none matches, the test fails
        // with the class name.
        for (Fragment fragment : downloads.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type.getName());
    }

    private List<AlbumCategory> rows(Fragment tab) {
        // Reads the tab's private list of rows by field name, so renaming mDownloadList breaks
        // these tests.
        return Host.field(tab, "mDownloadList");
    }

    private RecyclerView list(Fragment tab) {
        return tab.getView().findViewById(R.id.download_view);
    }

    private String status(AlbumCategory row) {
        // The status stored for the row's download id, such as resume, pause, complete or failed.
        return DbHelper.getHelper(downloads).checkStatus(row.getDownloadID());
    }

    private static File folder() {
        // The folder in the app's external files directory where finished files are expected.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "MJ Tube");
    }

    private AlbumCategory waitForRow() {
        FragDownloading downloading = tab(FragDownloading.class);
        // Exactly one row is expected, because each test that uses this starts a single download.
        Host.waitFor(() -> rows(downloading).size() == 1);
        return rows(downloading).get(0);
    }

    private void waitForEnd() {
        FragDownloading downloading = tab(FragDownloading.class);
        // A download counts as done when it leaves the Downloading list. The pager then jumps to
        // the Downloaded tab without animation, and the test waits for that tab's single row.
        Host.waitFor(() -> rows(downloading).isEmpty());
        ((ViewPager) downloads.findViewById(R.id.pager)).setCurrentItem(1, false);
        Host.waitFor(() -> rows(tab(FragDownloaded.class)).size() == 1);
    }

    @Test
    public void aDownloadShowsProgressLandsInTheFolderAndMovesToDownloaded() {
        MainActivity main = Host.launch();
        Intent request = request(main, "vid001", "360p");
        open(request);
        AlbumCategory row = waitForRow();
        assertEquals("Song360p", row.getTitle());
        TextView done = Host.row(list(tab(FragDownloading.class)), 0).findViewById(R.id.downloaded);
        // Progress counts as shown once the row's downloaded text reaches kilobytes.
        Host.waitFor(() -> done.getText().toString().contains("KB"));
        NotificationManager notifications = (NotificationManager) downloads.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the download id parsed as an int.
        Notification notification = shadowOf(notifications).getNotification(Integer.parseInt(row.getDownloadID()));
        assertTrue(shadowOf(notification).getContentTitle().toString().startsWith("Song"));
        waitForEnd();
        assertEquals("complete", status(row));
        File file = new File(folder(), "Song360p.mp4");
        // A length equal to the served source file shows that the whole body was written.
        assertEquals(new File("stubs/server/media/video.mp4").length(), file.length());

        // The same url is refused with a toast rather than added as a second row.
        open(request);
        assertEquals("already downloading", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void twoDownloadsAtOnceKeepTheirOwnNotifications() {
        MainActivity main = Host.launch();
        open(request(main, "vid006", "360p"));
        // Closes the dialog left by the first request before asking again for the same video.
        ShadowDialog.getLatestDialog().dismiss();
        open(request(main, "vid006", "Audio 128 kbps"));
        FragDownloaded downloaded = tab(FragDownloaded.class);
        ((ViewPager) downloads.findViewById(R.id.pager)).setCurrentItem(1, false);
        Host.waitFor(() -> rows(downloaded).size() == 2);
        NotificationManager notifications = (NotificationManager) downloads.getSystemService(Context.NOTIFICATION_SERVICE);
        for (AlbumCategory row : rows(downloaded)) {
            Notification notification = shadowOf(notifications).getNotification(Integer.parseInt(row.getDownloadID()));
            assertTrue(shadowOf(notification).getContentTitle().toString().startsWith(row.getTitle()));
            // Each notification's tap intent carries its own download id, so the two notifications
            // do not overwrite each other.
            assertEquals(row.getDownloadID(), shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("id"));
        }
    }

    @Test
    public void aDownloadWithNoMimeTakesItsSuffixFromTheUrl() {
        // With an empty mime the suffix comes from the url: title Clip, type 360p and
        // media/video.mp4 give Clip360p.mp4.
        open(new Intent(RuntimeEnvironment.getApplication(), Downloads.class).putExtra("url", Host.SERVER + "media/video.mp4")
                .putExtra("title", "Clip").putExtra("image", "").putExtra("mime", "").putExtra("type", "360p").putExtra("videoId", ""));
        waitForEnd();
        assertTrue(new File(folder(), "Clip360p.mp4").exists());
    }

    @Test
    public void aRunningDownloadPausesAndResumesFromItsButton() {
        open(request(Host.launch(), "vid002", "360p"));
        AlbumCategory row = waitForRow();
        // resume is the status of a running download.
        Host.waitFor(() -> "resume".equals(status(row)));
        Host.row(list(tab(FragDownloading.class)), 0).findViewById(R.id.pauseLay).performClick();
        serve();
        Host.waitFor(() -> "pause".equals(status(row)));
        // If the length is unchanged after idling 1000 ms, nothing was written while paused.
        long kept = new File(folder(), "Song360p.mp4").length();
        Host.idle(1000);
        assertEquals(kept, new File(folder(), "Song360p.mp4").length());
        Host.row(list(tab(FragDownloading.class)), 0).findViewById(R.id.pauseLay).performClick();
        serve();
        Host.waitFor(() -> "resume".equals(status(row)));
        waitForEnd();
        // After the pause and resume, the finished file still has the source's full length.
        assertEquals(new File("stubs/server/media/video.mp4").length(), new File(folder(), "Song360p.mp4").length());
    }

    @Test
    public void aFailedDownloadShowsFailedAndItsButtonRetries() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Downloads.class)
                .putExtra("url", Host.SERVER + "media/missing.mp4").putExtra("title", "Gone").putExtra("image", "")
                .putExtra("mime", "mp4").putExtra("type", "360p").putExtra("videoId", "");
        open(intent);
        AlbumCategory row = waitForRow();
        Host.waitFor(() -> "failed".equals(status(row)));
        Host.row(list(tab(FragDownloading.class)), 0).findViewById(R.id.pauseLay).performClick();
        // peek leaves the intent queued, so serve below still delivers it.
        Intent retry = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals("failed", retry.getAction());
        assertEquals(row.getDownloadID(), retry.getStringExtra("id"));
        serve();
        Host.idle(500);
        // The url is still missing on the server, so the retry ends as failed again.
        assertEquals("failed", status(row));
    }

    @Test
    public void aLongPressDeletesARunningDownloadAndItsFile() {
        open(request(Host.launch(), "vid003", "360p"));
        AlbumCategory row = waitForRow();
        File file = new File(folder(), "Song360p.mp4");
        Host.waitFor(file::exists);
        // A 700 ms press counts as a long press and opens the delete dialog.
        Host.press(Host.row(list(tab(FragDownloading.class)), 0), 700);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(10);
        assertTrue(rows(tab(FragDownloading.class)).isEmpty());
        // The row and its url leave the database as soon as the dialog is confirmed; the file goes
        // only after the service has been served its command.
        assertFalse(DbHelper.getHelper(downloads).checkDataEntry(Host.SERVER + "media/video.mp4"));
        serve();
        Host.waitFor(() -> !file.exists());
    }

    @Test
    public void aDownloadedSongPlaysFromItsFileAsMusicAndALongPressRemovesOnlyTheRow() {
        open(request(Host.launch(), "vid004", "Audio 128 kbps"));
        waitForEnd();
        File file = new File(folder(), "SongAudio 128 kbps.m4a");
        assertTrue(file.exists());
        FragDownloaded downloaded = tab(FragDownloaded.class);
        // Tapping a downloaded row restarts MainActivity with an intent that names the file.
        Host.tapRow(list(downloaded), 0, 0);
        Intent restart = Host.started(downloads);
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        Bundle playing = Host.playing(main);
        // The local path, not the server url, is played, and it is played as music.
        assertEquals(file.getAbsolutePath(), playing.getString("url"));
        assertEquals("music", playing.getString("type"));

        // The intent has no url and no noti extra, so showTab opens the Downloaded tab at index 1.
        open(new Intent(RuntimeEnvironment.getApplication(), Downloads.class));
        assertEquals(1, ((ViewPager) downloads.findViewById(R.id.pager)).getCurrentItem());
        FragDownloaded again = tab(FragDownloaded.class);
        Host.waitFor(() -> rows(again).size() == 1);
        Host.press(Host.row(list(again), 0), 700);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(10);
        assertTrue(rows(again).isEmpty());
        // In the Downloaded tab, deleting removes the row but keeps the file.
        assertTrue(file.exists());
    }

    @Test
    public void aDownloadNotificationOpensTheDownloadingTab() {
        open(request(Host.launch(), "vid005", "360p"));
        AlbumCategory row = waitForRow();
        ((ViewPager) downloads.findViewById(R.id.pager)).setCurrentItem(1, false);
        NotificationManager notifications = (NotificationManager) downloads.getSystemService(Context.NOTIFICATION_SERVICE);
        Host.waitFor(() -> shadowOf(notifications).getNotification(Integer.parseInt(row.getDownloadID())) != null);
        Notification notification = shadowOf(notifications).getNotification(Integer.parseInt(row.getDownloadID()));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Downloads.class.getName(), tap.getComponent().getClassName());
        assertEquals(row.getDownloadID(), tap.getStringExtra("id"));
        // Delivering the tap to the running screen goes through onNewIntent. Index 0 means the tap
        // intent carries a url or a noti extra, as showTab requires.
        controller.newIntent(tap);
        assertEquals(0, ((ViewPager) downloads.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void storedDownloadsChangeStatusAndAUrlIsStoredOnce() {
        DbHelper db = DbHelper.getHelper(RuntimeEnvironment.getApplication());
        // A positive row id means the insert succeeded. The fifth argument is the download id that
        // checkStatus and updateDownload take.
        assertTrue(db.insertDownload("today", "A", "http://a", "", "7", false, "p", "0", "0", 0, "resume", "360p") > 0);
        // The same url with another download id is refused with -1.
        assertEquals(-1, db.insertDownload("today", "A", "http://a", "", "8", false, "p", "0", "0", 0, "resume", "360p"));
        assertTrue(db.checkDataEntry("http://a"));
        db.insertDownload("today", "B", "http://b", "", "9", false, "p", "0", "0", 0, "resume", "360p");
        db.updateDownload("9", true, "1 MB", 100, "complete", "1 MB");
        // Launching marks what was running as paused, and leaves what finished.
        db.pauseDownload("pause");
        assertEquals("pause", db.checkStatus("7"));
        assertEquals("complete", db.checkStatus("9"));
        db.updateDownload("7", false, "0", 0, "failed", "0");
        assertEquals("failed", db.checkStatus("7"));
        // Deleting by download id removes the url too, so checkDataEntry is false again.
        db.deleteDownloading("7");
        assertFalse(db.checkDataEntry("http://a"));
    }
}
