/*
 * Fixed buffering thresholds for video playback, with the resume threshold defined to equal the
 * start threshold.
 */
package com.daldelor.mjtube.Utils;

public class VideoPlayerConfig {
    public static final int MIN_BUFFER_DURATION = 25000;
    public static final int MAX_BUFFER_DURATION = 30000;
    public static final int MIN_PLAYBACK_START_BUFFER = 10000;
    public static final int MIN_PLAYBACK_RESUME_BUFFER = MIN_PLAYBACK_START_BUFFER;

}
