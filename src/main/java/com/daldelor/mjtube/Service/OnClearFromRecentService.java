package com.daldelor.mjtube.Service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.daldelor.mjtube.Fragments.player.FragNowPlay;

/**
 * Started by Splash. When the user removes the app's task, it stops the player's notification
 * service and then itself. The manifest keeps it past the task (stopWithTask false).
 */
public class OnClearFromRecentService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        stopService(new Intent(this, FragNowPlay.MusicPlayerNotificationService.class));
        stopSelf();
    }
}
