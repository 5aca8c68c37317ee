/*
 * Lists one page of editions and keeps each row's progress and buttons in step with the edition
 * library. onCreateView registers for EditionUpdate broadcasts. A background thread then reads the
 * tab's catalog feeds, keeps those in the filter group and reads each one's progress. The main
 * thread then inflates one row per edition, keyed in rows by identifier. The initial load, the
 * broadcasts and the button taps all redraw a row through showState, and onDestroyView unregisters
 * the receiver and clears list and rows.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.Category;
import com.altero.pugpigbolt.domain.EditionLibrary;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

/**
 * One storefront page: the editions of the tab whose categories hold the page's filter group
 * (all of them for an empty group). Each row downloads, cancels, deletes or opens its edition
 * through the EditionLibrary and follows its EditionUpdate broadcasts.
 */
public class StorefrontFragment extends Fragment {

    /**
     * These are the argument keys; an absent filter group reads as the empty group, which keeps
     * every edition of the tab.
     */
    private static final String TAB_NAME = "STOREFRONT_TAB_NAME";
    private static final String FILTER_GROUP = "STOREFRONT_FILTER_GROUP";

    private LinearLayout list;
    /**
     * Rows are kept by edition identifier, and broadcasts find their row here, so an update for an
     * edition not on this page, or one that comes before the rows exist, is ignored.
     */
    private final Map<String, View> rows = new HashMap<>();
    private AppBroadcastReceiver receiver;

    public static StorefrontFragment create(String tabName, String filterGroup) {
        StorefrontFragment fragment = new StorefrontFragment();
        Bundle args = new Bundle();
        args.putString(TAB_NAME, tabName);
        args.putString(FILTER_GROUP, filterGroup);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_storefront, container, false);
        list = root.findViewById(R.id.storefront_editions);
        receiver = AppBroadcastReceiver.register(App.getContext(), AppBroadcastReceiver.Action.EditionUpdate, bundle -> {
            View row = rows.get(bundle.getString(EditionLibrary.IdentifierKey));
            if (row != null) {
                showState(row, bundle.getBoolean(EditionLibrary.DownloadingKey), bundle.getDouble(EditionLibrary.ProgressKey));
            }
        });
        final String tabName = requireArguments().getString(TAB_NAME);
        final String group = requireArguments().getString(FILTER_GROUP, "");
        // The catalog and the progress of downloaded editions may need the network: both are
        // read off the main thread.
        final LinearLayout target = list;
        new Thread(() -> {
            final List<FeedReference> editions = new ArrayList<>();
            final Map<String, Pair<Boolean, Double>> progress = new HashMap<>();
            // The tab name selects the catalog group, and each kept edition's (downloading,
            // fraction) pair is read here so the main thread does not call the library while
            // building rows.
            for (FeedReference feed : App.getCatalogFeed().getFilteredAuthorisedOrderedFeedsForGroup(tabName)) {
                if (group.isEmpty() || inGroup(feed, group)) {
                    editions.add(feed);
                    progress.put(feed.identifier, App.getEditionLibrary().progress(feed.identifier));
                }
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                // onDestroyView nulls list and a new view makes a new one, so a result from a
                // thread started for an older view is dropped rather than filling the wrong
                // layout.
                if (list != target) {
                    return;
                }
                for (FeedReference feed : editions) {
                    View row = inflater.inflate(R.layout.view_storefront_edition, list, false);
                    ((TextView) row.findViewById(R.id.edition_title)).setText(feed.title);
                    row.setTag(feed.identifier);
                    rows.put(feed.identifier, row);
                    list.addView(row);
                    showState(row, progress.get(feed.identifier).getFirst(), progress.get(feed.identifier).getSecond());
                }
            });
        }, "Storefront").start();
        return root;
    }

    @Override
    public void onDestroyView() {
        receiver.unregister();
        list = null;
        rows.clear();
        super.onDestroyView();
    }

    private static boolean inGroup(FeedReference feed, String group) {
        // A feed is in the group when any of its categories has exactly the group as its term, so
        // group Sport matches the term Sport but not sport.
        for (Category category : Category.fromJSONArray(feed.rawEntry.optJSONArray("categories"))) {
            if (group.equals(category.term)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A row is downloading (progress and Cancel), in the library (Read when complete, Download to
     * resume otherwise, and Delete) or not in it (Download).
     */
    private void showState(final View row, final boolean downloading, final double progress) {
        final String identifier = (String) row.getTag();
        final EditionLibrary library = App.getEditionLibrary();
        final boolean inLibrary = library.getDownloadedIdentifiers().contains(identifier);
        // Complete needs all three conditions: in the library, not downloading, and progress of at
        // least 1.0. An idle edition in the library at 0.4 shows its bar at 40, a Download button
        // to resume, and Delete.
        final boolean complete = inLibrary && !downloading && progress >= 1.0;

        ProgressBar bar = row.findViewById(R.id.edition_progress);
        // The fraction becomes a rounded percent, so 0.456 shows as 46.
        bar.setProgress((int) Math.round(progress * 100));
        bar.setVisibility(downloading || (inLibrary && !complete) ? View.VISIBLE : View.GONE);

        Button action = row.findViewById(R.id.edition_action);
        action.setText(StringUtils.getLocalisableString(downloading ? R.string.storefront_cancel
                : complete ? R.string.storefront_read : R.string.storefront_download));
        // The listener captures the state the row was drawn with, so a tap acts on that state
        // until the row is redrawn.
        action.setOnClickListener(view -> {
            if (downloading) {
                library.cancelEditionDownload(identifier);
                // The row is redrawn at once without waiting for a broadcast: Cancel gives a
                // not-downloading row at the same progress, and Download below gives a downloading
                // one.
                showState(row, false, progress);
            } else if (complete) {
                library.updateLastReadDate(identifier);
                App.handleDeepLink(getActivity(), Uri.parse("https://" + App.getLiveDomain() + "/d/id-" + identifier), false);
            } else {
                library.download(identifier);
                showState(row, true, progress);
            }
        });

        Button delete = row.findViewById(R.id.edition_delete);
        delete.setVisibility(inLibrary ? View.VISIBLE : View.GONE);
        // Delete does not redraw the row itself; the row changes only when an EditionUpdate for
        // this identifier arrives.
        delete.setOnClickListener(view -> library.undownload(identifier));
    }
}
