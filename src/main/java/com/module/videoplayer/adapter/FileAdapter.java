package com.module.videoplayer.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.krjesh.mxvideoplayer.R;
import com.module.videoplayer.data.LocalFileData;

/**
 * Array adapter for the file chooser: a folder or file mark and the name, in white on the dark
 * video chooser (mode 101) and dark grey on the light ones. Unreadable entries are greyed out.
 */
public class FileAdapter extends ArrayAdapter<LocalFileData> {

    private int layoutId;
    private int mode;

    /**
     * layoutId must contain filechooser_iv_mark and filechooser_tv_name. Mode 101 gives white
     * text, and any other mode gives dark grey.
     */
    public FileAdapter(Context context, int layoutId, int mode) {
        super(context, layoutId);
        this.layoutId = layoutId;
        this.mode = mode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        }

        LocalFileData data = getItem(position);
        if (data != null) {
            ImageView markView = (ImageView) view.findViewById(R.id.filechooser_iv_mark);
            TextView nameView = (TextView) view.findViewById(R.id.filechooser_tv_name);
            // Only 1 means a folder. Any other value shows the file mark.
            markView.setImageResource(data.getDir() == 1 ? R.drawable.filechooser_mark_folder : R.drawable.filechooser_mark_file);
            nameView.setText(data.getName());
            nameView.setTextColor(mode == 101 ? Color.WHITE : Color.DKGRAY);
            // Alpha is set on every bind because rows are recycled. Otherwise a readable row could
            // keep a greyed row's alpha.
            view.setAlpha(data.getReadable() == 1 ? 1.0f : 0.4f);
        }
        return view;
    }
}
