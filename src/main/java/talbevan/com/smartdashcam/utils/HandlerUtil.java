package talbevan.com.smartdashcam.utils;

import android.os.Handler;

/**
 * The handlers through which the activity and the pages send each other message codes.
 */
public class HandlerUtil {
    public static Handler handler_main_activity;
    public static Handler handler_page_record;
    public static Handler handler_page_setting;

    public static void sendMessage(Handler handler, int what) {
        if (handler != null)
            handler.sendEmptyMessage(what);
    }
}
