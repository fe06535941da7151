/*
 * Groups the string action keys and the notification id used for the music service, and decodes a
 * default album-art bitmap from a mipmap resource.
 */
package com.daldelor.mjtube.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.daldelor.mjtube.R;

public class MusicConstant {

    public interface ACTION {

        String MAIN_ACTION = "action.main";
        String INIT_ACTION = "action.init";
        String PREV_ACTION = "action.prev";
        String PLAY_ACTION = "action.play";
        String NEXT_ACTION = "action.next";
        String STOP_ACTION = "action.stop";
        String STOPFOREGROUND_ACTION = "action.stopforeground";
        String STARTFOREGROUND_ACTION = "action.startforeground";
    }

    public interface NOTIFICATION_ID {
        int FOREGROUND_SERVICE = 101;
    }

    public static Bitmap getDefaultAlbumArt(Context context) {
        Bitmap bm = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Both catch blocks are empty, so a failed decode, including an Error such as running out
        // of memory, returns null; callers must handle a null bitmap.
        try {
            bm = BitmapFactory.decodeResource(context.getResources(),
                    R.mipmap.download, options);
        } catch (Error ee) {
        } catch (Exception e) {
        }
        return bm;
    }
}
