// Stand-in for the floating-window library's window (wei.mark.standout, not served here): a
// FrameLayout that is itself the content frame, passes touches its children leave to
// StandOutWindow.a(id, window, view, event), and offers an editor for its layout params.
package wei.mark.standout.b;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import wei.mark.standout.StandOutWindow;

public class b extends FrameLayout {
    private final StandOutWindow service;
    private final int id;

    public b(StandOutWindow service, int id) {
        super(service);
        this.service = service;
        this.id = id;
    }

    /** Returns an editor of this window's layout params. */
    public Editor a() {
        return new Editor();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always true, so the whole gesture (not only its first event) reaches the handler.
        service.a(id, this, this, event);
        return true;
    }

    public class Editor {

        /** Moves the window back inside the (possibly rotated) screen. */
        public Editor b() {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            params.x = Math.max(0, Math.min(params.x, metrics.widthPixels - params.width));
            params.y = Math.max(0, Math.min(params.y, metrics.heightPixels - params.height));
            return this;
        }

        /** Commits the window's layout params to the WindowManager while the window is shown. */
        public void a() {
            if (getParent() != null) {
                WindowManager windowManager =
                        (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                windowManager.updateViewLayout(b.this, getLayoutParams());
            }
        }
    }
}
