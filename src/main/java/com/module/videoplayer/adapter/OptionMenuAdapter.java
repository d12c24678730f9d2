/*
 * Fills a popup list with OptionMenuData rows and tells the list which rows may be chosen:
 * isEnabled reads each item's enabled flag, and getView uses the same answer to dim and disable
 * the text.
 */
package com.module.videoplayer.adapter;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.krjesh.mxvideoplayer.R;
import com.module.videoplayer.data.OptionMenuData;

/**
 * Array adapter for the player option menus (type 1000: player menu, 1001: subtitle menu, drawn
 * alike). An item whose enabled flag is 0 is greyed out and cannot be chosen.
 */
public class OptionMenuAdapter extends ArrayAdapter<OptionMenuData> {

    private int layoutId;

    public OptionMenuAdapter(Context context, int layoutId, int type) {
        super(context, layoutId);
        this.layoutId = layoutId;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False makes the list ask isEnabled for each position instead of treating every row as
        // clickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        OptionMenuData data = getItem(position);
        // A null item counts as disabled, so it cannot be chosen.
        return data != null && data.getEnabled() != 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        }

        OptionMenuData data = getItem(position);
        if (data != null) {
            TextView textView = (TextView) view.findViewById(R.id.popupmenu_tv_name);
            textView.setText(data.getMenuName());
            // Colour, enabled state and alpha are set on every bind, so a reused row keeps nothing
            // from the row it showed before; alpha 0.4 dims a disabled one.
            textView.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.text_pop_primary, null));
            textView.setEnabled(isEnabled(position));
            textView.setAlpha(isEnabled(position) ? 1.0f : 0.4f);
        }
        return view;
    }
}
