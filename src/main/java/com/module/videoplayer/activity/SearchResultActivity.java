/*
 * Lists the media records that match either a file path or a search query taken from the launching
 * intent, drops files in hidden folders unless the settings allow them, and sorts them by name.
 * Tapping a row opens PlayerActivity, and a long press enters choose mode, which brings up the
 * bottom delete and info buttons and a select-all checkbox. Every list change goes through
 * SearchResultHandler on the main thread: message 300 only redraws the rows, while 301 queries the
 * database again and refills mediaFiles in place. onCreate also queues thumbnail and media-info
 * tasks on a one-thread executor and hands them the handler; onDestroy shuts the executor down.
 */
package com.module.videoplayer.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.b.b;
import com.krjesh.mxvideoplayer.R;
import com.module.videoplayer.adapter.MediaFileAdapter;
import com.module.videoplayer.config.AppConstants;
import com.module.videoplayer.config.SettingsPrefs;
import com.module.videoplayer.data.MediaFileData;
import com.module.videoplayer.database.MediaDatabase;
import com.module.videoplayer.listener.RecyclerItemTouchListener;
import com.module.videoplayer.log.MediaStoreUtils;
import com.module.videoplayer.log.PathUtils;
import com.module.videoplayer.log.VideoUtils;
import com.module.videoplayer.task.MediaInfoTask;
import com.module.videoplayer.task.ThumbnailTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SearchResultActivity extends BaseActivity implements View.OnClickListener {
	
	private ActionBar actionBar = null;
	private RecyclerView recyclerView;
	private RecyclerView.LayoutManager layoutManager;
	private MediaFileAdapter adapter;
	/**
	 * The adapter is given this same list instance, so the list is always refilled with clear and
	 * add and never reassigned. A new list would leave the adapter showing the old rows.
	 */
	private ArrayList<MediaFileData> mediaFiles = new ArrayList<MediaFileData>();
	private ThreadPoolExecutor executor = null;
	private SearchResultHandler handler = null;
	/**
	 * When videoPath is non-empty it decides both the database selection and the title; query is
	 * used only when it is not.
	 */
	private String videoPath = "";
	private String query = "";
	private LinearLayout buttonsLayout;
	private TextView noVideoText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searchresult);
		
		// This must run before the selection is built below, because videoPath and query decide
		// it.
		handleIntent(getIntent());
		// The executor and the handler must exist before the thumbnail loop below queues tasks
		// with them.
		createExecutor();
		handler = new SearchResultHandler(this);
		
		//Bottom buttons
		buttonsLayout = (LinearLayout) findViewById(R.id.searchresult_ll_buttons);
		findViewById(R.id.searchresult_btn_option_delete).setOnClickListener(this);
		findViewById(R.id.searchresult_btn_option_info).setOnClickListener(this);
		
		//Media data
		MediaDatabase database = MediaDatabase.getInstance();
		ArrayList<MediaFileData> data = null;
		String selection = "";
		if(videoPath != null && videoPath.length() > 0){
			// Single quotes are doubled so that the path stays one SQL string literal; for
			// example, it's becomes 'it''s'.
			selection = "DB_RECORD_FILEPATH = '" + videoPath.replace("'", "''") + "'";
		}else if(query != null && query.length() > 0) {
			// The percent signs on both sides match the query anywhere in the display name, so cat
			// matches my cat.mp4.
			selection = "DB_RECORD_DISPLAYNAME LIKE '%" + query.replace("'", "''") + "%'";
		}
		data = database.getMediaFilesBySelection(selection);
		if(data != null){
			// A record is kept only when the last segment of its folder path, as PathUtils returns
			// it, does not start with a dot.
			if(!SettingsPrefs.getShowHiddenFiles(this)){ //Do not show hidden files
				int count = data.size();
				for(int i = 0; i < count; i++){
					String name = PathUtils.getLastSegment(data.get(i).getFolderPath());
					if(!name.startsWith(".")){
						mediaFiles.add(data.get(i));
					}
				}
			}else{
				mediaFiles.addAll(data);
			}
		}
		Collections.sort(mediaFiles, new VideoUtils.MediaNameComparator());
		
		//Recycler view
		recyclerView = (RecyclerView) findViewById(R.id.searchresult_rv_contents);
		// Row changes never resize the RecyclerView itself, so it can skip measuring its own size
		// on each change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		adapter = new MediaFileAdapter(this, mediaFiles);
		recyclerView.setAdapter(adapter);
		recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(this, recyclerView, new RecyclerItemTouchListener.ItemClickListener(){
			@Override
			public void onItemClick(View view, int position) {
				// In choose mode a tap flips that row's check. The 100 ms delayed message 300 then
				// redraws the rows.
				if(adapter.isChooseMode()){
					adapter.setItemChecked(position, !adapter.isItemChecked(position));
					handler.sendEmptyMessageDelayed(300, 100);
				}else{
					MediaFileData mediaFile = mediaFiles.get(position);
					Intent intent = new Intent(SearchResultActivity.this, PlayerActivity.class);
					// The path is rebuilt from folder and name. Request code 400 lets
					// onActivityResult reload the list once the player returns.
					intent.putExtra("KEYS_INTENT_VIDEO_PATH", new File(mediaFile.getFolderPath(), mediaFile.getName()).getAbsolutePath());
					startActivityForResult(intent, 400);
					handler.sendEmptyMessageDelayed(301, 100);
				}
			}
			@Override
			public void onItemLongClick(View view, int position) {
				toggleSelectionMode(position);
			}
		}));
		
		//Text when there is no video file
		noVideoText = (TextView) findViewById(R.id.searchresult_tv_novideo);
		// With no matches the list is hidden and the empty-state text shows in its place.
		if(mediaFiles == null || mediaFiles.size() == 0){
			noVideoText.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
		}
		
		//Generate thumbnail if not exists
		File tempFile;
		int count = mediaFiles.size();
		for(int i = 0; i < count; i++){
			MediaFileData mediaFileData = mediaFiles.get(i);
			// Thumbnails are looked up by media name with the extension stripped, double quotes
			// removed and .png added. Only names whose thumbnail file is missing get a
			// ThumbnailTask.
			String thumbName = PathUtils.stripExtension(mediaFileData.getName()).replace("\"", "") + ".png";
			tempFile = new File(AppConstants.thumbDir, thumbName);
			File mediaFile = new File(mediaFileData.getFolderPath(), mediaFileData.getName());
			if(!tempFile.exists()){
				ThumbnailTask task = new ThumbnailTask(mediaFile.getAbsolutePath(), handler);
				// With the executor's single thread, these tasks run one after another in the
				// order queued.
				executor.execute(task);
			}
			
			// A missing video codec or missing audio indexes mark the record as not yet fully read,
			// so an info task is queued to fill it in.
			if(mediaFileData.getVideoCodec() == null || mediaFileData.getVideoCodec().length() == 0 || mediaFileData.getAudioIndexes() == null){
				//Load additional data task
				MediaInfoTask task = new MediaInfoTask(mediaFile.getAbsolutePath(), handler);
				executor.execute(task);
			}
		} //end for loop
		
		//Create action bar
		actionBar = getSupportActionBar();
		if (actionBar != null) {
			String title;
			if(videoPath != null && videoPath.length() > 0){
				title = String.format(getString(R.string.format_search_for), PathUtils.getFileName(videoPath));
			}else if(query != null && query.length() > 0){
				title = String.format(getString(R.string.format_search_for), query);
			}else {
				title = getString(R.string.action_label_search);
			}
			actionBar.setTitle(title);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		}
		// The adapter starts outside choose mode unless it sets one itself, so this normally hides
		// the bottom buttons.
		if(adapter.isChooseMode()){
			buttonsLayout.setVisibility(View.VISIBLE);
		}else{
			buttonsLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onResume() {
		// Passing 0, 0 turns off the enter and exit animations for this screen.
		overridePendingTransition(0, 0);
		super.onResume();
	}
	
	@Override
	public void onPause() {
		overridePendingTransition(0, 0);
		super.onPause();
	}
	
	@Override
	public void onDestroy(){
		if(executor != null){
			// shutdown lets tasks already queued finish but accepts no new ones. Setting the field
			// to null marks the executor as gone.
			executor.shutdown();
			executor = null;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated; returning true still shows the menu, which is empty.
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		// Only logs here, while super still runs BaseActivity's banner reload.
		VideoUtils.logInfo("[SearchResultActivity][onConfigurationChanged]");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Coming back from the player, for example after a file was removed there, rebuilds the
		// list from the database.
		if(requestCode == 400){
			handler.sendEmptyMessage(301);
		}
	}
	
	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.searchresult_btn_option_delete){
			//Get selected items
			StringBuilder sb = new StringBuilder();
			// Keys are adapter positions. A key can map to false once a row is unchecked, so each
			// entry's value is checked before it is used.
			final SparseBooleanArray selected = adapter.getCheckedItems();
			// Going from the highest key down lists names in descending position order, such as
			// b.mp4, a.mp4.
			for(int i = selected.size() - 1; i >= 0; i--){
				if(selected.get(selected.keyAt(i))) {
					MediaFileData selectedItem = mediaFiles.get(selected.keyAt(i));
					if(sb.toString().length() > 0){
						sb.append(", ");
					}
					sb.append(selectedItem.getName());
				}
			}
			
			//Confirm and delete the selected files
			if(sb != null && sb.toString().length() > 0){
				final b dialog = new b(
						SearchResultActivity.this,
						getString(R.string.dialog_title_delete), 
						getString(R.string.dialog_delete_file),
						sb.toString(), 
						getString(R.string.dialog_btn_ok),
						getString(R.string.dialog_btn_cancel), null);
				dialog.a(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						//Media data
						MediaDatabase database = MediaDatabase.getInstance();
						
						// Stays 1 only if every File.delete call returns true. One false sets it
						// to 0 for the whole batch.
						int deleted = 1;
						ArrayList<String> deletedLists = new ArrayList<String>();
						int count = selected.size();
						for(int i = count - 1; i >= 0; i--){
							if(selected.get(selected.keyAt(i))) {
								MediaFileData data = mediaFiles.get(selected.keyAt(i));
								File file = new File(data.getFolderPath(), data.getName());
								VideoUtils.logInfo("[FILE DELETE] PATH = " + file.getAbsolutePath());
								try {
									// Only files actually removed from disk are removed from the
									// database and passed on to MediaStore.
									if(!file.delete()){
										deleted = 0;
									}else{
										String mediaPath = file.getAbsolutePath();
										database.deleteMediaFile(mediaPath);
										deletedLists.add(mediaPath);
									}
								} catch (SecurityException e) {
									VideoUtils.logError("[FILE DELETE] SecurityException = " + e);
								} catch (Exception e) {
									VideoUtils.logError("[FILE DELETE] Exception = " + e);
								}
							}
						}
						
						if(deleted == 0){
							new b(SearchResultActivity.this, "", 
									getString(R.string.dialog_delete_result_error),  
									getString(R.string.dialog_android_kitkat_sdcard), 
									getString(R.string.dialog_btn_ok), "", null)
									.show();
						}
						
						if(deletedLists != null && deletedLists.size() > 0){
							// Removes the deleted paths from MediaStore in one call with an array
							// of all of them.
							MediaStoreUtils.deleteByPaths(SearchResultActivity.this, deletedLists.toArray(new String[deletedLists.size()])); 
						}
						
						// Update media file lists; the checked positions would point at other rows
						selected.clear();
						// Reloads from the database, which no longer holds the deleted records, so
						// removed rows disappear.
						handler.sendEmptyMessageDelayed(301, 100);
					}
				});
				dialog.show();
			}else{
				// Shown when no row is checked, because the name list came out empty.
				Toast.makeText(SearchResultActivity.this, R.string.toast_choose_file_or_folder, Toast.LENGTH_SHORT).show();
			}
		}else if(view.getId() == R.id.searchresult_btn_option_info){
			final SparseBooleanArray selected = adapter.getCheckedItems();
			MediaFileData mediaFile = null;
			int count = selected.size();
			long totalFileSize = 0;
			int totalCount = 0;
			
			//Check total file size
			for(int i = count - 1; i >= 0; i--){
				if(selected.get(selected.keyAt(i))) {
					totalCount++;
					mediaFile = mediaFiles.get(selected.keyAt(i));
					VideoUtils.logInfo("[onClick] " + mediaFile.toString());
					totalFileSize += mediaFile.getFileSize();
				}
			}
			
			//Show file information
			if(totalCount <= 0){
				Toast.makeText(this, R.string.toast_choose_file_or_folder, Toast.LENGTH_SHORT).show();
			}else{
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View infoView = null;
				String title = "", message = "";
				try {
					// One checked file gets a full details view, while several get only their
					// count and total size.
					if(totalCount == 1){
						//single item selected
						infoView = inflater.inflate(R.layout.view_choose_1_file_infomation, null);
						TextView tvName = (TextView)infoView.findViewById(R.id.infofile_tv_name_desc);
						TextView tvLocation = (TextView)infoView.findViewById(R.id.infofile_tv_location_desc);
						TextView tvFileSize = (TextView)infoView.findViewById(R.id.infofile_tv_size_desc);
						TextView tvModified = (TextView)infoView.findViewById(R.id.infofile_tv_modifieddate_desc);
						TextView tvLength = (TextView)infoView.findViewById(R.id.infofile_tv_length_desc);
						title = PathUtils.stripExtension(mediaFile.getName());
						
						//Name, path, size, modified, length
						tvName.setText(mediaFile.getName());
						tvLocation.setText(mediaFile.getFolderPath());
						tvFileSize.setText(VideoUtils.formatFileSize(mediaFile.getFileSize()));
						File file = new File(mediaFile.getFolderPath(), mediaFile.getName());
						// File.lastModified returns 0 for a file that is gone, so the date then
						// reads as the epoch.
						Date date = new Date(file.lastModified());
						tvModified.setText(date.toString());
						tvLength.setText(VideoUtils.formatDuration(mediaFile.getDuration()));
						
						//Codec, resolution, framrate
						TextView tvVideoCodec = (TextView)infoView.findViewById(R.id.infofile_tv_videocodec_desc);
						TextView tvResolution = (TextView)infoView.findViewById(R.id.infofile_tv_resolution_desc);
						TextView tvFrameRate = (TextView)infoView.findViewById(R.id.infofile_tv_framerate_desc);
						tvVideoCodec.setText(mediaFile.getVideoCodec().toUpperCase());
						// For example, a 1920 by 1080 frame shows as 1920 x 1080. The frame rate
						// uses %f, which gives six decimals, such as 29.970000.
						tvResolution.setText(String.format("%d x %d", mediaFile.getFrameWidth(), mediaFile.getFrameHeight()));
						tvFrameRate.setText(String.format("%f", mediaFile.getFrameRate()));
						
						//audio stream count
						int audioCount = 0;
						if(mediaFile.getAudioSampleRates() != null){
							audioCount = mediaFile.getAudioSampleRates().length;
						}
						TextView tvAudioStream = (TextView)infoView.findViewById(R.id.infofile_tv_audio);
						tvAudioStream.setText(String.format(getString(R.string.dialog_format_audio_count), audioCount));
						
						//including audio tables
						TableLayout tlAudio1 = (TableLayout)infoView.findViewById(R.id.infofile_tl_audio_1);
						TableLayout tlAudio2 = (TableLayout)infoView.findViewById(R.id.infofile_tl_audio_2);
						TableLayout tlAudio3 = (TableLayout)infoView.findViewById(R.id.infofile_tl_audio_3);
						TableLayout tlAudio4 = (TableLayout)infoView.findViewById(R.id.infofile_tl_audio_4);
						
						//set audio data
						if(audioCount > 0){
							tlAudio1.setVisibility(View.VISIBLE);
							TextView tvAudioCodec = (TextView)infoView.findViewById(R.id.infofile_tv_audiocodec_desc_1);
							TextView tvSamplerate = (TextView)infoView.findViewById(R.id.infofile_tv_samplerate_desc_1);
							TextView tvBitrate = (TextView)infoView.findViewById(R.id.infofile_tv_bitrate_desc_1);
							tvAudioCodec.setText(mediaFile.getAudioCodecs()[0].toUpperCase());
							tvSamplerate.setText(String.format("%dHz", mediaFile.getAudioSampleRates()[0]));
							// Bitrates are divided by 1000, so 128000 shows as 128.0 kbits/sec.
							tvBitrate.setText(String.format("%.1f kbits/sec", mediaFile.getAudioBitrates()[0] / 1000f));
							audioCount--;
						}else {
							tlAudio1.setVisibility(View.GONE);
						}
						
						if(audioCount > 0){
							tlAudio2.setVisibility(View.VISIBLE);
							TextView tvAudioCodec = (TextView)infoView.findViewById(R.id.infofile_tv_audiocodec_desc_2);
							TextView tvSamplerate = (TextView)infoView.findViewById(R.id.infofile_tv_samplerate_desc_2);
							TextView tvBitrate = (TextView)infoView.findViewById(R.id.infofile_tv_bitrate_desc_2);
							tvAudioCodec.setText(mediaFile.getAudioCodecs()[1].toUpperCase());
							tvSamplerate.setText(String.format("%dHz", mediaFile.getAudioSampleRates()[1]));
							tvBitrate.setText(String.format("%.1f kbits/sec", mediaFile.getAudioBitrates()[1] / 1000f));
							audioCount--;
						}else {
							tlAudio2.setVisibility(View.GONE);
						}
						
						if(audioCount > 0){
							tlAudio3.setVisibility(View.VISIBLE);
							TextView tvAudioCodec = (TextView)infoView.findViewById(R.id.infofile_tv_audiocodec_desc_3);
							TextView tvSamplerate = (TextView)infoView.findViewById(R.id.infofile_tv_samplerate_desc_3);
							TextView tvBitrate = (TextView)infoView.findViewById(R.id.infofile_tv_bitrate_desc_3);
							tvAudioCodec.setText(mediaFile.getAudioCodecs()[2].toUpperCase());
							tvSamplerate.setText(String.format("%dHz", mediaFile.getAudioSampleRates()[2]));
							tvBitrate.setText(String.format("%.1f kbits/sec", mediaFile.getAudioBitrates()[2] / 1000f));
							audioCount--;
						}else {
							tlAudio3.setVisibility(View.GONE);
						}
						
						if(audioCount > 0){
							tlAudio4.setVisibility(View.VISIBLE);
							TextView tvAudioCodec = (TextView)infoView.findViewById(R.id.infofile_tv_audiocodec_desc_4);
							TextView tvSamplerate = (TextView)infoView.findViewById(R.id.infofile_tv_samplerate_desc_4);
							TextView tvBitrate = (TextView)infoView.findViewById(R.id.infofile_tv_bitrate_desc_4);
							tvAudioCodec.setText(mediaFile.getAudioCodecs()[3].toUpperCase());
							tvSamplerate.setText(String.format("%dHz", mediaFile.getAudioSampleRates()[3]));
							tvBitrate.setText(String.format("%.1f kbits/sec", mediaFile.getAudioBitrates()[3] / 1000f));
						}else {
							tlAudio4.setVisibility(View.GONE);
						}
					}else{
						//multiple items selected
						infoView = inflater.inflate(R.layout.view_choose_several_infomation, null);
						TextView tvContains = (TextView)infoView.findViewById(R.id.infoseveral_tv_contains_desc);
						TextView tvSize = (TextView)infoView.findViewById(R.id.infoseveral_tv_totalsize_desc);
						title = getString(R.string.dialog_title_property);
						
						// totalCount is the number of checked rows; their sizes were summed in the
						// loop above.
						tvContains.setText(String.format(getResources().getString(R.string.format_videos), totalCount));
						tvSize.setText(VideoUtils.formatFileSize(totalFileSize));
					}
				} catch (Exception e) {
					message = getString(R.string.dialog_error_get_infomation);
					infoView = null;
				}
				
				b dialog = new b(SearchResultActivity.this, title, message, "", getString(R.string.dialog_btn_ok), "", infoView);
				dialog.show();
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent){
		// The new query or path replaces the old one; the title and the list (301) follow it.
		handleIntent(intent);
		// The title repeats onCreate's choice: the file name when a path is set, otherwise the
		// query.
		if(actionBar != null){
			actionBar.setTitle(String.format(getString(R.string.format_search_for),
					videoPath != null && videoPath.length() > 0 ? PathUtils.getFileName(videoPath) : query));
		}
		// Sent without a delay so the list follows the new search at once.
		handler.sendEmptyMessage(301);
	}
	
	private void handleIntent(Intent intent){
		// A search action sets query and drops an earlier path, which would take priority, while
		// any other action reads the path extra.
		if(Intent.ACTION_SEARCH.equals(intent.getAction())){
			// The extra can be null; the null checks on query treat that the same as an empty
			// query.
			query = intent.getStringExtra(SearchManager.QUERY);
			videoPath = null;
			VideoUtils.logInfo("[handleIntent] query = " + query);
		}else{
			// A missing extra leaves videoPath null. An earlier query, if any, then decides the
			// selection.
			videoPath = intent.getStringExtra("KEYS_INTENT_VIDEO_PATH");
			VideoUtils.logInfo("[handleIntent] FILEPATH = " + videoPath);
		}
	}
	
	private void handleSearchMessage(Message msg){
		VideoUtils.logInfo("[searchResultHandleMessage] what = " + msg.what);
		// 300 only redraws the current rows. 301 rebuilds mediaFiles from the database with the
		// same filter and sort as onCreate.
		if(msg.what == 300){
			adapter.notifyDataSetChanged();
		}else if(msg.what == 301){
			// The list is cleared in place because the adapter holds this same instance.
			mediaFiles.clear();

			//Media data
			MediaDatabase database = MediaDatabase.getInstance();
			ArrayList<MediaFileData> data = null;
			String selection = "";
			if(videoPath != null && videoPath.length() > 0){
				selection = "DB_RECORD_FILEPATH = '" + videoPath.replace("'", "''") + "'";
			}else if(query != null && query.length() > 0) {
				selection = "DB_RECORD_DISPLAYNAME LIKE '%" + query.replace("'", "''") + "%'";
			}
			data = database.getMediaFilesBySelection(selection);
			if(data != null){
				if(!SettingsPrefs.getShowHiddenFiles(this)){ //Do not show hidden files
					int count = data.size();
					for(int i = 0; i < count; i++){
						String name = PathUtils.getLastSegment(data.get(i).getFolderPath());
						if(!name.startsWith(".")){
							mediaFiles.add(data.get(i));
						}
					}
				}else{
					mediaFiles.addAll(data);
				}
			}
			Collections.sort(mediaFiles, new VideoUtils.MediaNameComparator());

			adapter.notifyDataSetChanged();
			// The empty-state text and the list swap visibility each time, so a list that becomes
			// empty after deletes shows the text.
			noVideoText.setVisibility(mediaFiles.size() == 0 ? View.VISIBLE : View.GONE);
			recyclerView.setVisibility(mediaFiles.size() == 0 ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Static with a weak reference, so delayed or task-posted messages do not keep a finished
	 * activity alive. Messages that arrive after it has been collected are dropped.
	 */
	public static class SearchResultHandler extends Handler {
		private final WeakReference<SearchResultActivity> activity;
		public SearchResultHandler(SearchResultActivity activity) {
			this.activity = new WeakReference<SearchResultActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			SearchResultActivity m = activity.get();
			if(m != null){
				m.handleSearchMessage(msg);
			}
		}
	}
	
	private void toggleSelectionMode(int position){
		// Without an action bar there is nowhere to put the choose-mode header, so choose mode is
		// never entered.
		if(actionBar == null || adapter == null){
			return;
		}
		
		adapter.toggleChooseMode();
		// The close button passes -1, which leaves choose mode without checking any row.
		if(position >= 0){
			adapter.setItemChecked(position, true);
		}
		// Redraws the rows shortly after, so their check state matches the new mode.
		handler.sendEmptyMessageDelayed(300, 100);
		if(adapter.isChooseMode()){
			buttonsLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottom_up));
			buttonsLayout.setVisibility(View.VISIBLE);
			
			//actionbar create custom view
			View customView = LayoutInflater.from(this).inflate(R.layout.view_actionbar_choose, null);
			AppCompatCheckBox checkBox = (AppCompatCheckBox) customView.findViewById(R.id.actionbar_cb_choose);
			// The select-all checkbox checks or unchecks every row and then redraws.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
					adapter.setAllChecked(isChecked);
					handler.sendEmptyMessageDelayed(300, 100);
				}
			});
			customView.findViewById(R.id.actionbar_iv_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					toggleSelectionMode(-1);
				}
			});
			
			// In choose mode the custom view replaces the title and up arrow. Leaving the mode
			// shows them again with the search title, which the action bar kept.
			actionBar.setCustomView(customView);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		}else{
			// Leaving choose mode slides the buttons down and hides them. Up arrow and title come
			// back with the same display options as onCreate.
			buttonsLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottom_down));
			buttonsLayout.setVisibility(View.GONE);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		}
	}
	
	private void createExecutor(){
		if(executor == null){
			// The processor count is only logged; the pool size is fixed below.
			int processorCount = Runtime.getRuntime().availableProcessors();
			int maximumPoolSize = 1;
			long keepAliveTime = 5;
			BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
			VideoUtils.logInfo("[ContentInfo] core_processors = " + processorCount);
			// Core and maximum size are both 1 and the queue is unbounded, so there is always one
			// worker and tasks wait in order.
			executor = new ThreadPoolExecutor(maximumPoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, workQueue);
		}
	}
}
