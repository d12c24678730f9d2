/*
 * Gives each activity that extends it a status bar coloured from bg_header, tinted menu icons and
 * an ad banner. The banner is built in onPostCreate and then follows the activity's pause, resume,
 * destroy and configuration-change callbacks. The up arrow finishes the activity. Action-mode
 * menus get their icons tinted in a lighter colour than the normal menu.
 */
package com.module.videoplayer.activity;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.krjesh.mxvideoplayer.R;
import com.module.videoplayer.log.AdBanner;
import com.module.videoplayer.log.MenuTinter;

public class BaseActivity extends AppCompatActivity {

    private AdBanner adHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window flag and setStatusBarColor exist only from API 21. The colour is applied only
        // while the window draws the system bar backgrounds itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(ResourcesCompat.getColor(getResources(), R.color.bg_header, null));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after the subclass's onCreate has called setContentView, so the banner
        // container can be found here. A layout without it hands a null container to AdBanner.
        adHelper = new AdBanner(this, (RelativeLayout) findViewById(R.id.adview_rl_banner));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Tinting happens on every prepare, so icons that are added or swapped later are tinted
        // too.
        MenuTinter.tintMenuIcons(menu, ResourcesCompat.getColor(getResources(), R.color.bg_body, null));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        if (mode.getMenu() != null) {
            MenuTinter.tintMenuIcons(mode.getMenu(), ResourcesCompat.getColor(getResources(), R.color.FloralWhite_100_FFFAF0, null));
        }
    }

    @Override
    protected void onPause() {
        // The null checks cover callbacks that arrive before onPostCreate has built the banner.
        if (adHelper!= null)
            adHelper.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adHelper!= null)
            adHelper.resume();
    }

    @Override
    protected void onDestroy() {
        if (adHelper!= null) {
            adHelper.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (adHelper!= null) {
            adHelper.reload();
        }
    }

}
