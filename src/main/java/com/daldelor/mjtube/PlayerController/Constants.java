package com.daldelor.mjtube.PlayerController;

/**
 * Names of the player's preferences.
 */
public class Constants {
    public static final String BASE_PREF = "player_preferences";
    public static final String BRIGHTNESS_FLOAT_PREF = "brightness";
}
