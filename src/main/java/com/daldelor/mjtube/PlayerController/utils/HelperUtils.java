package com.daldelor.mjtube.PlayerController.utils;

public class HelperUtils {
    /** Milliseconds that a swipe across the whole width of the player moves. */
    public static final long SECOUND_TO_SPLIT = 100000;
}
