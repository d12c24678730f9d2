// Stand-in for the material-design library's message dialog com.gc.materialdesign.b.b (not served
// here): a plain android.app.Dialog built in code. Title, message, detail, an optional content view,
// then Cancel and OK buttons; null or empty texts hide their parts. a(listener) runs on OK and
// b(listener) on Cancel, both then close it. Ids: title android.R.id.title, message
// android.R.id.message, detail android.R.id.text2, OK android.R.id.button1, Cancel android.R.id.button2.
package com.gc.materialdesign.b;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class b extends Dialog {
    private View.OnClickListener okListener;
    private View.OnClickListener cancelListener;

    public b(Context context, String title, String message, String okText, String cancelText) {
        this(context, title, message, null, okText, cancelText, null);
    }

    public b(Context context, String title, String message, String detail, String okText, String cancelText, View content) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        TextView titleView = addText(root, android.R.id.title, title);
        titleView.setTextSize(20);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        addText(root, android.R.id.message, message);
        addText(root, android.R.id.text2, detail);
        if (content != null) {
            root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        root.addView(buttons);
        addButton(buttons, android.R.id.button2, cancelText, false);
        addButton(buttons, android.R.id.button1, okText, true);
        setContentView(root);
    }

    /** Sets what runs when OK is pressed (the dialog then closes). */
    public void a(View.OnClickListener listener) {
        okListener = listener;
    }

    /** Sets what runs when Cancel is pressed (the dialog then closes). */
    public void b(View.OnClickListener listener) {
        cancelListener = listener;
    }

    private TextView addText(LinearLayout parent, int id, String text) {
        TextView view = new TextView(getContext());
        view.setId(id);
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        parent.addView(view);
        return view;
    }

    private void addButton(LinearLayout parent, int id, String text, final boolean ok) {
        Button button = new Button(getContext());
        button.setId(id);
        button.setText(text);
        button.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View.OnClickListener listener = ok ? okListener : cancelListener;
                if (listener != null) {
                    listener.onClick(view);
                }
                dismiss();
            }
        });
        parent.addView(button);
    }
}
