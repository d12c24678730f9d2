package com.module.videoplayer.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.krjesh.mxvideoplayer.R;
import com.module.videoplayer.adapter.MediaFileAdapter;
import com.module.videoplayer.config.AppConstants;
import com.module.videoplayer.config.SettingsPrefs;
import com.module.videoplayer.data.MediaFileData;
import com.module.videoplayer.database.MediaDatabase;
import com.module.videoplayer.listener.RecyclerItemTouchListener;
import com.module.videoplayer.listener.TaskListener;
import com.module.videoplayer.log.MediaStoreScanner;
import com.module.videoplayer.log.PathUtils;
import com.module.videoplayer.log.VideoUtils;
import com.module.videoplayer.task.MediaInfoTask;
import com.module.videoplayer.task.ThumbnailTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The launcher: scans the storage into the media database and lists the videos of one folder, or
 * all videos when no folder is given. The floating player comes back here to reopen the full
 * player (701) or to show its folder (702).
 */
public class FolderActivity extends BaseActivity {
	
	private static final int MENU_SEARCH = 1;
	private static final int REQUEST_STORAGE_PERMISSION = 6001;
	
	private RecyclerView recyclerView;
	private MediaFileAdapter adapter;
	/**
	 * This is the list the adapter holds, not a copy, so it is cleared and refilled in place and
	 * never reassigned.
	 */
	private ArrayList<MediaFileData> mediaFiles = new ArrayList<MediaFileData>();
	private FolderHandler handler = null;
	private MediaStoreScanner scanner = null;
	private String folderPath = "";
	// One thread, as SearchResultActivity's pool; the paths already looked at are not queued again.
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * These are absolute paths already looked at. The set is never cleared, so each file is queued
	 * at most once while this activity lives.
	 */
	private HashSet<String> queuedPaths = new HashSet<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_folder);
		
		handler = new FolderHandler(this);
		
		//Recycler view
		recyclerView = (RecyclerView) findViewById(R.id.folder_rv_contents);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new MediaFileAdapter(this, mediaFiles);
		recyclerView.setAdapter(adapter);
		recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(this, recyclerView, new RecyclerItemTouchListener.ItemClickListener(){
			@Override
			public void onItemClick(View view, int position) {
				MediaFileData mediaFile = mediaFiles.get(position);
				Intent intent = new Intent(FolderActivity.this, PlayerActivity.class);
				intent.putExtra("KEYS_INTENT_VIDEO_PATH", new File(mediaFile.getFolderPath(), mediaFile.getName()).getAbsolutePath());
				// Request code 400 makes onActivityResult reload the list when the player returns.
				startActivityForResult(intent, 400);
			}
			@Override
			public void onItemLongClick(View view, int position) {
			}
		}));
		
		// A recreated activity (e.g. after rotation) must not reopen the player a second time.
		handleIntent(getIntent(), savedInstanceState == null);
		// The list shows what the database already holds before the scan or the permission request
		// starts.
		loadMediaFiles();
		
		if(hasStoragePermission()){
			scanMedia();
		}else{
			ActivityCompat.requestPermissions(this, AppConstants.storagePermissions, REQUEST_STORAGE_PERMISSION);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent, true);
		loadMediaFiles();
	}
	
	@Override
	public void onDestroy(){
		executor.shutdown();
		// queueTasks checks for null, so a 301 that arrives after destruction queues nothing on
		// the shut-down executor, which would reject it.
		executor = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, R.string.action_label_search);
		item.setIcon(android.R.drawable.ic_menu_search);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if(item.getItemId() == MENU_SEARCH){
			// The manifest names SearchResultActivity as the default searchable.
			onSearchRequested();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 400){
			handler.sendEmptyMessage(301);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(requestCode == REQUEST_STORAGE_PERMISSION){
			// An empty result, as when the request is cancelled, counts as denied.
			boolean granted = grantResults.length > 0;
			for(int result : grantResults){
				if(result != PackageManager.PERMISSION_GRANTED){
					granted = false;
				}
			}
			VideoUtils.logInfo("[FolderActivity][onRequestPermissionsResult] granted = " + granted);
			if(granted){
				scanMedia();
			}
		}
	}
	
	private boolean hasStoragePermission(){
		for(String permission : AppConstants.storagePermissions){
			if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED){
				return false;
			}
		}
		return true;
	}
	
	private void handleIntent(Intent intent, boolean openPlayer){
		// 700 is the default when the extra is absent. Only 701 is acted on here.
		int from = intent.getIntExtra("KEYS_INTENT_FROM", 700);
		// This may be null. Null or empty means all videos, and the title is then left as it is.
		folderPath = intent.getStringExtra("KEYS_INTENT_FOLDER_PATH");
		VideoUtils.logInfo("[FolderActivity][handleIntent] FROM = " + from + ", FOLDER = " + folderPath);
		
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null && folderPath != null && folderPath.length() > 0){
			actionBar.setTitle(PathUtils.getLastSegment(folderPath));
		}
		
		// 701: the floating player was expanded. The player is reopened with the state it bundled,
		// and KEYS_INTENT_FROM 701 tells it to restore the position.
		if(from == 701 && openPlayer){
			Intent playerIntent = new Intent(this, PlayerActivity.class);
			Bundle bundle = intent.getBundleExtra("KEYS_INTENT_BUNDLE");
			if(bundle != null){
				playerIntent.putExtras(bundle);
			}
			playerIntent.putExtra("KEYS_INTENT_FROM", 701);
			startActivityForResult(playerIntent, 400);
		}
	}
	
	// The MediaStore query runs here at once; the directory walk runs on its own thread. Both
	// report through the listener, which reloads the list on the main thread. The query goes
	// first because it cancels a directory walk still running.
	private void scanMedia(){
		TaskListener listener = new TaskListener() {
			@Override
			public void onDone() {
				// onDone may run on the walk's thread. The handler was made on the main thread, so
				// the reload runs there.
				handler.sendEmptyMessage(301);
			}
		};
		scanner = new MediaStoreScanner(this);
		scanner.scanMediaStore(listener, 0);
		scanner.scan(listener, folderPath, 0);
	}
	
	// Same hidden-folder rule and sort as SearchResultActivity; the folder is filtered here.
	private void loadMediaFiles(){
		mediaFiles.clear();
		ArrayList<MediaFileData> data = MediaDatabase.getInstance().getMediaFiles();
		if(data != null){
			boolean showHidden = SettingsPrefs.getShowHiddenFiles(this);
			for(MediaFileData item : data){
				if(folderPath != null && folderPath.length() > 0 && !folderPath.equals(item.getFolderPath())){
					continue;
				}
				// Only the last segment of the folder is tested, so a file starting with "." in a
				// visible folder is still listed.
				if(!showHidden && PathUtils.getLastSegment(item.getFolderPath()).startsWith(".")){
					continue;
				}
				mediaFiles.add(item);
			}
		}
		Collections.sort(mediaFiles, new VideoUtils.MediaNameComparator());
		adapter.notifyDataSetChanged();
		queueTasks();
	}
	
	// Same conditions as SearchResultActivity: a thumbnail when its file is missing, the media info
	// when the video codec is empty or the audio indexes are null. A probe that finds no audio
	// leaves the indexes null and its 301 reloads this list, so each row is looked at once.
	private void queueTasks(){
		for(MediaFileData item : mediaFiles){
			File mediaFile = new File(item.getFolderPath(), item.getName());
			// add returns false for a path already in the set, which skips it.
			if(executor == null || !queuedPaths.add(mediaFile.getAbsolutePath())){
				continue;
			}
			String thumbName = PathUtils.stripExtension(item.getName()).replace("\"", "") + ".png";
			if(!new File(AppConstants.thumbDir, thumbName).exists()){
				executor.execute(new ThumbnailTask(mediaFile.getAbsolutePath(), handler));
			}
			if(item.getVideoCodec() == null || item.getVideoCodec().length() == 0 || item.getAudioIndexes() == null){
				executor.execute(new MediaInfoTask(mediaFile.getAbsolutePath(), handler));
			}
		}
	}
	
	private void handleFolderMessage(Message msg){
		VideoUtils.logInfo("[folderHandleMessage] what = " + msg.what);
		// 300 only redraws the rows as they are. 301 rebuilds the list from the database and
		// queues tasks for new rows.
		if(msg.what == 300){
			adapter.notifyDataSetChanged();
		}else if(msg.what == 301){
			loadMediaFiles();
		}
	}
	
	/**
	 * It is static and holds only a weak reference, so queued messages do not keep a destroyed
	 * activity alive. Messages that arrive after that are dropped.
	 */
	public static class FolderHandler extends Handler {
		private final WeakReference<FolderActivity> activity;
		public FolderHandler(FolderActivity activity) {
			this.activity = new WeakReference<FolderActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			FolderActivity m = activity.get();
			if(m != null){
				m.handleFolderMessage(msg);
			}
		}
	}
}
