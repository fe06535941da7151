/*
 * Runs the launch sequence. onCreate starts the ad splash, marks stored downloads paused and
 * checks permissions. Either the permission check or its result callback then calls the private
 * startActivity, which waits SPLASH_TIME_OUT before adViewApi fetches the remote settings.
 * adViewApi copies the response into static Config fields and picks the next screen from
 * Config.IsVerified; its error listener schedules the same request again. A denied permission
 * finishes the activity instead, and the settings are always stored in Config before either next
 * screen is started.
 */
package com.daldelor.mjtube.Activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.daldelor.mjtube.R;
import com.daldelor.mjtube.Service.OnClearFromRecentService;
import com.daldelor.mjtube.Utils.AppController;
import com.daldelor.mjtube.Utils.Config;
import com.daldelor.mjtube.database.DbHelper;
import com.daldelor.mjtube.playstoreActivity.PlayStoreHomeActivity;
import com.startapp.sdk.ads.splash.SplashConfig;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;

import org.json.JSONObject;

/**
 * Launch screen. It shows the ad splash and pauses stored downloads. Once all three permissions
 * are held it reads api.php and opens MainActivity, or PlayStoreHomeActivity when unverified.
 */
public class Splash extends AppCompatActivity {

    /**
     * Request code handed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public static final int MULTIPLE_PERMISSIONS = 10;
    /**
     * Delay in milliseconds, used both before the first settings request and between retries after
     * a failed one.
     */
    private static int SPLASH_TIME_OUT = 500;
    /**
     * Assigned in onCreate before pauseAllDownloads calls it.
     */
    private DbHelper mDbHelper;

    /**
     * Goes straight to startActivity only when all three permissions are already held; if even one
     * is missing it asks for all three at once, and the outcome arrives in
     * onRequestPermissionsResult.
     */
    private void checkPermissions() {
        if (ContextCompat.checkSelfPermission(Splash.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(Splash.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(Splash.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            startActivity();
        }
        else {
            ActivityCompat.requestPermissions(Splash.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, MULTIPLE_PERMISSIONS);
        }
    }

    public void adViewApi(){
        // A StringRequest built with only a URL sends a GET; the body is parsed below as a single
        // JSON object.
        String url = Config.homeurl + "api.php";
        StringRequest stringRequest = new StringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            // Only a success value of "1" (any case) stores settings and
                            // navigates; any other value does nothing more. A missing key or a
                            // timer that is not an integer throws, and the catch below only prints
                            // it, so the user also stays on this screen with no further request.
                            if (jsonObj.getString("success").equalsIgnoreCase("1")) {
                                String banner = jsonObj.getString("bannerID");
                                String fullbannerid = jsonObj.getString("fullBannerID");
                                String listbannerid = jsonObj.getString("listBannerID");
                                String timer = jsonObj.getString("timer");
                                String movies = jsonObj.getString("movies");
                                String bollywoodmovie = jsonObj.getString("bollywoodmovie");
                                String watchvideomovie = jsonObj.getString("watchvideomovie");
                                String search = jsonObj.getString("search");
                                String watchvideosearch = jsonObj.getString("watchvideosearch");
                                jsonObj.getString("version");
                                String isvarified = jsonObj.getString("isvarified");
                                String isavailable = jsonObj.getString("isavailable");
                                // These values go into static Config fields before either screen
                                // is started; timer must parse as an integer, e.g. "30" stores 30.
                                Config.Movies = movies;
                                Config.BollywoddMovies = bollywoodmovie;
                                Config.WatchVideoMovies = watchvideomovie;
                                Config.SearchMovies = search;
                                Config.WatchVideoSearch = watchvideosearch;
                                Config.isDownload = jsonObj.getString("isDownload");
                                Config.BannerID = banner;
                                Config.ListBannerID = listbannerid;
                                Config.timer = Integer.parseInt(timer);
                                Config.FullScreenID = fullbannerid;
                                Config.IsVerified = isvarified;
                                Config.IsAvailableOnStore = isavailable;

                                // Only "true" in any case starts OnClearFromRecentService and
                                // opens MainActivity; every other value opens
                                // PlayStoreHomeActivity.
                                if ("true".equalsIgnoreCase(Config.IsVerified)) {
                                    startService(new Intent(Splash.this, OnClearFromRecentService.class));
                                    Intent i = new Intent(Splash.this, MainActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(i);
                                    overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                                    // finish removes the splash, so Back from the next screen does
                                    // not return here.
                                    finish();
                                } else {
                                    Intent i = new Intent(Splash.this, PlayStoreHomeActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(i);
                                    overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                                    finish();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any network or server error issues the same request again after
                        // SPLASH_TIME_OUT, so this screen keeps retrying until a response arrives
                        // or it is destroyed.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isDestroyed()) {
                                    adViewApi();
                                }
                            }
                        }, SPLASH_TIME_OUT);
                        error.printStackTrace();
                    }
                });
        // Each attempt may wait up to 60 seconds, with Volley's default retry count and backoff;
        // only after those are used up does the error listener's own retry run.
        int socketTimeout = 60000;// 60 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        // Caching is off, so every launch reads fresh settings from the server instead of a stored
        // response.
        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(policy);
        AppController.getInstance().addToRequestQueue(stringRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialised before its splash is requested, and that splash reuses
        // activity_splash, the same layout set below.
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
        StartAppAd.showSplash(this, savedInstanceState,
                new SplashConfig()
                        .setCustomScreen(R.layout.activity_splash)
                        .setOrientation(SplashConfig.Orientation.PORTRAIT)
        );
        // Must come before pauseAllDownloads, which uses the helper.
        mDbHelper = DbHelper.getHelper(this);
        pauseAllDownloads();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        // Runs last, so navigation can only begin once the splash, the download update and the
        // layout are in place.
        checkPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean allgranted = true;
        // Only this activity's own request code is inspected; for any other code allgranted stays
        // true and the settings are loaded.
        switch (requestCode) {
            case MULTIPLE_PERMISSIONS: {
                // An interrupted request gives empty arrays, which count as denied.
                allgranted = grantResults.length > 0;
                // Each permission's result is checked by index; e.g. results {granted, denied,
                // granted} make allgranted false and the activity finishes.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults.length <= 0 || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        allgranted = false;
                    }
                }
                break;
            }
        }
        if (allgranted) {
            startActivity();
        }else {
            // Any denial closes this screen without ever loading the settings.
            finish();
        }
    }

    private void pauseAllDownloads() {
        // Passes the status string "pause", the same value DownloadAdapter reads to show a
        // download as paused.
        mDbHelper.pauseDownload("pause");
    }

    /**
     * This no-argument overload is separate from Activity.startActivity(Intent).
     */
    private void startActivity() {
        // Both callers run on the main thread, so this Handler posts there and adViewApi starts
        // SPLASH_TIME_OUT ms later on the UI thread.
        new Handler().postDelayed(new Runnable() {

            // Showing splash screen with a timer.

            @Override
            public void run() {
                // The ad splash is turned off before leaving this activity. adViewApi reads the
                // settings and then opens the next screen.
                StartAppAd.disableSplash();
                adViewApi();
            }
        }, SPLASH_TIME_OUT);
    }
}
