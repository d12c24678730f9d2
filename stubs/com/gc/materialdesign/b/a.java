// Stand-in for the material-design library's colour picker com.gc.materialdesign.b.a (not served
// here): a plain android.app.Dialog with a row of solid colour swatches built in code (each tagged
// with its colour, the current one selected); a tap passes the colour to the a_2 listener and closes.
package com.gc.materialdesign.b;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

public class a extends Dialog {
    private static final int[] COLORS = {Color.WHITE, Color.YELLOW, Color.RED, Color.GREEN, Color.BLUE, Color.BLACK};

    public interface a_2 {
        void a(int color);
    }

    public a(Context context, int currentColor, final a_2 listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int size = (int) (40 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setPadding(size / 4, size / 4, size / 4, size / 4);
        for (final int color : COLORS) {
            View swatch = new View(context);
            swatch.setBackgroundColor(color);
            swatch.setTag(color);
            swatch.setSelected(color == currentColor);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.a(color);
                    }
                    dismiss();
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 8, size / 8, size / 8, size / 8);
            root.addView(swatch, params);
        }
        setContentView(root);
    }
}
