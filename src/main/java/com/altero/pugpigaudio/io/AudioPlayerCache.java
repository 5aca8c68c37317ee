package com.altero.pugpigaudio.io;

import com.altero.pugpigaudio.domain.AudioItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The play queue, held for the life of the process, and the index of the current item in it
 * (-1 when the queue is empty).
 */
public class AudioPlayerCache {
    /**
     * Static, so the queue lasts as long as the process and is shared by every caller.
     */
    private static final List<AudioItem> queue = new ArrayList<>();
    private static int currentIndex = -1;

    public static boolean hasAudio() {
        return !queue.isEmpty();
    }

    public static List<AudioItem> getQueue() {
        // A read-only view that follows later changes to the queue.
        return Collections.unmodifiableList(queue);
    }

    public static int getCurrentIndex() {
        return currentIndex;
    }

    public static void setCurrentIndex(int index) {
        // Not range-checked; getCurrentItem gives null for an index outside the queue.
        currentIndex = index;
    }

    public static AudioItem getCurrentItem() {
        return (currentIndex >= 0 && currentIndex < queue.size()) ? queue.get(currentIndex) : null;
    }

    public static int indexOf(String url) {
        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i).getUrl().equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /** Inserts at index; the current item stays current (the first item added becomes current). */
    public static void add(int index, AudioItem item) {
        queue.add(index, item);
        if (currentIndex < 0) {
            currentIndex = 0;
        } else if (index <= currentIndex) {
            // Inserting at or before the current item shifts it right: with current 2, inserting
            // at 1 makes current 3.
            currentIndex++;
        }
    }

    public static void clear() {
        queue.clear();
        currentIndex = -1;
    }
}
