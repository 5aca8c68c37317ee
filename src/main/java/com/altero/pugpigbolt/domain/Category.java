package com.altero.pugpigbolt.domain;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An Atom-style category: a term within a scheme.
 */
public class Category {
    public final String scheme;
    public final String term;

    public Category(String scheme, String term) {
        this.scheme = scheme;
        this.term = term;
    }

    /** The categories of a JSON array of {"scheme", "term"} objects; empty for null. */
    public static List<Category> fromJSONArray(JSONArray array) {
        List<Category> categories = new ArrayList<>();
        // A null array gives an empty list. Non-object items are skipped, and a missing scheme or
        // term becomes "".
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                categories.add(new Category(item.optString("scheme"), item.optString("term")));
            }
        }
        return categories;
    }
}
