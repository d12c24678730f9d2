package com.module.videoplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.krjesh.mxvideoplayer.R;

/**
 * Array adapter for dialog and popup lists: each row shows its text in the given colour, and the
 * row at the selected position carries a check mark (1001 marks none).
 */
public class ListMenuAdapter extends ArrayAdapter<String> {

    private int layoutId;
    private int selectedPosition;
    private int textColor;

    /**
     * Any position outside the list, such as 1001, leaves every mark hidden.
     */
    public ListMenuAdapter(Context context, int layoutId, int selectedPosition, int textColor) {
        super(context, layoutId);
        this.layoutId = layoutId;
        this.selectedPosition = selectedPosition;
        this.textColor = textColor;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        }

        TextView textView = (TextView) view.findViewById(R.id.mdlgmenu_tv_text);
        TextView markView = (TextView) view.findViewById(R.id.mdlgmenu_tv_mark);
        textView.setText(getItem(position));
        textView.setTextColor(textColor);
        markView.setTextColor(textColor);
        // INVISIBLE rather than GONE keeps the mark's space in every row.
        markView.setVisibility(position == selectedPosition ? View.VISIBLE : View.INVISIBLE);
        return view;
    }
}
