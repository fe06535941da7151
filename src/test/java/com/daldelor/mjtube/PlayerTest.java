/*
 * Robolectric tests for the now-playing screen, FragNowPlay, and the ExoPlayer kept in
 * MainActivity.mMusicPlayer. playSong must run first in every test: it opens the music tab, plays
 * the first song of the first category, and sets controller, main and player, which the helpers
 * and tests then use. The tests press the player's buttons, drag on its area, answer its dialogs
 * and start its notification service, then check the player's url, position, repeat mode, volume,
 * brightness and the started Downloads intent. Static FragNowPlay fields such as
 * mCurrentSongIndex, titleList, urlList, isRetry and mUrl are read and written directly between
 * steps.
 */
package com.daldelor.mjtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.daldelor.mjtube.Activity.Downloads;
import com.daldelor.mjtube.Activity.MainActivity;
import com.daldelor.mjtube.Fragments.music.FragAlbums;
import com.daldelor.mjtube.Fragments.music.FragMusic;
import com.daldelor.mjtube.Fragments.player.FragNowPlay;
import com.daldelor.mjtube.PlayerController.AppPreferences;
import com.daldelor.mjtube.PlayerController.Constants;
import com.daldelor.mjtube.Utils.Movie;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.exoplayer2.Player;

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

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Urls the player or a download is expected to use for video and audio streams.
     */
    private static final String VIDEO = Host.SERVER + "media/video.mp4";
    private static final String AUDIO = Host.SERVER + "media/audio.m4a";
    /**
     * Kept so tests can drive the activity's lifecycle, such as pause and newIntent.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private FragNowPlay player;

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    /** Plays the first song of the first music category, from its first page. */
    private void playSong() {
        // Host.launch comes first; the activity used afterwards is a second MainActivity built
        // with the "mjtube" extra set to "music".
        Host.launch();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("mjtube", "music");
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
        RecyclerView categories = Host.screen(main, FragMusic.class).getView().findViewById(R.id.recycler_view);
        Host.rows(categories, 1);
        // Tapping the first category opens FragAlbums, whose sixth row must appear before the
        // first song is tapped.
        Host.tapRow(categories, 0, 0);
        RecyclerView songs = Host.screen(main, FragAlbums.class).getView().findViewById(R.id.albums);
        Host.rows(songs, 6);
        Host.tapRow(songs, 0, R.id.thumbnail);
        player = Host.screen(main, FragNowPlay.class);
        // Playback is ready only when the player knows the track's duration and the quality titles
        // have arrived.
        Host.waitFor(() -> main.mMusicPlayer.getDuration() > 0 && FragNowPlay.titleList.size() > 0);
    }

    private List<Movie> queue() {
        // The play queue, read by name through Host.field.
        return Host.field(player, "mMovieList");
    }

    private String text(int id) {
        return ((TextView) player.getView().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        player.getView().findViewById(id).performClick();
        // The short idle lets work posted by the click run before the test reads the player.
        Host.idle(10);
    }

    @Test
    public void playPauseSeekAndShowTheTimes() {
        playSong();
        assertEquals(AUDIO, main.mMusicPlayer.getCurrentMediaItem().playbackProperties.uri.toString());
        assertTrue(main.mMusicPlayer.getPlayWhenReady());
        // Each press of play toggles playWhenReady, starting from true.
        click(R.id.play);
        assertFalse(main.mMusicPlayer.getPlayWhenReady());
        click(R.id.play);
        assertTrue(main.mMusicPlayer.getPlayWhenReady());

        // Pausing first keeps the position still between reads, so next and previous are checked
        // as jumps of 15000 ms forward and back, within 100 ms.
        click(R.id.play);
        long at = main.mMusicPlayer.getCurrentPosition();
        click(R.id.next);
        assertEquals(at + 15000, main.mMusicPlayer.getCurrentPosition(), 100);
        click(R.id.previous);
        assertEquals(at, main.mMusicPlayer.getCurrentPosition(), 100);
        SeekBar bar = player.getView().findViewById(R.id.song_seek);
        // Progress 50 is expected to seek to half the duration, within 500 ms, once tracking
        // stops.
        bar.setProgress(50);
        player.onStopTrackingTouch(bar);
        assertEquals(main.mMusicPlayer.getDuration() / 2, main.mMusicPlayer.getCurrentPosition(), 500);
        click(R.id.play);
        Host.idle(300);
        // After play resumes, both the elapsed label and the negative remaining label are expected
        // to begin with "0:1".
        assertTrue(text(R.id.start_time), text(R.id.start_time).startsWith("0:1"));
        assertTrue(text(R.id.total_time), text(R.id.total_time).startsWith("-0:1"));
    }

    @Test
    public void nextAndPreviousWalkTheQueueAndTheNextPageIsFetchedNearItsEnd() {
        playSong();
        // The first page gives five queued songs; moving to the next song fetches the next page,
        // growing the queue to six.
        assertEquals(5, queue().size());
        click(R.id.nextSong);
        Host.waitFor(() -> queue().size() == 6);
        assertEquals(1, FragNowPlay.mCurrentSongIndex);
        assertEquals("Punjabi Song Two", text(R.id.song_title));
        // Two presses back from index 1 go to 0 and then wrap to 5, the last song, "Punjabi Song
        // Six".
        click(R.id.prevsong);
        click(R.id.prevsong);
        assertEquals(5, FragNowPlay.mCurrentSongIndex);
        assertEquals("Punjabi Song Six", text(R.id.song_title));
        Host.waitFor(() -> AUDIO.equals(main.mMusicPlayer.getCurrentMediaItem().playbackProperties.uri.toString()));
    }

    @Test
    public void theEndOfATrackPlaysTheNextInTheSameKindOfStream() {
        playSong();
        // Seeking to 300 ms before the end lets the track finish, so the next one, index 1, starts
        // as audio like the last.
        main.mMusicPlayer.seekTo(main.mMusicPlayer.getDuration() - 300);
        Host.waitFor(() -> FragNowPlay.mCurrentSongIndex == 1);
        Host.waitFor(() -> AUDIO.equals(main.mMusicPlayer.getCurrentMediaItem().playbackProperties.uri.toString()));
        // A 480p video is a video, though "480p" holds "48".
        main.mMusicType = "480p";
        // With the type set to "480p" the next track, index 2, must be the VIDEO url.
        Host.waitFor(() -> main.mMusicPlayer.getDuration() > 0);
        main.mMusicPlayer.seekTo(main.mMusicPlayer.getDuration() - 300);
        Host.waitFor(() -> FragNowPlay.mCurrentSongIndex == 2);
        Host.waitFor(() -> VIDEO.equals(main.mMusicPlayer.getCurrentMediaItem().playbackProperties.uri.toString()));
    }

    @Test
    public void qualityChangesReplayTheTrackAndDownloadOffersThem() {
        playSong();
        click(R.id.quality);
        AlertDialog quality = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the quality dialog is "Audio 160 kbps"; choosing it sets mMusicType to that
        // label.
        assertEquals("Audio 160 kbps", quality.getListView().getAdapter().getItem(1));
        quality.getListView().performItemClick(null, 1, 1);
        Host.idle(10);
        assertEquals("Audio 160 kbps", main.mMusicType);

        click(R.id.download);
        AlertDialog download = (AlertDialog) ShadowDialog.getLatestDialog();
        download.getListView().performItemClick(null, 0, 0);
        Host.idle(10);
        // Picking the first format may close the dialog or leave it open; in the second case the
        // positive button confirms it.
        if (download.isShowing()) {
            download.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.idle(10);
        }
        Intent intent = Host.started(main);
        assertEquals(Downloads.class.getName(), intent.getComponent().getClassName());
        assertEquals(AUDIO, intent.getStringExtra("url"));
        // The download uses the m4a url but is expected to carry the mime "mp3".
        assertEquals("mp3", intent.getStringExtra("mime"));
    }

    @Test
    public void aQueuedTrackIsWhatTheDownloadButtonOffersBeforeItsQualitiesArrive() {
        playSong();
        main.mMusicType = "360p";
        click(R.id.nextSong);
        Host.waitFor(() -> VIDEO.equals(main.mMusicPlayer.getCurrentMediaItem().playbackProperties.uri.toString())
                && FragNowPlay.titleList.size() > 0);
        // Emptying the quality lists copies the state before a track's qualities arrive; the
        // download dialog must still offer the queued VIDEO url.
        FragNowPlay.urlList.clear();
        FragNowPlay.titleList.clear();
        click(R.id.download);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(VIDEO, Host.started(main).getStringExtra("url"));
    }

    @Test
    public void leavingThePlayerHandsTheWindowBackTheSystemBrightness() {
        playSong();
        // A system brightness of 102 out of 255 is 0.4, the window brightness expected once the
        // activity pauses.
        Settings.System.putInt(main.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
        controller.pause();
        assertEquals(0.4f, main.getWindow().getAttributes().screenBrightness, 0.001);
    }

    @Test
    public void repeatOneIsToggledAndKept() {
        playSong();
        click(R.id.repeat);
        assertEquals("Repeat on", ShadowToast.getTextOfLatestToast());
        assertEquals(Player.REPEAT_MODE_ONE, main.mMusicPlayer.getRepeatMode());
        // Repeat on is stored as "repeat" in the "player" preferences, beside setting
        // REPEAT_MODE_ONE.
        assertTrue(main.getSharedPreferences("player", Context.MODE_PRIVATE).getBoolean("repeat", false));
        click(R.id.repeat);
        assertEquals("Repeat off", ShadowToast.getTextOfLatestToast());
        assertEquals(Player.REPEAT_MODE_OFF, main.mMusicPlayer.getRepeatMode());
    }

    @Test
    public void theVolumeBarAndKeysSetTheMusicVolume() {
        // After the first run's help overlay, which holds the keys while it shows.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("Tap_menu", true).commit();
        playSong();
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        ((SeekBar) player.getView().findViewById(R.id.volumeseek)).setProgress(3);
        // Setting the volume bar to 3 sets the music stream to 3, and a volume-up key raises it by
        // one step to 4.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * One down, ten moves and one up, each move a tenth of the way with 10 ms idled before it;
     * from 0.8h to 0.2h the fifth move is at 0.5h. The final 500 ms idle lets the gesture's
     * effects land.
     */
    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int step = 1; step <= 10; step++) {
            Host.idle(10);
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 10, fromY + (toY - fromY) * step / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
        Host.idle(500);
    }

    @Test
    public void dragsOnThePlayerSetBrightnessOnTheLeftVolumeOnTheRightAndSeekAcross() {
        playSong();
        AppPreferences preferences = new AppPreferences(main, Constants.BASE_PREF);
        // -100 is the stored brightness before any drag.
        assertEquals(-100.0F, preferences.getFloat(Constants.BRIGHTNESS_FLOAT_PREF), 0);
        View area = player.getView().findViewById(R.id.playnow);
        float w = area.getWidth(), h = area.getHeight();
        // An upward drag on the left quarter raises brightness, stores it, and applies the same
        // value to the window.
        drag(area, w / 4, h * .8f, w / 4, h * .2f);
        float brightness = preferences.getFloat(Constants.BRIGHTNESS_FLOAT_PREF);
        assertTrue(brightness > 0);
        assertEquals(brightness, main.getWindow().getAttributes().screenBrightness, 0.01);

        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        ((SeekBar) player.getView().findViewById(R.id.volumeseek)).setProgress(0);
        drag(area, w * 3 / 4, h * .8f, w * 3 / 4, h * .2f);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0);
        assertEquals(brightness, preferences.getFloat(Constants.BRIGHTNESS_FLOAT_PREF), 0);

        // Paused so only the drag moves the position; the drag covers a tenth of the width, from
        // 0.1w to 0.2w.
        main.mMusicPlayer.setPlayWhenReady(false);
        long before = main.mMusicPlayer.getCurrentPosition();
        drag(area, w * .1f, h / 2, w * .2f, h / 2);
        // A swipe across the whole width moves HelperUtils.SECOUND_TO_SPLIT ms, so a tenth of it 10 s.
        assertEquals(before + 10000, main.mMusicPlayer.getCurrentPosition(), 1500);
    }

    @Test
    public void aTapOnThePlayerShowsOrHidesTheControls() {
        playSong();
        View area = player.getView().findViewById(R.id.playnow);
        View controls = player.getView().findViewById(R.id.bottomlay);
        int shown = controls.getVisibility();
        // A drag that starts and ends at the centre is a tap, and must flip the controls'
        // visibility.
        drag(area, area.getWidth() / 2f, area.getHeight() / 2f, area.getWidth() / 2f, area.getHeight() / 2f);
        assertNotEquals(shown, controls.getVisibility());
    }

    @Test
    public void theHelpOverlayShowsOnTheFirstPlay() {
        playSong();
        // On the first play the "Tap_menu" preference is set and a TapTargetView is added
        // somewhere under the window's decor view.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("Tap_menu", false));
        assertTrue(overlay((ViewGroup) main.getWindow().getDecorView()));
    }

    /**
     * Depth-first search of the view tree for a TapTargetView; true at the first found.
     */
    private static boolean overlay(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TapTargetView || child instanceof ViewGroup && overlay((ViewGroup) child)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theNotificationControlsThePlayerAndItsTapReturnsToIt() throws Exception {
        playSong();
        ServiceController<FragNowPlay.MusicPlayerNotificationService> service = Robolectric.buildService(
                FragNowPlay.MusicPlayerNotificationService.class, new Intent("action.startforeground")).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        Intent tap = shadowOf(notification.contentIntent).getSavedIntents()[0];
        assertEquals("player", tap.getStringExtra("screen"));

        // Each action gets a new start id; play pauses the playing song, next moves to index 1,
        // prev back to 0, and stop makes the service stop itself.
        service.withIntent(new Intent("action.play")).startCommand(0, 2);
        assertFalse(main.mMusicPlayer.getPlayWhenReady());
        service.withIntent(new Intent("action.next")).startCommand(0, 3);
        assertEquals(1, FragNowPlay.mCurrentSongIndex);
        service.withIntent(new Intent("action.prev")).startCommand(0, 4);
        assertEquals(0, FragNowPlay.mCurrentSongIndex);
        service.withIntent(new Intent("action.stop")).startCommand(0, 5);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // Back leaves the player for FragAlbums; delivering the notification's intent while paused
        // and then resuming must bring FragNowPlay back.
        main.onBackPressed();
        Host.screen(main, FragAlbums.class);
        controller.pause().newIntent(tap).resume();
        Host.screen(main, FragNowPlay.class);
    }

    @Test
    public void afterAnErrorHlsIsPreparedAgainAndOtherStreamsOnlyOnce() {
        playSong();
        // With isRetry set, the retry gives up with a toast; with an HLS url it prepares that url
        // again.
        FragNowPlay.isRetry = true;
        FragNowPlay.onErrorRetry();
        assertEquals("Please try later.", ShadowToast.getTextOfLatestToast());
        FragNowPlay.mUrl = Host.SERVER + "media/tv/index.m3u8";
        main.mMusicPlayer.setPlayWhenReady(true);
        FragNowPlay.onErrorRetry();
        assertEquals(FragNowPlay.mUrl, main.mMusicPlayer.getCurrentMediaItem().playbackProperties.uri.toString());
    }
}
