/*
 * Robolectric tests for the movie screens: each test opens one movie listing through
 * Host.movieSource or MainActivity.displayViewOther, pages its R.id.albums list and checks the
 * shown titles. Taps on a row's download or thumbnail view are followed to their outcome: a
 * started Downloads activity with its extras, a toast, or the url handed to the player. Host.reset
 * runs before every test, and some tests then set the static Config.homeurl through
 * Host.failingOnce so that one page request fails and the screen's retry can be observed. The
 * private helpers hold no state; each takes the screen whose view is already created.
 */
package com.daldelor.mjtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.daldelor.mjtube.Activity.Downloads;
import com.daldelor.mjtube.Activity.MainActivity;
import com.daldelor.mjtube.Activity.MyDownloadService;
import com.daldelor.mjtube.Fragments.movies.FragAllMovies;
import com.daldelor.mjtube.Fragments.movies.FragMoviesView;
import com.daldelor.mjtube.Fragments.movies.FragNewMovies;
import com.daldelor.mjtube.Fragments.movies.FragWebMovies;
import com.daldelor.mjtube.Fragments.movies.LatestMovies;
import com.daldelor.mjtube.Fragments.movies.WatchVideoFragment;
import com.daldelor.mjtube.Utils.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoviesTest {
    /**
     * The plain media url that downloads and most plays are expected to resolve to, built on
     * Host.SERVER.
     */
    private static final String VIDEO = Host.SERVER + "media/video.mp4";
    /** The scraped players are named with https, on the stand-in's TLS port, as the screens cut them from "https". */
    private static final String SCRAPED = "https://localhost:8643/media/video.mp4";

    @Before
    public void setUp() throws Exception {
        // Runs before each test, ahead of any screen or Config.homeurl change that the test makes.
        Host.reset();
    }

    private static RecyclerView list(Fragment screen) {
        // Every movie screen here keeps its rows in R.id.albums; getView() is null until the
        // fragment's view exists, so callers pass a screen that Host has already shown.
        return screen.getView().findViewById(R.id.albums);
    }

    private static List<String> titles(Fragment screen) {
        return Host.titles(screen);
    }

    private static void search(Fragment screen, String text) {
        ((SearchView) screen.getView().findViewById(R.id.search_movie)).setQuery(text, true);
    }

    private static Intent download(Fragment screen) {
        // Host.started gives the activity launched from the screen; asserting Downloads first
        // means callers read extras only from a download request.
        Intent intent = Host.started(screen.getActivity());
        assertEquals(Downloads.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void webMoviesPageAndRefresh() throws Exception {
        // Source 0 is the web movies listing; the other tests use 1 to 5 for latest, new, all,
        // watch and trailer listings.
        FragWebMovies screen = Host.movieSource(0, FragWebMovies.class);
        List<String> all = List.of("Web Movie One", "Web Movie Two", "Web Movie Three");
        Host.pageTo(list(screen), 3);
        assertEquals(all, titles(screen));
        // The refresh clears the rows at once, as the next assertion checks, and reloads them
        // later, hence the wait for the same three titles.
        screen.onRefresh();
        assertEquals(List.of(), titles(screen));
        Host.waitFor(() -> titles(screen).equals(all));
    }

    @Test
    public void webMoviePlaysItsRedirectAndDownloadsButNotHls() throws Exception {
        FragWebMovies screen = Host.movieSource(0, FragWebMovies.class);
        Host.pageTo(list(screen), 3);
        // Row 1 must not start a download: the toast tells the user to play it instead, and no
        // Downloads intent is read for it.
        Host.tapRow(list(screen), 1, R.id.download);
        Host.waitFor(() -> "This movie is not available for download.Click play to watch.".equals(ShadowToast.getTextOfLatestToast()));
        Host.tapRow(list(screen), 0, R.id.download);
        Intent intent = download(screen);
        assertEquals(VIDEO, intent.getStringExtra("url"));
        assertEquals("Web Movie One", intent.getStringExtra("title"));
        assertEquals("mp4", intent.getStringExtra("mime"));
        // Playing row 0 hands the player VIDEO, the same url the download got, so both paths
        // follow the row's redirect.
        Host.tapRow(list(screen), 0, R.id.thumbnail);
        assertEquals(VIDEO, Host.playing(screen.getActivity()).getString("url"));
    }

    @Test
    public void aWebMoviesPageThatFailsIsAskedForAgainOnTheNextScroll() throws Exception {
        // The first request whose url contains "searchQuery=1" is the one named to fail, so the
        // next page after the first two rows comes back as an error.
        Config.homeurl = Host.failingOnce("searchQuery=1");
        FragWebMovies screen = Host.movieSource(0, FragWebMovies.class);
        Host.rows(list(screen), 2);
        // isLoading stays true after the failed page; the scroll below must request that page
        // again, after which all three titles show.
        Host.waitFor(() -> Host.<Boolean>field(screen, "isLoading"));
        Host.scrolled(list(screen));
        Host.waitFor(() -> titles(screen).equals(List.of("Web Movie One", "Web Movie Two", "Web Movie Three")));
    }

    @Test
    public void latestMovieSearchResultsAreNotFollowedByLatestPages() throws Exception {
        // The second latest page is the one named to fail, leaving a page request pending when the
        // search is submitted.
        Config.homeurl = Host.failingOnce("currentpage=2");
        LatestMovies screen = Host.movieSource(1, LatestMovies.class);
        Host.rows(list(screen), 2);
        Host.waitFor(() -> Host.<Boolean>field(screen, "isLoading"));
        search(screen, "movie");
        // The search gives six rows; reaching the last of them (position 5) must not append
        // latest-movie pages, so the titles stay equal to the search result.
        Host.waitFor(() -> titles(screen).size() == 6);
        List<String> found = titles(screen);
        list(screen).scrollToPosition(5);
        Host.settle();
        assertEquals(found, titles(screen));
    }

    @Test
    public void latestMoviesPageSearchAndSayWhenNothingIsFound() throws Exception {
        LatestMovies screen = Host.movieSource(1, LatestMovies.class);
        Host.pageTo(list(screen), 5);
        // A query with no match shows the toast; " five ", with spaces around it, is still
        // expected to find only "Latest Movie Five".
        search(screen, "zzz");
        Host.waitFor(() -> "sorry no data found.".equals(ShadowToast.getTextOfLatestToast()));
        search(screen, " five ");
        Host.waitFor(() -> titles(screen).equals(List.of("Latest Movie Five")));
    }

    @Test
    public void latestMovieDownloadsAndPlaysScraped() throws Exception {
        LatestMovies screen = Host.movieSource(1, LatestMovies.class);
        Host.pageTo(list(screen), 5);
        Host.tapRow(list(screen), 1, R.id.download);
        // Row 1 downloads from VIDEO while row 0 plays SCRAPED, so for latest movies download and
        // play resolve the url in different ways.
        assertEquals(VIDEO, download(screen).getStringExtra("url"));
        Host.tapRow(list(screen), 0, R.id.thumbnail);
        assertEquals(SCRAPED, Host.playing(screen.getActivity()).getString("url"));
    }

    @Test
    public void newMoviesPageRefreshPlayAndDownload() throws Exception {
        FragNewMovies screen = Host.movieSource(2, FragNewMovies.class);
        List<String> all = List.of("New Movie One", "New Movie Two", "New Movie Three");
        Host.pageTo(list(screen), 3);
        assertEquals(all, titles(screen));
        // After a refresh the new-movies list starts empty and must page back to the same three
        // titles before rows are tapped.
        screen.onRefresh();
        assertEquals(List.of(), titles(screen));
        Host.pageTo(list(screen), 3);
        assertEquals(all, titles(screen));
        Host.tapRow(list(screen), 0, R.id.download);
        assertEquals(VIDEO, download(screen).getStringExtra("url"));
        Host.tapRow(list(screen), 1, R.id.thumbnail);
        assertEquals(VIDEO, Host.playing(screen.getActivity()).getString("url"));
    }

    @Test
    public void newMoviesOpenedOnAnotherListingPageAndRefreshThatListing() {
        MainActivity main = Host.launch();
        Bundle args = new Bundle();
        // The title and url arguments point screen 9 at the all-movies listing, so the
        // FragNewMovies it opens shows "All Movie" titles, and a refresh must reload that listing
        // rather than new movies.
        args.putString("title", "9.New Movies");
        args.putString("url", Host.SERVER + "movies/all");
        main.displayViewOther(9, args);
        FragNewMovies screen = Host.screen(main, FragNewMovies.class);
        List<String> all = List.of("All Movie One", "All Movie Two", "All Movie Three");
        Host.pageTo(list(screen), 3);
        assertEquals(all, titles(screen));
        screen.onRefresh();
        Host.pageTo(list(screen), 3);
        assertEquals(all, titles(screen));
    }

    @Test
    public void allMoviesPageSearchAndResolveThroughThreeSteps() throws Exception {
        FragAllMovies screen = Host.movieSource(3, FragAllMovies.class);
        Host.pageTo(list(screen), 3);
        search(screen, "two");
        // The search narrows the three rows to "All Movie Two", which becomes row 0 for the taps
        // below.
        Host.waitFor(() -> titles(screen).equals(List.of("All Movie Two")));
        Host.tapRow(list(screen), 0, R.id.download);
        Intent request = download(screen);
        assertEquals(SCRAPED, request.getStringExtra("url"));
        // Clearing the started services makes getNextStartedService return the one that the
        // Downloads activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        Robolectric.buildActivity(Downloads.class, request).setup();
        // The download service is created and started with flags 0 and start id 1, the request
        // Downloads passed on.
        Robolectric.buildService(MyDownloadService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        // The saved name is the title with "video.mp4" appended, inside an "MJ Tube" folder of the
        // app's external files dir.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "MJ Tube/All Movie Twovideo.mp4");
        // The download counts as done once its size equals that of the file at
        // stubs/server/media/video.mp4.
        Host.waitFor(() -> file.length() == new File("stubs/server/media/video.mp4").length());
        Host.tapRow(list(screen), 0, R.id.thumbnail);
        assertEquals(SCRAPED, Host.playing(screen.getActivity()).getString("url"));
        // A positive duration means the main player has prepared the SCRAPED url.
        Host.waitFor(() -> ((MainActivity) screen.getActivity()).mMusicPlayer.getDuration() > 0);
    }

    @Test
    public void watchMoviesPageAndSearch() throws Exception {
        WatchVideoFragment screen = Host.movieSource(4, WatchVideoFragment.class);
        Host.pageTo(list(screen), 4);
        search(screen, "Three");
        Host.waitFor(() -> titles(screen).equals(List.of("Watch Movie Three")));
    }

    @Test
    public void watchMoviesResolveDirectlyThroughAHopAfterNotFoundAndFailOnAnEmptyReply() throws Exception {
        WatchVideoFragment screen = Host.movieSource(4, WatchVideoFragment.class);
        Host.pageTo(list(screen), 4);
        // Rows 1 and 2 both end at VIDEO, directly and through a further request after a not-found
        // reply; row 3 gets an empty reply and must fail.
        Host.tapRow(list(screen), 1, R.id.download);
        assertEquals(VIDEO, download(screen).getStringExtra("url"));
        Host.tapRow(list(screen), 2, R.id.download);
        assertEquals(VIDEO, download(screen).getStringExtra("url"));
        Host.tapRow(list(screen), 3, R.id.download);
        Host.waitFor(() -> "Failed to get movie(Error 100), Please try again later".equals(ShadowToast.getTextOfLatestToast()));
        // After the error toast no activity was started for row 3.
        assertNull(shadowOf(screen.getActivity()).getNextStartedActivity());
        Host.tapRow(list(screen), 0, R.id.thumbnail);
        assertEquals(VIDEO, Host.playing(screen.getActivity()).getString("url"));
    }

    @Test
    public void aTrailerPageThatFailsIsAskedForAgainOnTheNextScroll() throws Exception {
        MainActivity main = Host.launch();
        Bundle args = new Bundle();
        args.putString("title", "6.Movie Trailers");
        // The first request has an empty pageToken; the later request carrying "pageToken=P" is
        // the one named to fail.
        args.putString("url", Host.failingOnce("pageToken=P")
                + "youtube/v3/playlistItems?part=snippet&maxResults=5&playlistId=PLpunjabi&pageToken=");
        main.displayViewOther(6, args);
        FragMoviesView screen = Host.screen(main, FragMoviesView.class);
        // Six rows show, and scrolling to the last one asks for the next page, which fails and
        // leaves isLoading set.
        Host.rows(list(screen), 6);
        list(screen).scrollToPosition(5);
        Host.idle(50);
        Host.waitFor(() -> Host.<Boolean>field(screen, "isLoading"));
        // A further scroll must repeat the request, this time adding the seventh row.
        Host.scrolled(list(screen));
        Host.rows(list(screen), 7);
    }

    @Test
    public void trailersPlayThroughTheExtractorAndDownloadAChosenFormat() throws Exception {
        FragMoviesView screen = Host.movieSource(5, FragMoviesView.class);
        Host.pageTo(list(screen), 2);
        Host.tapRow(list(screen), 0, R.id.download);
        // Host.formats gives the layout of format buttons; the text of the button pressed becomes
        // the download's "type" extra.
        LinearLayout formats = Host.formats();
        Button first = (Button) formats.getChildAt(0);
        first.performClick();
        Intent intent = download(screen);
        assertEquals("Movie Trailer One", intent.getStringExtra("title"));
        assertEquals(first.getText().toString(), intent.getStringExtra("type"));
        Host.tapRow(list(screen), 1, R.id.thumbnail);
        assertEquals(VIDEO, Host.playing(screen.getActivity()).getString("url"));
    }
}
