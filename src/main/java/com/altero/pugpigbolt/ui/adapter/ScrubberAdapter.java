/*
 * Shows a list of story thumbnails, each labelled with a page number, and tracks one selected
 * item, which is drawn with a themed border. setItems replaces the list, recomputes the page
 * numbers and can scroll to the selection; selectStory moves the selection by matching absolute
 * URLs. Tapping an item selects it at once and reports it to the callback 250 ms later. Thumbnails
 * load asynchronously at the image view's size and are kept in a small URL-keyed cache that all
 * holders share.
 */
package com.altero.pugpigbolt.ui.adapter;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.util.IRunnableWith2;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Story}.
 */
public class ScrubberAdapter extends RecyclerView.Adapter<ScrubberAdapter.ViewHolder>  {

    /**
     * setItems replaces this list and pageNumberMap together, keeping them the same length,
     * because onBind indexes both by position.
     */
    List<Story>            items          = new ArrayList<>();
    final IRunnableWith2<Story,Integer> onItemSelected;
    /**
     * Holds at most ten drawables keyed by thumbnail URL and evicts the least recently used.
     */
    final LruCache<String, Drawable>    cachedDrawables = new LruCache<>(10);
    private final RecyclerView             recyclerView;
    int[]  pageNumberMap;

    int                    selectedPosition = 0;

