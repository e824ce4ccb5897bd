/*
 * Keeps one shared registry of id-to-asset-path pairs and decodes those assets into bitmaps. The
 * static initializer builds the single instance, and getInstance stores a Context on it that
 * loadBitmap needs for the AssetManager.
 */
package com.dalvinor.momentslibrary.moments.api;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalvinor.momentslibrary.moments.model.StringPair;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public final class AssetImageStore {
    private static AssetImageStore instance;
    public ArrayList<StringPair> items;
    public HashMap<String, StringPair> itemMap;
    Context context;

    private AssetImageStore() {
        items = new ArrayList();
        itemMap = new HashMap();
    }

    public static AssetImageStore getInstance(Context context) {
        // Each call replaces the stored Context, so loadBitmap uses whichever Context was passed
        // most recently.
        instance.context = context;
        return instance;
    }


    /**
     * A duplicate id adds a second entry to the list, but the map keeps only the latest pair for
     * it.
     */
    private void addItem(String id, String imagePath) {
        StringPair item = new StringPair(id, imagePath);

        items.add(item);

        itemMap.put(id, item);
    }

    private ArrayList<StringPair> getItems() {
        return items;
    }

    private StringPair getItem(String key) {
        if (itemMap.containsKey(key)) {
            return itemMap.get(key);
        }
        return null;
    }

    /**
     * Opens the asset at the pair's second value and closes the stream in finally even if decoding
     * throws. It returns null when opening or closing fails.
     */
    public final Bitmap loadBitmap(StringPair referenceItem) {
        InputStream is;
        AssetManager assetManager = context.getAssets();
        Bitmap bitmap;

        try {
            is = assetManager.open(referenceItem.second);

            try {
                bitmap = BitmapFactory.decodeStream(is);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    static {
        instance = new AssetImageStore();
    }
}
