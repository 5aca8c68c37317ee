/*
 * Launches the app against a TimelineSite served from a temporary folder and expects the launch
 * Intent to target TabContainerActivity, then builds that activity from it. It waits until the
 * pager holds its two pages. It then compares the titles of the config's non-hidden tabs with a
 * fixed list and with the tab strip, and checks the toolbar title. It prints what the screen shows
 * and, under native graphics, renders the decor view into a PNG. The finally block stops the
 * site's server even when an assertion fails.
 */
package com.altero.pugpigbolt.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.App;
import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command: the app launches, against the stand-in content server, to the tab
 * screen with the config's tabs. Prints what the screen shows and, under native graphics, saves a
 * screenshot to the file the system property "screenshot" names (default: temp/start-screen.png).
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void launchesToTheTabScreenWithTheConfigTabs() throws Exception {
        TimelineSite site = TimelineSite.start(tmp.newFolder("site"));
        try {
            Intent main = site.startApp();
            assertEquals(TabContainerActivity.class.getName(), main.getComponent().getClassName());
            ActivityController<TabContainerActivity> controller = Robolectric.buildActivity(TabContainerActivity.class, main).setup();
            TabContainerActivity activity = controller.get();
            ViewPager2 pager = activity.findViewById(R.id.pager);
            // Waits until the pager has an adapter holding two pages before the tabs are read.
            TimelineSite.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getItemCount() == 2);

            List<String> expected = new ArrayList<>();
            for (BoltConfig.CustomTab tab : App.getConfig().tabs) {
                // Hidden tabs are left out, and each kept name is turned into its display title by
                // TabContainerActivity.titleForTab.
                if (!tab.hidden) expected.add(TabContainerActivity.titleForTab(tab.name));
            }
            // Five visible tabs, in config order.
            assertEquals(List.of("News", "Editions", "Saved", "Web", "Settings"), expected);
            assertEquals(expected, titles(activity.findViewById(R.id.tabs)));
            assertEquals("News", String.valueOf(activity.getSupportActionBar().getTitle()));

            System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
            System.out.println("Activity:    " + activity.getClass().getName());
            System.out.println("Toolbar:     " + activity.getSupportActionBar().getTitle());
            System.out.println("Tabs:        " + titles(activity.findViewById(R.id.tabs)));
            System.out.println("Feeds:       " + titles(activity.findViewById(R.id.feed_tabs)));

            // Pixels need Robolectric's native graphics (-Drobolectric.graphicsMode=NATIVE), which
            // its runtime offers on x86_64 hosts only.
            if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
                View root = activity.getWindow().getDecorView();
                // The bitmap takes the decor view's laid-out size; ARGB_8888 keeps full colour and
                // alpha.
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                // The "screenshot" system property wins; otherwise the file is start-screen.png in
                // the java.io.tmpdir directory.
                File file = new File(System.getProperty("screenshot", new File(System.getProperty("java.io.tmpdir"), "start-screen.png").getPath()));
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // PNG is lossless, so the quality value of 100 does not change the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Screenshot:  " + file.getAbsolutePath());
            } else {
                System.out.println("Screenshot:  none (legacy graphics; add -Drobolectric.graphicsMode=NATIVE on an x86_64 host)");
            }
            // Takes the activity through pause, stop and destroy before the server is stopped in
            // finally.
            controller.pause().stop().destroy();
        } finally {
            site.server.stop();
        }
    }

    private static List<String> titles(TabLayout tabs) {
        List<String> titles = new ArrayList<>();
        // Each tab's text goes through String.valueOf, so a tab without text shows as "null"
        // instead of throwing.
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        return titles;
    }
}
