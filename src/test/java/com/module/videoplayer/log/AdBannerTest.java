/*
 * Checks the ad banner on a real screen and the AdBanner class on its own. The first test builds
 * FolderActivity through Robolectric and drives pause, resume, stop and destroy while watching the
 * banner container. The second calls reload, pause, resume and destroy on AdBanner directly, both
 * with a container and with null.
 */
package com.module.videoplayer.log;

import android.content.res.Configuration;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.krjesh.mxvideoplayer.R;
import com.module.videoplayer.TestSupport;
import com.module.videoplayer.activity.FolderActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 17: the banner of the BaseActivity screens and its lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDatabase();
    }

    @Test
    public void folderScreenShowsBannerThatFollowsTheLifecycle() {
        ActivityController<FolderActivity> controller = Robolectric.buildActivity(FolderActivity.class).setup();
        FolderActivity activity = controller.get();
        RelativeLayout container = (RelativeLayout) activity.findViewById(R.id.adview_rl_banner);
        assertEquals(1, container.getChildCount());
        AdView banner = (AdView) container.getChildAt(0);
        float density = activity.getResources().getDisplayMetrics().density;
        // Expected height is 50 dp in pixels rounded half up: at density 1.5, 50 * 1.5 + 0.5 =
        // 75.5, cast to 75.
        assertEquals((int) (50 * density + 0.5f), banner.getHeight());

        // A reload while paused is shown only once the screen resumes.
        controller.pause();
        // Empties the container, then triggers a reload with a configuration change while the
        // screen is paused.
        container.removeAllViews();
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        assertEquals(0, container.getChildCount());
        controller.resume();
        assertEquals(1, container.getChildCount());
        // The same AdView instance returns after resume, so the reload reuses the banner instead
        // of making a new one.
        assertTrue(container.getChildAt(0) == banner);

        controller.pause().stop().destroy();
        // Destroying the screen takes the banner out of its container.
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void reloadKeepsOneBannerAndDestroyEndsIt() {
        RelativeLayout container = new RelativeLayout(RuntimeEnvironment.getApplication());
        AdBanner banner = new AdBanner(RuntimeEnvironment.getApplication(), container);
        banner.reload();
        // One reload adds exactly one banner to the container.
        assertEquals(1, container.getChildCount());

        banner.destroy();
        assertEquals(0, container.getChildCount());
        banner.reload();
        banner.resume();
        // After destroy, neither reload nor resume adds a banner again.
        assertEquals(0, container.getChildCount());

        // A layout without a banner container: loading and the lifecycle calls do nothing visible.
        AdBanner none = new AdBanner(RuntimeEnvironment.getApplication(), null);
        none.pause();
        none.reload();
        none.resume();
        // None of these calls may throw when the container is null.
        none.destroy();
    }
}
