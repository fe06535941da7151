/*
 * Shows the app's name and the build's version name, with a back button that closes the screen and
 * returns to whatever opened it.
 */
package com.daldelor.mjtube.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.daldelor.mjtube.BuildConfig;
import com.daldelor.mjtube.R;

/**
 * The app's name and version, opened from the FAB menu.
 */
public class AboutUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        TextView version = findViewById(R.id.version);
        // The version comes from the build config, so it follows each build without a layout
        // change.
        version.setText("Version " + BuildConfig.VERSION_NAME);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
