package com.daldelor.mjtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.fragment.app.FragmentActivity;

import com.daldelor.mjtube.Activity.MainActivity;
import com.daldelor.mjtube.Activity.Splash;
import com.daldelor.mjtube.Fragments.player.FragNowPlay;
import com.daldelor.mjtube.Utils.Config;
import com.daldelor.mjtube.Utils.Movie;
import com.daldelor.mjtube.database.DbHelper;
import com.sun.net.httpserver.HttpServer;
import com.tonyodev.fetch2.Fetch;
import com.treebo.internetavailabilitychecker.InternetAvailabilityChecker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the tests need of the host: permissions, the launch, taps, and waiting on the stand-in
 * server while the main thread runs.
 */
public class Host {
    public static final String SERVER = "http://localhost:8642/";
    private static HttpServer sVariant;

    /**
     * One process runs all tests, so the singletons that a real process makes once are made
     * again for each test's application.
     */
    public static void reset() throws Exception {
        set(DbHelper.class, "instance", null);
        set(LocalBroadcastManager.class, "mInstance", null);
        set(InternetAvailabilityChecker.class, "sInstance", null);
        InternetAvailabilityChecker.init(RuntimeEnvironment.getApplication());
        Field downloads = Fetch.Impl.class.getDeclaredField("INSTANCES");
        downloads.setAccessible(true);
        ((Map<?, ?>) downloads.get(null)).clear();
        Config.homeurl = SERVER;
        if (sVariant != null) {
            sVariant.stop(0);
            sVariant = null;
        }
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Points Config.homeurl at a server whose api.php is the stand-in's with one key changed. */
    public static void apiWith(String key, String value) throws Exception {
        String api;
        try (InputStream in = new URL(SERVER + "api.php").openStream()) {
            api = new org.json.JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).put(key, value).toString();
        }
        sVariant = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        sVariant.createContext("/api.php", exchange -> {
            byte[] body = api.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        sVariant.start();
        Config.homeurl = "http://127.0.0.1:" + sVariant.getAddress().getPort() + "/";
    }

    /**
     * A server in front of the stand-in that fails the first request whose address or body holds
     * the text, and passes every other request on. Gives its address.
     */
    public static String failingOnce(String text) throws Exception {
        boolean[] failed = {false};
        sVariant = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        sVariant.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().toString().substring(1);
            if (!failed[0] && (path + new String(body, StandardCharsets.UTF_8)).contains(text)) {
                failed[0] = true;
                exchange.sendResponseHeaders(500, -1);
            } else {
                HttpURLConnection server = (HttpURLConnection) new URL(SERVER + path).openConnection();
                server.setRequestMethod(exchange.getRequestMethod());
                if (body.length > 0) {
                    server.setDoOutput(true);
                    server.setRequestProperty("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
                    server.getOutputStream().write(body);
                }
                InputStream in = server.getResponseCode() < 400 ? server.getInputStream() : server.getErrorStream();
                byte[] reply = in.readAllBytes();
                exchange.sendResponseHeaders(server.getResponseCode(), reply.length);
                exchange.getResponseBody().write(reply);
            }
            exchange.close();
        });
        sVariant.start();
        return "http://127.0.0.1:" + sVariant.getAddress().getPort() + "/";
    }

    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Runs the main thread, its delayed tasks included, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle(50);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets requests still on the way, such as a last empty page, arrive and be shown. */
    public static void settle() {
        for (int i = 0; i < 5; i++) {
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle(50);
        }
    }

    /** The next activity that the given one started, created and resumed. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = started(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static Intent started(Activity from) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Splash, with the permissions granted, hands over to MainActivity. */
    public static MainActivity launch() {
        grantPermissions();
        return next(Robolectric.buildActivity(Splash.class).setup().get(), MainActivity.class);
    }

    public static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /** Waits until the screen shown is of the given type. */
    public static <T extends Fragment> T screen(FragmentActivity activity, Class<T> type) {
        waitFor(() -> type.isInstance(shown(activity)));
        return type.cast(shown(activity));
    }

    /** A finger on the middle of the view, held for the given time. */
    public static void press(View view, long millis) {
        // A person's taps are further apart than a double tap.
        idle(350);
        View root = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(millis);
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(10);
    }

    public static void tap(View view) {
        press(view, 50);
    }

    /** Scrolls the list to the row and taps the row's view with the id, or the row itself for 0. */
    public static void tapRow(RecyclerView list, int position, int id) {
        View row = row(list, position);
        tap(id == 0 ? row : row.findViewById(id));
    }

    /** A scroll down at the end of a list, for a list whose rows all fit on the screen. */
    public static void scrolled(RecyclerView list) {
        for (RecyclerView.OnScrollListener listener : Host.<List<RecyclerView.OnScrollListener>>field(list, "mScrollListeners")) {
            listener.onScrolled(list, 0, 1);
        }
        idle(10);
    }

    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle(50);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A field of the app's own, for what a screen keeps to itself. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The titles of a screen's rows, null for an ad row. */
    public static List<String> titles(Fragment screen) {
        List<String> titles = new ArrayList<>();
        for (Movie movie : Host.<List<Movie>>field(screen, "mMovieList")) {
            titles.add(movie == null ? null : movie.getTitle());
        }
        return titles;
    }

    /** The buttons of the format dialog, once it shows them. */
    public static LinearLayout formats() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_lay) != null
                && ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_lay)).getChildCount() > 0);
        return ShadowDialog.getLatestDialog().findViewById(R.id.dialog_lay);
    }

    /** Waits until the list holds at least the given number of rows. */
    public static void rows(RecyclerView list, int count) {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= count);
        settle();
    }

    /** Scrolls to the end of the list, page after page, until it holds the given number of rows. */
    public static void pageTo(RecyclerView list, int count) {
        waitFor(() -> {
            int rows = list.getAdapter().getItemCount();
            if (rows > 0) {
                list.scrollToPosition(rows - 1);
            }
            return rows >= count;
        });
        settle();
    }

    /** Launches the app and opens the Movies tab's source at the position. */
    public static <T extends Fragment> T movieSource(int position, Class<T> type) {
        MainActivity main = launch();
        RecyclerView sources = shown(main).getView().findViewById(R.id.albums);
        rows(sources, 6);
        tapRow(sources, position, 0);
        return screen(main, type);
    }

    /** What the player screen was opened with. */
    public static Bundle playing(FragmentActivity activity) {
        return screen(activity, FragNowPlay.class).getArguments();
    }
}
