/*
 * Robolectric tests for the home rows, category listings, search screen and Live TV of
 * MainActivity. Each test starts from Host.reset and opens the app either through open, which
 * builds a MainActivity on a named tab, or through Host.launch and a tab click. category opens the
 * first entry of a home row and pages its listing, after which rows are tapped for downloads or
 * playback and the started Downloads intent or the playing bundle is checked. One test also checks
 * that five copies of the YouTube duration reader give the same results.
 */
package com.daldelor.mjtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.daldelor.mjtube.Activity.Downloads;
import com.daldelor.mjtube.Activity.MainActivity;
import com.daldelor.mjtube.Fragments.LiveTv.TvChannelsFragment;
import com.daldelor.mjtube.Fragments.music.FragAlbums;
import com.daldelor.mjtube.Fragments.movies.FragMoviesView;
import com.daldelor.mjtube.Fragments.music.FragMusic;
import com.daldelor.mjtube.Fragments.search.FragSearch;
import com.daldelor.mjtube.Fragments.videos.FragVideo;
import com.daldelor.mjtube.Fragments.videos.FragVideoView;
import com.daldelor.mjtube.Utils.Config;
import com.daldelor.mjtube.Utils.Movie;
import com.daldelor.mjtube.playstoreActivity.PlayStoreHomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static final String VIDEO = Host.SERVER + "media/video.mp4";
    private static final String AUDIO = Host.SERVER + "media/audio.m4a";
    private static final String TV = Host.SERVER + "media/tv/index.m3u8";
    /**
     * Seven rows of the Punjabi category; the null is the untitled ad row between the fourth and
     * fifth songs.
     */
    private static final List<String> PUNJABI = Arrays.asList("Punjabi Song One", "Punjabi Song Two", "Punjabi Song Three",
            "Punjabi Song Four", null, "Punjabi Song Five", "Punjabi Song Six");

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    private static MainActivity open(String tab) {
        // Host.launch runs first; the returned activity is a second one built with the "mjtube"
        // extra naming the tab.
        Host.launch();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("mjtube", tab);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static RecyclerView list(Fragment screen, int id) {
        return screen.getView().findViewById(id);
    }

    private static Intent download(MainActivity main) {
        Intent intent = Host.started(main);
        assertEquals(Downloads.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Opens the first category of a home screen's row and waits for all its pages. */
    private static <T extends Fragment> T category(MainActivity main, Fragment home, int row, Class<T> type, int rows) {
        // The caller gives a row's list id; the tapped first category opens a screen of the given
        // type whose R.id.albums list is paged to the given count.
        RecyclerView categories = list(home, row);
        Host.rows(categories, 1);
        Host.tapRow(categories, 0, 0);
        T screen = Host.screen(main, type);
        Host.pageTo(list(screen, R.id.albums), rows);
        return screen;
    }

    @Test
    public void musicRowsLoadAndAnEmptyCategorySaysSo() {
        MainActivity main = open("music");
        FragMusic music = Host.screen(main, FragMusic.class);
        Host.rows(list(music, R.id.recycler_view), 1);
        // The Hindi row shows two categories and the English row one; the video tab's first row
        // then holds a category whose listing is empty, hence the toast.
        Host.rows(list(music, R.id.hindi_view), 2);
        Host.rows(list(music, R.id.english_view), 1);
        FragVideo videos = Host.screen(open("video"), FragVideo.class);
        Host.rows(list(videos, R.id.recycler_view), 1);
        Host.waitFor(() -> "sorry no data available for this category.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aVideoRowThatFailsToLoadStopsItsProgress() {
        Host.launch();
        // Nothing listens on port 1 of the loopback address, so every row's request fails.
        Config.homeurl = "http://127.0.0.1:1/";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("mjtube", "video");
        FragVideo videos = Host.screen(Robolectric.buildActivity(MainActivity.class, intent).setup().get(), FragVideo.class);
        // Each of the three progress views must go GONE after its row fails.
        for (int id : new int[]{R.id.punjabiprogres, R.id.bollywoodprogres, R.id.hollywoodprogres}) {
            Host.waitFor(() -> videos.getView().findViewById(id).getVisibility() == View.GONE);
        }
    }

    @Test
    public void theHindiVideoRowOpensItsCategoryAsHindi() {
        MainActivity main = open("video");
        RecyclerView hindi = list(Host.screen(main, FragVideo.class), R.id.hindi_view);
        Host.rows(hindi, 1);
        // Scrolled up from under the tab bar.
        ((View) hindi.getParent().getParent()).scrollTo(0, hindi.getTop());
        Host.tapRow(hindi, 0, 0);
        // A category opened from the Hindi row carries "Hindi" as its musicType argument.
        assertEquals("Hindi", Host.screen(main, FragVideoView.class).getArguments().getString("musicType"));
    }

    @Test
    public void songsPageRefreshAndShowTheirDurations() {
        MainActivity main = open("music");
        FragAlbums songs = category(main, Host.screen(main, FragMusic.class), R.id.recycler_view, FragAlbums.class, 7);
        assertEquals(PUNJABI, Host.titles(songs));
        List<Movie> rows = Host.field(songs, "mMovieList");
        // Durations are stored formatted; index 3 is expected to end in seconds "45" after its
        // "mm:" prefix.
        assertEquals("04:13", rows.get(0).getDuration());
        assertEquals("45", rows.get(3).getDuration().substring(3));
        songs.onRefresh();
        Host.pageTo(list(songs, R.id.albums), 7);
        assertEquals(PUNJABI, Host.titles(songs));
    }

    @Test
    public void everyDurationReaderPutsBackTheZeroPartsAndCountsPastTwelveHours() {
        List<Function<String, String>> readers = Arrays.asList(FragAlbums::convertYouTubeDuration,
                FragVideoView::convertYouTubeDuration, FragSearch::convertYouTubeDuration,
                FragMoviesView::convertYouTubeDuration, PlayStoreHomeActivity::convertYouTubeDuration);
        for (Function<String, String> read : readers) {
            // Zero parts are filled in: "PT5M" gives "05:00", "PT1H5S" keeps the zero minutes as
            // "01:00:05", and "PT13H2M3S" stays 13 hours rather than wrapping.
            assertEquals("05:00", read.apply("PT5M"));
            assertEquals("01:00:00", read.apply("PT1H"));
            assertEquals("01:00:05", read.apply("PT1H5S"));
            assertEquals("12:00:00", read.apply("PT12H"));
            assertEquals("13:02:03", read.apply("PT13H2M3S"));
            assertEquals("00:00", read.apply("P0D"));
        }
    }

    @Test
    public void aSongPlaysAsAudioAtItsPlaceInTheQueueAndDownloadsInAChosenQuality() {
        MainActivity main = open("music");
        FragAlbums songs = category(main, Host.screen(main, FragMusic.class), R.id.recycler_view, FragAlbums.class, 7);
        Host.tapRow(list(songs, R.id.albums), 0, R.id.download);
        Button format = (Button) Host.formats().getChildAt(0);
        // The first format offered for a song is "128 kbps", and its download has the mime "m4a".
        assertEquals("128 kbps", format.getText().toString());
        format.performClick();
        Intent intent = download(main);
        assertEquals(AUDIO, intent.getStringExtra("url"));
        assertEquals("m4a", intent.getStringExtra("mime"));
        ShadowDialog.getLatestDialog().dismiss();

        // Row 5 is "Punjabi Song Five", after the untitled row at index 4.
        Host.tapRow(list(songs, R.id.albums), 5, R.id.thumbnail);
        Bundle playing = Host.playing(main);
        assertEquals(AUDIO, playing.getString("url"));
        assertEquals("128 kbps", playing.getString("type"));
        assertEquals("vid005", playing.getString("videoId"));
        // The queue leaves the ad row out, so the fifth song is at 4.
        assertEquals(4, playing.getInt("position"));
    }

    @Test
    public void aVideoCategoryPagesPlaysAtItsPlaceAndDownloads() {
        MainActivity main = open("video");
        FragVideoView videos = category(main, Host.screen(main, FragVideo.class), R.id.recycler_view, FragVideoView.class, 7);
        assertEquals(PUNJABI, Host.titles(videos));
        Host.tapRow(list(videos, R.id.albums), 0, R.id.download);
        Button format = (Button) Host.formats().getChildAt(0);
        format.performClick();
        assertEquals(format.getText().toString(), download(main).getStringExtra("type"));
        ShadowDialog.getLatestDialog().dismiss();

        // Row 6 is "Punjabi Song Six", played as VIDEO in "240p" at queue position 5.
        Host.tapRow(list(videos, R.id.albums), 6, R.id.thumbnail);
        Bundle playing = Host.playing(main);
        assertEquals(VIDEO, playing.getString("url"));
        assertEquals("240p", playing.getString("type"));
        assertEquals(5, playing.getInt("position"));
    }

    @Test
    public void anUnknownVideoSaysItCannotPlay() {
        MainActivity main = Host.launch();
        // An id the server does not know gives the toast, and the frame keeps showing FragMovies.
        main.getVideoPlaySize("nope", "", "Nothing", "", "", 0);
        Host.waitFor(() -> "There are some problem. Please try after some.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof com.daldelor.mjtube.Fragments.movies.FragMovies);
    }

    private static FragSearch search(MainActivity main) {
        // The search button opens FragSearch in place of the current screen.
        main.findViewById(R.id.searchlay).performClick();
        return Host.screen(main, FragSearch.class);
    }

    @Test
    public void trendingShowsOnOpenAndPages() {
        MainActivity main = Host.launch();
        FragSearch search = search(main);
        // 12 videos, an ad row before the fifth and the ninth of the first page of 10.
        Host.pageTo(list(search, R.id.albums), 14);
        assertEquals(14, Host.titles(search).size());
    }

    @Test
    public void aRefreshAfterASearchPagesOnThroughTrending() {
        MainActivity main = Host.launch();
        FragSearch search = search(main);
        // The first trending page shows 12 rows before the search replaces them with two English
        // songs.
        Host.rows(list(search, R.id.albums), 12);
        ((SearchView) search.getView().findViewById(R.id.search)).setQuery("english", true);
        Host.waitFor(() -> Host.titles(search).equals(Arrays.asList("English Song One", "English Song Two")));
        // The refresh after a search goes back to trending, which must page on from 12 rows to 14.
        search.onRefresh();
        Host.rows(list(search, R.id.albums), 12);
        Host.pageTo(list(search, R.id.albums), 14);
        // The player pages on from the list that the row came from.
        Host.tapRow(list(search, R.id.albums), 13, R.id.thumbnail);
        assertTrue(Host.playing(main).getString("youtubeUrl").contains("chart=mostPopular"));
    }

    @Test
    public void keywordSearchSuggestsAndFindsAndAResultPlaysAndDownloads() {
        MainActivity main = Host.launch();
        FragSearch search = search(main);
        SearchView box = search.getView().findViewById(R.id.search);
        EditText text = box.findViewById(R.id.search_src_text);
        // Typing "hindi" gives two suggestions; choosing the second searches for it, leaving only
        // "Hindi Song Two".
        text.setText("hindi");
        ListView suggestions = search.getView().findViewById(R.id.searchlist);
        Host.waitFor(() -> suggestions.getCount() == 2);
        suggestions.performItemClick(suggestions, 1, 1);
        Host.waitFor(() -> Host.titles(search).equals(Arrays.asList("Hindi Song Two")));

        box.setQuery("english", true);
        Host.waitFor(() -> Host.titles(search).equals(Arrays.asList("English Song One", "English Song Two")));
        Host.tapRow(list(search, R.id.albums), 1, R.id.download);
        Button audio = null;
        LinearLayout formats = Host.formats();
        // The last format button whose label starts with "Audio" is kept; here it is "Audio 160
        // kbps".
        for (int i = 0; i < formats.getChildCount(); i++) {
            if (((Button) formats.getChildAt(i)).getText().toString().startsWith("Audio")) {
                audio = (Button) formats.getChildAt(i);
            }
        }
        assertEquals("Audio 160 kbps", audio.getText().toString());
        audio.performClick();
        assertEquals(AUDIO, download(main).getStringExtra("url"));
        ShadowDialog.getLatestDialog().dismiss();
        Host.tapRow(list(search, R.id.albums), 1, R.id.thumbnail);
        Bundle playing = Host.playing(main);
        assertEquals("vid010", playing.getString("videoId"));
        assertEquals(1, playing.getInt("position"));
    }

    @Test
    public void aPastedLinkShowsItsVideoWhoseImagePlaysAndWhoseDownloadOffersFormats() {
        MainActivity main = Host.launch();
        FragSearch search = search(main);
        SearchView address = search.getView().findViewById(R.id.search_address);
        // A short link with a query string must open a dialog for vid007, showing its image and
        // title.
        address.setQuery("https://youtu.be/vid007?feature=share", true);
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.videoImage) != null);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Hindi Song One", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        LinearLayout formats = dialog.findViewById(R.id.dialog_lay);
        // The format buttons stay hidden until the dialog's download button is pressed.
        assertEquals(View.GONE, formats.getVisibility());
        dialog.findViewById(R.id.download).performClick();
        assertEquals(View.VISIBLE, formats.getVisibility());
        ((Button) formats.getChildAt(0)).performClick();
        assertEquals(VIDEO, download(main).getStringExtra("url"));
        ((ImageView) dialog.findViewById(R.id.videoImage)).performClick();
        Bundle playing = Host.playing(main);
        assertEquals("360p", playing.getString("type"));
        assertEquals("vid007", playing.getString("videoId"));
    }

    /** The Live TV tab with its first page of channels shown. */
    private static TvChannelsFragment tvFirstPage(MainActivity main) {
        main.findViewById(R.id.tvlay).performClick();
        TvChannelsFragment tv = Host.screen(main, TvChannelsFragment.class);
        // The first Live TV page shows five channels.
        Host.rows(list(tv, R.id.albums), 5);
        assertEquals(5, Host.titles(tv).size());
        return tv;
    }

    @Test
    public void aTvPageThatFailsIsAskedForAgain() {
        MainActivity main = Host.launch();
        TvChannelsFragment tv = tvFirstPage(main);
        RecyclerView channels = list(tv, R.id.albums);
        // With the app pointed at an unreachable port, reaching row 4 asks for the next page,
        // which fails and hides the progress view.
        Config.homeurl = "http://127.0.0.1:1/";
        channels.scrollToPosition(4);
        Host.idle(50);
        Host.waitFor(() -> main.mProgress.getVisibility() == View.GONE);
        // With the server restored, scrolling back to the top and paging again must reach seven
        // rows.
        Config.homeurl = Host.SERVER;
        channels.scrollToPosition(0);
        Host.idle(50);
        Host.pageTo(channels, 7);
    }

    @Test
    public void tvSearchResultsAreNotFollowedByChannelPages() {
        TvChannelsFragment tv = tvFirstPage(Host.launch());
        ((SearchView) tv.getView().findViewById(R.id.search_movie)).setQuery("one", true);
        // The search finds five channels and an untitled row; paging afterwards must not append
        // more channels.
        List<String> found = Arrays.asList("News One", "Sports One", "Music One", "Kids One", null, "Movies One");
        Host.waitFor(() -> Host.titles(tv).equals(found));
        Host.pageTo(list(tv, R.id.albums), 6);
        assertEquals(found, Host.titles(tv));
    }

    @Test
    public void liveTvPagesRefreshesSearchesAndPlaysAChannel() {
        MainActivity main = Host.launch();
        main.findViewById(R.id.tvlay).performClick();
        TvChannelsFragment tv = Host.screen(main, TvChannelsFragment.class);
        Host.pageTo(list(tv, R.id.albums), 7);
        // Seven rows, with an untitled row at index 3, after both channel pages.
        assertEquals(Arrays.asList("News One", "Sports One", "Music One", null, "News Two", "Kids One", "Movies One"), Host.titles(tv));
        tv.onRefresh();
        Host.pageTo(list(tv, R.id.albums), 7);
        SearchView box = tv.getView().findViewById(R.id.search_movie);
        box.setQuery("zzz", true);
        Host.waitFor(() -> "sorry no data found.".equals(ShadowToast.getTextOfLatestToast()));
        box.setQuery("news", true);
        Host.waitFor(() -> Host.titles(tv).equals(Arrays.asList("News One", "News Two")));
        // Row 1 after the "news" search is "News Two"; tapping its card plays the TV url with "tv"
        // set to the string "true".
        Host.tapRow(list(tv, R.id.albums), 1, R.id.card_view);
        Bundle playing = Host.playing(main);
        assertEquals(TV, playing.getString("url"));
        assertEquals("true", playing.getString("tv"));
    }
}
