package com.daldelor.mjtube;

import static org.junit.Assert.assertTrue;

import com.daldelor.mjtube.Activity.MainActivity;
import com.daldelor.mjtube.Fragments.movies.FragMovies;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void splashWithPermissionsOpensMainActivityOnMovies() {
        MainActivity main = Host.launch();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof FragMovies);
    }
}
