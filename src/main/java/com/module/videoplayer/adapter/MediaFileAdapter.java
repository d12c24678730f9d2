/*
 * Binds MediaFileData rows into a RecyclerView: each bind looks for a PNG thumbnail by name,
 * formats duration and size, and shows a check box only in choose mode. The list is the caller's
 * own ArrayList, held by reference, so the caller changes its contents and then calls
 * notifyDataSetChanged, and getItemCount reads its size each time. Check states live in a
 * SparseBooleanArray keyed by position, which toggleChooseMode clears and the set methods fill;
 * nothing here redraws after them.
 */
package com.module.videoplayer.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.krjesh.mxvideoplayer.R;
import com.module.videoplayer.config.AppConstants;
import com.module.videoplayer.data.MediaFileData;
import com.module.videoplayer.log.PathUtils;
import com.module.videoplayer.log.VideoUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Rows of media files: thumbnail (when made), name, duration and size, and in choose mode a check
 * box. Check states are kept by position; the callers redraw after changing them.
 */
public class MediaFileAdapter extends RecyclerView.Adapter<MediaFileAdapter.ViewHolder> {

    private Context context;
    /**
     * The caller's list itself; FolderActivity clears and refills this same instance before it
     * notifies the adapter.
     */
    private ArrayList<MediaFileData> mediaFiles;
    private boolean chooseMode = false;
    /**
     * Maps a position to its checked flag; a position that was never put reads as false.
     */
    private SparseBooleanArray checkedItems = new SparseBooleanArray();

    public MediaFileAdapter(Context context, ArrayList<MediaFileData> mediaFiles) {
        this.context = context;
        this.mediaFiles = mediaFiles;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnailView;
        TextView nameView;
        TextView durationView;
        TextView sizeView;
        CheckBox checkBox;

        public ViewHolder(View view) {
            super(view);
            thumbnailView = (ImageView) view.findViewById(R.id.mediafile_iv_thumbnail);
            nameView = (TextView) view.findViewById(R.id.mediafile_tv_name);
            durationView = (TextView) view.findViewById(R.id.mediafile_tv_duration);
            sizeView = (TextView) view.findViewById(R.id.mediafile_tv_size);
            checkBox = (CheckBox) view.findViewById(R.id.mediafile_cb_check);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.listview_item_mediafile, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MediaFileData data = mediaFiles.get(position);

        // Same name as ThumbnailTask writes: the media name without extension and double quotes.
        File thumbFile = new File(AppConstants.thumbDir, PathUtils.stripExtension(data.getName()).replace("\"", "") + ".png");
        // With no thumbnail yet the image is cleared, so a reused holder does not keep the
        // previous row's picture.
        if (thumbFile.exists()) {
            holder.thumbnailView.setImageBitmap(BitmapFactory.decodeFile(thumbFile.getAbsolutePath()));
        } else {
            holder.thumbnailView.setImageDrawable(null);
        }

        holder.nameView.setText(data.getName());
        holder.durationView.setText(VideoUtils.formatDuration(data.getDuration()));
        holder.sizeView.setText(VideoUtils.formatFileSize(data.getFileSize()));
        holder.checkBox.setVisibility(chooseMode ? View.VISIBLE : View.GONE);
        // Set on every bind, in or out of choose mode, because holders are reused across
        // positions.
        holder.checkBox.setChecked(isItemChecked(position));
    }

    @Override
    public int getItemCount() {
        return mediaFiles.size();
    }

    public boolean isChooseMode() {
        return chooseMode;
    }

    /**
     * Entering or leaving choose mode starts with nothing checked.
     */
    public void toggleChooseMode() {
        chooseMode = !chooseMode;
        checkedItems.clear();
    }

    public void setItemChecked(int position, boolean checked) {
        checkedItems.put(position, checked);
    }

    public boolean isItemChecked(int position) {
        // SparseBooleanArray.get gives false for a missing key, so unchecked rows need no entry.
        return checkedItems.get(position);
    }

    public void setAllChecked(boolean checked) {
        // Puts an explicit entry for every current position, so after setAllChecked(false) the
        // array holds false entries instead of being empty.
        for (int i = 0, count = mediaFiles.size(); i < count; i++) {
            checkedItems.put(i, checked);
        }
    }

    public SparseBooleanArray getCheckedItems() {
        // The live array; changes made through it change the adapter's state directly.
        return checkedItems;
    }
}