    public ScrubberAdapter(RecyclerView recyclerView, IRunnableWith2<Story,Integer> onItemSelected) {
        this.recyclerView = recyclerView;
        this.onItemSelected = onItemSelected;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.onBind(items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Example: stories A, B (skips numbering) and C give [1, -1, 2], so numbering continues past
     * skipped stories without a gap.
     */
    private static int[] computePageNumberMap(List<Story> items) {
        // map all stories to page numbers.
        // stories that skip page numbering get -1 as a special no-page-number value

        int[] pnMap = new int[items.size()];
        int pageNumber = 1;

        for (int i = 0; i < items.size(); i++) {
            Story article = items.get(i);
            if (article.getNavigatorStyle().skipPageNumber) {
                pnMap[i] = -1; // special case
            } else {
                pnMap[i] = pageNumber;
                pageNumber += 1;
            }
        }
        return pnMap;
    }

    public void setItems(List<Story> items, int selectedIndex, boolean scrollToIndex) {
        this.items = items;
        this.selectedPosition = selectedIndex;
        this.pageNumberMap = computePageNumberMap(items);
        // Rebinds every row, because the page numbers and the selection may all have shifted.
        notifyDataSetChanged();
        if (scrollToIndex) {
            scrollToSelectedItem();
        }
    }

    /**
     * A null story, or one whose URL matches no item, leaves the selection and the scroll position
     * unchanged; the first match wins.
     */
    public void selectStory(Story story) {
        if (story != null) {
            String identifier = story.getAbsoluteUrl();
            for (int i = 0; i < items.size(); i++) {
                if (identifier.equals(items.get(i).getAbsoluteUrl())) {
                    selectItem(i);
                    return;
                }
            }
        }
    }

    private void selectItem(int newPosition) {
        setSelectedPosition(newPosition);
        scrollToSelectedItem();
    }

    private void scrollToSelectedItem() {
        if (recyclerView == null) {
            return;
        }
        // Posting defers the scroll until after the current UI work, and the runnable reads
        // selectedPosition when it runs, not when it is posted. Without a layout manager nothing
        // scrolls.
        recyclerView.post(() -> {
            if (recyclerView.getLayoutManager() != null) {
                recyclerView.getLayoutManager().scrollToPosition(selectedPosition);
            }
        });
    }

    /**
     * Without a RecyclerView only the highlight moves, and the callback is never run.
     */
    private void onItemSelected(Story story, int position) {
        setSelectedPosition(position);
        if (recyclerView == null) {
            return;
        }
        // The highlight is updated first, and the callback runs 250 ms later with the story and
        // position captured at bind time.
        recyclerView.postDelayed(()->{
            onItemSelected.run(story, position);
        }, 250);
    }

    /**
     * Notifies both the old and the new position so the old row loses its border and the new row
     * gains it; selecting the current position does nothing.
     */
    private void setSelectedPosition(int pos) {
        if (selectedPosition != pos) {
            notifyItemChanged(selectedPosition);
            selectedPosition = pos;
            notifyItemChanged(selectedPosition);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Read from the app theme once per holder and applied to every page number the holder
         * shows.
         */
        final BoltTheme.FontStyle     titleFontStyle = App.getTheme().getNavigator_title_fontstyle();
        final ImageView               image;
        final ImageView               placeHolderImage;
        final TextView                title;
        final FrameLayout             selectedHighlight;

        public ViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_scrubber_item, parent, false));

            title = itemView.findViewById(R.id.title_label);
            title.setTypeface(App.getTheme().getNavigator_title_font());
            title.setTextColor(App.getTheme().getNavigator_title_text_colour());
            titleFontStyle.apply(title, 12);
            image = itemView.findViewById(R.id.image);
            placeHolderImage = itemView.findViewById(R.id.placeholder_image);
            selectedHighlight = itemView.findViewById(R.id.selected_highlight);
        }

        public void onBind(Story story, int position) {
            boolean isSelected = (position == selectedPosition);

            // The first item also gets start padding, so with each item's end padding every gap
            // and both ends of the list are 10 dp.
            int padding = Display.dpToPixels(10);
            if(position == 0) {
                itemView.setPaddingRelative(padding, 0, padding, 0);
            }
            else {
                itemView.setPaddingRelative(0, 0, padding, 0);
            }

            // A null background clears the border left from a previously selected story when this
            // holder is reused.
            GradientDrawable highlightBorder = null;
            if (isSelected) {
                highlightBorder = new GradientDrawable();
                highlightBorder.setShape(GradientDrawable.RECTANGLE);
                highlightBorder.setStroke(Display.dpToPixels(3), App.getTheme().getNavigator_selected_tint_colour());
            }

            // A skipped story still gets the text "-1", but INVISIBLE hides it while keeping the
            // label's space in the layout.
            int pageNumber = pageNumberMap[position];
            title.setText(titleFontStyle.transform(Integer.toString(pageNumber)));
            title.setVisibility(pageNumber < 0 ? View.INVISIBLE : View.VISIBLE);
            selectedHighlight.setBackground(highlightBorder);
            placeHolderImage.setImageDrawable(App.getTheme().getNavigator_placeholder_image());
            String thumbnailUrl = story.getThumbnailUrl();
            // Set even on a cache hit or an empty URL, so a late load for a previous story no
            // longer matches this holder.
            image.setTag(thumbnailUrl); // this allows us to confirm that this holder is still bound to this story when the async bitmap load eventually completes
            Drawable cachedDrawable = getCachedDrawable(thumbnailUrl);
            if (cachedDrawable == null) {
                // Clears the thumbnail from the holder's previous story while the new one loads.
                image.setImageDrawable(null);
                if (!TextUtils.isEmpty(thumbnailUrl)) {
                    // Deferred with post, so the width and height used as the requested size are
                    // read after bind time rather than during it.
                    image.post(()-> {
                        BoltBundle.activeBundle.getBitmapDrawable(thumbnailUrl, new Size(image.getWidth(), image.getHeight()), drawable -> {
                            if (thumbnailUrl.equals(image.getTag()) && (drawable != null)) { // test for equality
                                image.setImageDrawable(drawable);
                                // Only drawables that are still wanted get cached; a load that
                                // arrives after the holder was rebound is dropped.
                                putCachedDrawable(thumbnailUrl, drawable);
                            }
                        });
                    });
                }
            } else {
                image.setImageDrawable(cachedDrawable);
            }
            if (onItemSelected != null) {
                // The listener captures this bind's story and position and is replaced on each
                // rebind.
                itemView.setOnClickListener(view->onItemSelected(story, position));
            }
        }
    }

    /** Cache a recently-fetched drawable for an image URL */
    private synchronized void putCachedDrawable(String url, Drawable drawable) {
        cachedDrawables.put(url, drawable);
    }

    /** Attempt to reuse a recently fetched drawable by looking up the image URL */
    private synchronized Drawable getCachedDrawable(String imageUrl) {
        return cachedDrawables.get(imageUrl);
    }


}
