/*
 * Tests UpgradeCheck against a content server started for each test on a fresh temporary folder;
 * the server serves bolt_properties.json and a bundle zip for version 3. startAndCheck starts the
 * app and advances the main looper past the check's delay. A bad zip must leave the active version
 * at 0. A zip built from the app's own bundle assets is then accepted and stored as active version
 * 3, but it is loaded only when the app starts again. A minimum build of 99.0 makes the check show
 * an update prompt on the foreground activity.
 */
package com.altero.pugpigbolt.domain;

import static com.altero.pugpigbolt.work.EditionContent.waitFor;
import static com.altero.pugpigbolt.work.EditionContent.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Looper;

import com.altero.contentserver.ContentServer;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.StartedApp;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.altero.pugpigbolt.work.EditionContent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** bolt_properties.json: a newer config bundle and the minimum build version. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeCheckTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        // The check runs once at a time; a check left pending by an earlier test must not block this one.
        Field checking = UpgradeCheck.class.getDeclaredField("isChecking");
        // isChecking is a private static field, so it is made accessible and set on the class with
        // a null receiver.
        checking.setAccessible(true);
        checking.set(null, false);
        server = EditionContent.serve(tmp.newFolder());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the app and runs the check it schedules (15 s after start). */
    private static void startAndCheck(Runnable beforeCheck) throws Exception {
        StartedApp.start();
        // beforeCheck runs after start but before the delayed check, so an activity it creates is
        // in the foreground when the check fires.
        beforeCheck.run();
        // One second beyond the delay ensures that the check's posted task has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
    }

    /**
     * Zips the asset folder recursively. A path with children is treated as a folder; any other
     * path is stored as a file under its path minus the leading bundle/, so the bundle's files sit
     * at the root of the zip.
     */
    private static void zip(AssetManager assets, String dir, ZipOutputStream out) throws Exception {
        for (String name : assets.list(dir)) {
            String path = dir + "/" + name;
            if (assets.list(path).length > 0) {
                zip(assets, path, out);
            } else {
                out.putNextEntry(new ZipEntry(path.substring("bundle/".length())));
                try (InputStream in = assets.open(path)) {
                    in.transferTo(out);
                }
            }
        }
    }

    @Test
    public void newerBundleIsActivatedAtNextStartAndOldBuildsArePrompted() throws Exception {
        // The server announces version 3, but the bundle file it serves is plain text.
        write(server.root, "bolt_properties.json", "{\"active_version\": 3}");
        write(server.root, "bolt/config/3/android/bundle.zip", "not a zip");

        // A bad zip is rejected: the app keeps its bundle.
        startAndCheck(() -> {});
        // The test waits until the log shows that updating to version 3 failed.
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("updating active to 3 FAILED")));
        assertEquals(0, App.activeConfigurationVersion());
        // Restarting shows that the failed bundle was not kept for later: the stock version 0
        // stays loaded.
        StartedApp.start();
        assertEquals(0, BoltBundle.activeBundle.version);

        // A good one is validated and activated at the next start; a build below the minimum is
        // prompted to update on the foreground activity.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(server.root, "bolt/config/3/android/bundle.zip")))) {
            zip(App.getContext().getAssets(), "bundle", out);
        }
        // The minimum build is far above this build's version, so the app counts as too old.
        write(server.root, "bolt_properties.json", "{\"active_version\": 3, \"min_supported_build_versions\": {\"min_build_version_googleplay\": \"99.0\"}}");
        Activity[] foreground = new Activity[1];
        startAndCheck(() -> foreground[0] = Robolectric.buildActivity(TabContainerActivity.class).setup().get());
        // Both results may arrive after the looper step, so the test waits for the stored version
        // and for the dialog.
        waitFor(() -> App.activeConfigurationVersion() == 3 && ShadowDialog.getLatestDialog() != null);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        Context context = prompt.getContext();
        // The dialog's context may be wrapped; unwrapping base contexts down to an Activity shows
        // which activity hosts the prompt.
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        assertSame(foreground[0], context);
        // The activated version 3 becomes the loaded bundle only after another start.
        StartedApp.start();
        assertEquals(3, BoltBundle.activeBundle.version);
    }
}
