/*
 * Reads and sets the music stream's volume through AudioManager, in the stream's own steps from 0
 * to getMaxVolume.
 */
package com.daldelor.mjtube.PlayerController.utils;

import android.content.Context;
import android.media.AudioManager;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * The music stream's volume, for the player's volume gesture.
 */
public class AudioReactor {
    private final AudioManager mAudioManager;

    public AudioReactor(Context context, SimpleExoPlayer player) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public int getMaxVolume() {
        return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public int getVolume() {
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public void setVolume(int volume) {
        // Flags 0 change the level without showing the system volume panel or playing a sound.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }
}
