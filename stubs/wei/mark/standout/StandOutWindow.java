// Stand-in for the floating-window library's StandOutWindow (wei.mark.standout, not served here):
// a Service that receives data through "SEND_DATA" intents, shows b.b windows as overlays with a
// running notification, and removes them when closed or destroyed.
package wei.mark.standout;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import wei.mark.standout.b.b;

public abstract class StandOutWindow extends Service {

    private static final String ACTION_SEND_DATA = "SEND_DATA";
    private static final String ACTION_CLOSE_ALL = "CLOSE_ALL";
    private static final String CHANNEL_ID = "standout";
    private static final int NOTIFICATION_ID = 1;

    private final SparseArray<b> windows = new SparseArray<>();

    /**
     * Sends data to window toId of the service toCls; the service passes it to its data callback
     * a(id, requestCode, data, fromCls, fromId).
     */
    public static void a(Context context, Class<? extends StandOutWindow> toCls, int toId,
                         int requestCode, Bundle data, Class<? extends StandOutWindow> fromCls,
                         int fromId) {
        Intent intent = new Intent(context, toCls).setAction(ACTION_SEND_DATA)
                .putExtra("id", toId)
                .putExtra("requestCode", requestCode)
                .putExtra("data", data)
                .putExtra("fromCls", fromCls)
                .putExtra("fromId", fromId);
        context.startService(intent);
    }

    /** Window content: fills the frame of window id. */
    public abstract void a(int id, FrameLayout frame);

    /** Size and place of window id. */
    public abstract StandOutLayoutParams a(int id, b window);

    /** Touches on window id that its children leave. */
    public abstract boolean a(int id, b window, View view, MotionEvent event);

    /** Data sent with the static a(...). */
    public abstract void a(int id, int requestCode, Bundle data,
                           Class<? extends StandOutWindow> fromCls, int fromId);

    /** Notification title of window id. */
    public abstract String b(int id);

    /** Notification text of window id. */
    public abstract String c(int id);

    /** Application name (names the notification channel). */
    public abstract String b();

    /** Notification icon. */
    public abstract int c();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only send-data and close-all intents are handled here; the library's service also acts
        // on show, hide, restore and close intents.
        if (intent != null) {
            if (ACTION_SEND_DATA.equals(intent.getAction())) {
                a(intent.getIntExtra("id", 0), intent.getIntExtra("requestCode", 0),
                        intent.getBundleExtra("data"),
                        (Class<? extends StandOutWindow>) intent.getSerializableExtra("fromCls"),
                        intent.getIntExtra("fromId", 0));
            } else if (ACTION_CLOSE_ALL.equals(intent.getAction())) {
                a();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        removeWindows();
        super.onDestroy();
    }

    /**
     * Shows window id (the shown one if it already is): content from a(id, frame), params from
     * a(id, window), added as an overlay, with the running notification a(id).
     */
    public b p(int id) {
        b window = windows.get(id);
        if (window != null)
            return window;
        window = new b(this, id);
        // The window itself is the content frame.
        a(id, (FrameLayout) window);
        windowManager().addView(window, a(id, window));
        windows.put(id, window);
        startForeground(NOTIFICATION_ID, a(id));
        return window;
    }

    /** The shown window id, or null. */
    public b v(int id) {
        return windows.get(id);
    }

    /** Running notification of window id; tapping it closes all windows. */
    public Notification a(int id) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, b(), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else
            builder = new Notification.Builder(this);
        Intent closeAll = new Intent(this, getClass()).setAction(ACTION_CLOSE_ALL);
        return builder.setSmallIcon(c())
                .setContentTitle(b(id))
                .setContentText(c(id))
                .setContentIntent(PendingIntent.getService(this, 0, closeAll,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }

    /** Flags (wei.mark.standout.a.a bits) of window id; none by default. */
    public int d(int id) {
        return 0;
    }

    /** Applies new params to window id. */
    public void a(int id, StandOutLayoutParams params) {
        b window = windows.get(id);
        if (window != null)
            windowManager().updateViewLayout(window, params);
    }

    /** Resize: the bottom-right corner follows the touch, down to the minimum size. */
    public void b(int id, b window, View view, MotionEvent event) {
        StandOutLayoutParams params = (StandOutLayoutParams) window.getLayoutParams();
        params.width = Math.max(params.minWidth, (int) event.getX());
        params.height = Math.max(params.minHeight, (int) event.getY());
        a(id, params);
    }

    /** Closes all windows and stops the service. */
    public boolean a() {
        removeWindows();
        stopSelf();
        return true;
    }

    private void removeWindows() {
        for (int i = 0; i < windows.size(); i++)
            windowManager().removeView(windows.valueAt(i));
        windows.clear();
        stopForeground(true);
    }

    private WindowManager windowManager() {
        return (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    }

    public class StandOutLayoutParams extends WindowManager.LayoutParams {
        public int minWidth;
        public int minHeight;

        /** Integer.MIN_VALUE for x or y centres the window on that axis. */
        public StandOutLayoutParams(int id, int w, int h, int x, int y, int minWidth, int minHeight) {
            super(w, h, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? TYPE_APPLICATION_OVERLAY : TYPE_PHONE,
                    FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            gravity = Gravity.TOP | Gravity.LEFT;
            this.x = x == Integer.MIN_VALUE ? (metrics.widthPixels - w) / 2 : x;
            this.y = y == Integer.MIN_VALUE ? (metrics.heightPixels - h) / 2 : y;
            this.minWidth = minWidth;
            this.minHeight = minHeight;
        }
    }
}
