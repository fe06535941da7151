/*
 * Hosts two tabs in a ViewPager: a Downloading fragment that receives the launching intent's
 * extras, and a Downloaded fragment. Both fragments are created once per activity and handed to
 * the adapter by position. The tab strip takes its labels from the adapter's page titles. On
 * creation and on each new intent, showTab picks the current tab from the intent's extras.
 */
package com.daldelor.mjtube.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.daldelor.mjtube.Fragments.download.FragDownloaded;
import com.daldelor.mjtube.Fragments.download.FragDownloading;
import com.daldelor.mjtube.R;
import com.google.android.material.tabs.TabLayout;

/**
 * The downloads screen: the Downloading and Downloaded tabs. A download request's extras (url,
 * videoId, title, image, mime, type) go to FragDownloading as its arguments.
 */
public class Downloads extends AppCompatActivity {
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads);
        final FragDownloading downloading = new FragDownloading();
        downloading.setArguments(getIntent().getExtras());
        final Fragment[] fragments = {downloading, new FragDownloaded()};
        final String[] titles = {getString(R.string.downloading), getString(R.string.downloaded)};

        mViewPager = findViewById(R.id.pager);
        // With this behaviour only the current tab's fragment is resumed; the other stays started
        // until it is shown.
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);
        showTab(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this one rather than the
        // first.
        setIntent(intent);
        showTab(intent);
    }

    /**
     * A new download or a download's notification shows the Downloading tab; otherwise the
     * Downloaded tab is shown.
     */
    private void showTab(Intent intent) {
        // An empty or missing url does not count, but a noti extra counts whatever its value. For
        // example, an intent with url "" and no noti opens tab 1.
        boolean downloading = !TextUtils.isEmpty(intent.getStringExtra("url")) || intent.hasExtra("noti");
        mViewPager.setCurrentItem(downloading ? 0 : 1);
    }
}
