// Stand-in for the material-design library's list dialog com.gc.materialdesign.b.c (not served
// here): the message dialog b with a ListView as its content and only a Cancel button; a() gives
// the ListView for the caller to fill.
package com.gc.materialdesign.b;

import android.content.Context;
import android.widget.ListView;

public class c extends b {
    private final ListView listView;

    public c(Context context, String title, String cancelText, String message) {
        this(context, title, cancelText, message, new ListView(context));
    }

    private c(Context context, String title, String cancelText, String message, ListView listView) {
        super(context, title, message, null, null, cancelText, listView);
        this.listView = listView;
    }

    public ListView a() {
        return listView;
    }
}
