/*
 * Robolectric tests that drive the storefront tab against a local content server and check what
 * the edition library records. Each test serves editions from a fresh temporary folder, starts the
 * app, and stops the server afterwards. The first test takes editions through download, a held
 * request that is cancelled, a failing asset, single delete and delete all. It reads each
 * edition's state from its action button's text and from the WorkManager state of work named
 * "BoltDownload-" plus the edition identifier. The second test downloads two editions, backdates
 * the last-read time of one, and runs garbage collection on the library.
 */
package com.altero.pugpigbolt.ui.fragment;

import static com.altero.pugpigbolt.StartedApp.withText;
import static com.altero.pugpigbolt.work.EditionContent.inCache;
import static com.altero.pugpigbolt.work.EditionContent.state;
import static com.altero.pugpigbolt.work.EditionContent.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;
import androidx.work.WorkInfo;

import com.altero.contentserver.ContentServer;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.StartedApp;
import com.altero.pugpigbolt.domain.EditionLibrary;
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
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;

import okhttp3.Headers;

/** The storefront tab and the edition library: download, progress, cancel, delete, auto-archive. */
@RunWith(RobolectricTestRunner.class)
public class StorefrontTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        // A new folder per test means each test starts with no served or cached content left over
        // from another test.
        server = EditionContent.serve(tmp.newFolder());
        StartedApp.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Switches the storefront pager to a page without animation and returns that page's root view
     * once it holds at least one edition row, so callers can look titles up straight away. The
     * page fragment is found by the "f" + position tag under which ViewPager2's fragment adapter
     * adds its pages.
     */
    private static View page(TabContainerActivity activity, int position) throws InterruptedException {
        StorefrontGroupFragment group = (StorefrontGroupFragment) activity.getSupportFragmentManager().findFragmentByTag("tab_editions");
        ((ViewPager2) group.getView().findViewById(R.id.storefront_pager)).setCurrentItem(position, false);
        // The page fragment is added asynchronously, so looking it up before this wait could
        // return null.
        waitFor(() -> group.getChildFragmentManager().findFragmentByTag("f" + position) != null);
        Fragment page = group.getChildFragmentManager().findFragmentByTag("f" + position);
        // A second wait is needed because the fragment exists before its edition list is filled.
        waitFor(() -> ((android.view.ViewGroup) page.getView().findViewById(R.id.storefront_editions)).getChildCount() > 0);
        return page.getView();
    }

    /**
     * Goes from the title view up to its parent row and searches only that row, so the button
     * found belongs to that edition even when every row has buttons with the same id.
     */
    private static Button button(View page, String title, int id) {
        return ((View) withText(page, title).getParent()).findViewById(id);
    }

    /**
     * A hidden button reads as the empty string, so an assertion of "" means the button is not
     * shown at all.
     */
    private static String text(Button button) {
        return button.getVisibility() == View.VISIBLE ? button.getText().toString() : "";
    }

    @Test
    public void storefrontDownloadsCancelsAndDeletesEditions() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TabContainerActivity.class)
                .putExtra(TabContainerActivity.TCSA_SELECTED_TAB_NAME, "editions");
        TabContainerActivity activity = Robolectric.buildActivity(TabContainerActivity.class, intent).setup().get();
        EditionLibrary library = App.getEditionLibrary();

        // One page per filter group, each listing its own editions.
        View magazines = page(activity, 0);
        assertNotNull(withText(magazines, "Issue 1"));
        assertNull(withText(magazines, "Special 1"));
        View specials = page(activity, 1);
        assertNotNull(withText(specials, "Special 1"));
        assertNull(withText(specials, "Issue 1"));

        // Download: progress to 100% with every asset cached, kept in library.json over a restart.
        Button special = button(specials, "Special 1", R.id.edition_action);
        assertEquals("Download", text(special));
        special.performClick();
        // The label changes to "Read" only when the download completes, so this wait also waits
        // for the download.
        waitFor(() -> "Read".equals(text(special)));
        assertEquals(100, ((ProgressBar) ((View) special.getParent()).findViewById(R.id.edition_progress)).getProgress());
        assertTrue(inCache("ed-2"));
        // A second library over the same library.json and cache acts as a restart: its downloaded
        // set can only come from what the first library wrote to that file.
        EditionLibrary restarted = new EditionLibrary(App.getInternalFilesDir("library.json"), library.getCache(), new Headers.Builder().build());
        assertTrue(restarted.getDownloadedIdentifiers().contains("ed-2"));

        // Cancel stops a download that is under way.
        CountDownLatch arrived = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // This handler holds the request for ed-1's b.jpg until release is counted down, which
        // keeps the download in progress. arrived tells the test that the request has reached the
        // server.
        server.handle("/ed-1/b.jpg", exchange -> {
            arrived.countDown();
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(200, 1);
            exchange.getResponseBody().write('b');
            exchange.close();
        });
        View magazinesAgain = page(activity, 0);
        Button issue = button(magazinesAgain, "Issue 1", R.id.edition_action);
        issue.performClick();
        // Both conditions are needed so that the next click lands while the button reads "Cancel"
        // and cancels the download rather than starting it.
        waitFor(() -> arrived.getCount() == 0 && "Cancel".equals(text(issue)));
        issue.performClick();
        waitFor(() -> state("BoltDownload-ed-1") == WorkInfo.State.CANCELLED);
        // The held handler is released only after cancellation, so it can finish its one-byte
        // reply and return.
        release.countDown();
        assertEquals("Download", text(issue));

        // An asset that the server does not have fails the download.
        server.handle("/ed-1/b.jpg", exchange -> {
            // Every later request for b.jpg now gets a 404, so the next download of ed-1 ends
            // FAILED.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        issue.performClick();
        waitFor(() -> state("BoltDownload-ed-1") == WorkInfo.State.FAILED);

        // Delete removes one edition, delete all the rest.
        button(specials, "Special 1", R.id.edition_delete).performClick();
        waitFor(() -> "Download".equals(text(special)));
        assertFalse(library.getDownloadedIdentifiers().contains("ed-2"));
        // ed-1 is still listed after its failed download, which leaves delete all something to
        // remove.
        assertTrue(library.getDownloadedIdentifiers().contains("ed-1"));
        activity.findViewById(R.id.storefront_delete_all).performClick();
        // The row's delete button is hidden once its edition is gone, so this wait ends when
        // delete all has reached ed-1.
        waitFor(() -> "".equals(text(button(magazinesAgain, "Issue 1", R.id.edition_delete))));
        assertTrue(library.getDownloadedIdentifiers().isEmpty());
    }

    @Test
    public void editionsUnreadForTheAutoArchivePeriodAreCollected() throws Exception {
        EditionLibrary library = App.getEditionLibrary();
        // Downloads are started through the library itself, with no storefront on screen.
        library.download("ed-1");
        library.download("ed-2");
        waitFor(() -> state("BoltDownload-ed-1") == WorkInfo.State.SUCCEEDED && state("BoltDownload-ed-2") == WorkInfo.State.SUCCEEDED);
        assertTrue(inCache("ed-1") && inCache("ed-2"));
        // ed-1 was last read long before the stock auto-archive period (P30D).
        Dictionary lastRead = new UserDefaults().dictionaryForKey(EditionLibrary.LAST_READ_PREFERENCE_KEY);
        // Last-read times are kept as strings in a dictionary keyed by edition identifier. The
        // whole dictionary is written back so that garbage collection reads the backdated entry.
        lastRead.setObject("1000", "ed-1");
        new UserDefaults().setObject(lastRead, EditionLibrary.LAST_READ_PREFERENCE_KEY);

        library.runGarbageCollection();
        // Collection completes asynchronously. ed-2 is not backdated, so it must stay both listed
        // and cached.
        waitFor(() -> !library.getDownloadedIdentifiers().contains("ed-1"));
        assertTrue(library.getDownloadedIdentifiers().contains("ed-2"));
        assertTrue(inCache("ed-2"));
    }
}
