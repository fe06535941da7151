/*
 * Runs the app under Robolectric against the local server at Host.SERVER and checks the launch
 * path: permissions, the api.php settings, the tabs and back stack, the fab menu and the player's
 * reactions to calls and connectivity. Each test drives the main looper through Host helpers that
 * also wait for replies on other threads. Static fields the app reads, such as Config.homeurl,
 * Config.videoApi and MainActivity.mAdHandler, outlive a test in this one process, so tests that
 * swap them put them back in a finally block.
 */
package com.daldelor.mjtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldelor.mjtube.Activity.AboutUsActivity;
import com.daldelor.mjtube.Activity.Downloads;
import com.daldelor.mjtube.Activity.MainActivity;
import com.daldelor.mjtube.Activity.Splash;
import com.daldelor.mjtube.Fragments.LiveTv.TvChannelsFragment;
import com.daldelor.mjtube.Fragments.music.FragMusic;
import com.daldelor.mjtube.Fragments.movies.FragMovies;
import com.daldelor.mjtube.Fragments.player.FragNowPlay;
import com.daldelor.mjtube.Fragments.search.FragSearch;
import com.daldelor.mjtube.Fragments.videos.FragVideo;
import com.daldelor.mjtube.Utils.Config;
import com.daldelor.mjtube.playstoreActivity.PlayStoreHomeActivity;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        // Must run before each test, since it drops singletons bound to the previous test's
        // application, points Config.homeurl back at Host.SERVER and stops any variant server left
        // running.
        Host.reset();
    }

    @Test
    public void splashWithPermissionsReadsApiAndOpensMainActivityOnMovies() {
        MainActivity main = Host.launch();
        assertTrue(Host.shown(main) instanceof FragMovies);
        // These values come from the api.php that Splash and MainActivity read; Movies following
        // Host.SERVER shows it is built from the home address.
        assertEquals("1", Config.isDownload);
        assertEquals(Host.SERVER + "movies.php", Config.Movies);
    }

    @Test
    public void aDeniedPermissionClosesTheApp() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // The list comparison below also fixes the order in which Splash asks for the three
        // permissions.
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked));
        // Results match the asked permissions by position, so only the second one is denied; that
        // single denial is enough for Splash to finish.
        splash.onRequestPermissionsResult(Splash.MULTIPLE_PERMISSIONS, asked, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertTrue(splash.isFinishing());
        // A second of looper time lets any delayed start run; the loop then drains every started
        // intent, and an implicit intent has no component, hence the null check.
        Host.idle(1000);
        for (Intent started; (started = shadowOf(splash).getNextStartedActivity()) != null; ) {
            assertFalse(MainActivity.class.getName().equals(started.getComponent() == null ? null : started.getComponent().getClassName()));
        }
    }

    @Test
    public void unverifiedOpensThePlayStoreHomeThatListsPagesRefreshesAndPointsToTheFullVersion() throws Exception {
        // The variant server serves only api.php, with isvarified set to false, which sends Splash
        // to the Play Store home instead of MainActivity.
        Host.apiWith("isvarified", "false");
        Host.grantPermissions();
        PlayStoreHomeActivity home = Host.next(Robolectric.buildActivity(Splash.class).setup().get(), PlayStoreHomeActivity.class);
        // Once Splash has read the settings, the pages themselves must come from Host.SERVER,
        // because the variant server answers nothing but api.php.
        Config.homeurl = Host.SERVER;
        RecyclerView list = home.findViewById(R.id.albums);
        // 10 videos a page, with an ad row before every fourth.
        Host.waitFor(() -> home.mAdapter.getItemCount() == 12);
        // Scrolling to the last row asks for the next page; the count moving from 12 to 13 shows
        // it arrived.
        list.scrollToPosition(11);
        Host.waitFor(() -> home.mAdapter.getItemCount() == 13);
        // Refresh drops the later page and reloads the first, so the count returns to 12.
        home.onRefresh();
        Host.waitFor(() -> home.mAdapter.getItemCount() == 12);

        list.scrollToPosition(0);
        Host.idle(100);
        // Any row's thumbnail shows a dialog whose positive button opens Config.ShareLink in a
        // browser intent.
        Host.tap(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.thumbnail));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(10);
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Config.ShareLink, browser.getDataString());
    }

    @Test
    public void aFailedPageOfThePlayStoreHomeIsAskedAgainOnTheNextScroll() {
        PlayStoreHomeActivity home = Robolectric.buildActivity(PlayStoreHomeActivity.class).setup().get();
        RecyclerView list = home.findViewById(R.id.albums);
        Host.waitFor(() -> home.mAdapter.getItemCount() == 12);
        String api = Config.videoApi;
        // Nothing listens on port 1, so the next page request fails; the progress bar going away
        // marks that failure as handled.
        Config.videoApi = "http://127.0.0.1:1/";
        try {
            list.scrollToPosition(11);
            Host.idle(50);
            Host.waitFor(() -> home.findViewById(R.id.progres).getVisibility() == View.GONE);
        } finally {
            Config.videoApi = api;
        }
        // Scrolling away and back to the end must ask the failed page again and not treat it as
        // the last one.
        list.scrollToPosition(0);
        Host.idle(50);
        list.scrollToPosition(11);
        Host.waitFor(() -> home.mAdapter.getItemCount() == 13);
    }

    @Test
    public void aFailedSettingsRequestIsAskedAgainAMinuteLaterWhileTheScreenLives() throws Exception {
        // Counts api.php requests and fails every one with a 500, so each attempt shows up as one
        // more in the counter.
        AtomicInteger asked = new AtomicInteger();
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/api.php", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try {
            Config.homeurl = "http://127.0.0.1:" + failing.getAddress().getPort() + "/";
            Host.grantPermissions();
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            Host.waitFor(() -> asked.get() > 0);
            Host.settle();
            // Settling without moving the clock brings no second request, so the retry waits on
            // looper time.
            assertEquals(1, asked.get());
            // A minute of looper time releases the delayed retry.
            Host.idle(60000);
            Host.waitFor(() -> asked.get() == 2);
            // After the activity is destroyed, a further minute brings no third request, so the
            // retry ends with the screen.
            controller.pause().stop().destroy();
            Host.settle();
            Host.idle(60000);
            Host.settle();
            assertEquals(2, asked.get());
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void anAdrunBroadcastStartsOneAdChainHoweverOftenTheScreenResumed() {
        Host.grantPermissions();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // isAdLoad turning true marks the point after which the ad chain is started by broadcasts.
        Host.waitFor(() -> Host.<Boolean>field(controller.get(), "isAdLoad"));
        // Two pause and resume cycles before the broadcast are the case where a chain could be
        // started once per resume.
        controller.pause().resume().pause().resume();
        Handler ads = MainActivity.mAdHandler;
        int[] posted = {0};
        // Messages from sendMessage, sendMessageDelayed and post all pass through
        // sendMessageAtTime, so this override counts each one queued on the handler.
        MainActivity.mAdHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message message, long uptimeMillis) {
                posted[0]++;
                return super.sendMessageAtTime(message, uptimeMillis);
            }
        };
        try {
            LocalBroadcastManager.getInstance(controller.get()).sendBroadcast(new Intent("adrun").putExtra("appkey", "foreground"));
            Host.idle(10);
            // Exactly one message for one broadcast, whatever the number of resumes before it.
            assertEquals(1, posted[0]);
        } finally {
            // The handler is static, so the real one is restored for later tests.
            MainActivity.mAdHandler = ads;
        }
    }

    @Test
    public void anotherVersionOnTheServerAsksForAnUpdate() throws Exception {
        // A version on the server that differs from the app's own leads MainActivity to show the
        // update dialog.
        Host.apiWith("version", "23");
        MainActivity main = Host.launch();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(main.getString(R.string.youAreNotUpdatedTitle), title.getText().toString());
    }

    @Test
    public void theSameVersionAsksForNoUpdate() {
        Host.launch();
        // Half a second lets the version check finish before checking that no dialog came up.
        Host.idle(500);
        assertFalse(ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
    }

    @Test
    public void tabsOpenTheirScreensAndBackReturnsToMoviesThenExitsOnASecondPress() {
        MainActivity main = Host.launch();
        main.findViewById(R.id.tvlay).performClick();
        Host.screen(main, TvChannelsFragment.class);
        main.findViewById(R.id.searchlay).performClick();
        Host.screen(main, FragSearch.class);
        main.findViewById(R.id.nowplaylay).performClick();
        Host.screen(main, FragNowPlay.class);
        // Back steps through the tabs in the order they were opened, except that the TV tab is not
        // returned to.
        main.onBackPressed();
        Host.screen(main, FragSearch.class);
        main.onBackPressed();
        Host.screen(main, FragMovies.class);
        // On Movies the first back only warns with a toast; the second finishes the activity.
        main.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theLaunchExtraOpensItsTab() {
        Host.grantPermissions();
        // Each launch extra value under the key mjtube is paired with the screen it should open.
        Object[][] tabs = {{"music", FragMusic.class}, {"video", FragVideo.class}, {"tv", TvChannelsFragment.class}, {"movie", FragMovies.class}};
        for (Object[] tab : tabs) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("mjtube", (String) tab[0]);
            MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            // asSubclass narrows the raw class to satisfy the Fragment bound of Host.screen.
            Host.screen(main, ((Class<?>) tab[1]).asSubclass(androidx.fragment.app.Fragment.class));
        }
    }

    @Test
    public void theFabMenuOpensDownloadsShareAboutAndRate() {
        MainActivity main = Host.launch();
        // Each menu item is reached only after the fab opens the menu again.
        main.findViewById(R.id.fab).performClick();
        main.findViewById(R.id.download).performClick();
        assertEquals(Downloads.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.fab).performClick();
        main.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent in EXTRA_INTENT, and the shared text is
        // Config.ShareLink.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Config.ShareLink, send.getStringExtra(Intent.EXTRA_TEXT));

        main.findViewById(R.id.fab).performClick();
        main.findViewById(R.id.about).performClick();
        AboutUsActivity about = Host.next(main, AboutUsActivity.class);
        assertEquals("Version " + BuildConfig.VERSION_NAME, ((TextView) about.findViewById(R.id.version)).getText().toString());

        main.findViewById(R.id.fab).performClick();
        main.findViewById(R.id.rating).performClick();
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Config.RateAppLink, rate.getDataString());
    }

    /** The Now playing tab, with the player told to play. */
    private static MainActivity nowPlaying() {
        MainActivity main = Host.launch();
        main.findViewById(R.id.nowplaylay).performClick();
        Host.screen(main, FragNowPlay.class);
        // Playing has to be asked for so a later pause shows as getPlayWhenReady turning false.
        main.mMusicPlayer.setPlayWhenReady(true);
        return main;
    }

    @Test
    public void aRingingCallPausesPlayback() {
        MainActivity main = nowPlaying();
        TelephonyManager telephony = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow telephony manager notifies the app's call listener; idling lets that callback
        // run.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        Host.idle(100);
        assertFalse(main.mMusicPlayer.getPlayWhenReady());
    }

    @Test
    public void connectivityComingBackAfterAPlayerErrorRetriesOnce() {
        MainActivity main = nowPlaying();
        main.onPlayerError(ExoPlaybackException.createForSource(new IOException("gone")));
        // The retry plays from FragNowPlay's static url and title lists, so they are filled after
        // the error.
        FragNowPlay.urlList.add(Host.SERVER + "media/video.mp4");
        FragNowPlay.titleList.add("360p");
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        RuntimeEnvironment.getApplication().sendBroadcast(change);
        Host.idle(100);
        // The first connectivity broadcast after the error loads nothing; only the second sets the
        // player to the added url.
        assertEquals(null, main.mMusicPlayer.getCurrentMediaItem());
        RuntimeEnvironment.getApplication().sendBroadcast(change);
        Host.idle(100);
        assertEquals(Host.SERVER + "media/video.mp4", main.mMusicPlayer.getCurrentMediaItem().playbackProperties.uri.toString());
    }
}
