package com.garmetro.minangfranfauzan;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, by source URL, least recently used first. Past its size the
 * oldest item leaves the map and its downloaded file is deleted.
 */
public class AudioCacheMap {

    // A map that holds nothing.
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean isDeleted);
    }

    // Told of every state change.
    public AudioCacheApi.StatusListener statusListener;
    // Told when the file of an item that left the map was deleted, or could not be.
    public DeleteListener deleteListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.maxSize) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final String key, CacheItem item) {
        if (item.downloaded && item.path.length() > 0) {
            final String path = item.path;
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onComplete(boolean isSuccess) {
                    if (deleteListener != null) {
                        deleteListener.onFileDeleted(key, path, isSuccess);
                    }
                }
            }).execute(path);
        }
    }

    // The item of the key, added when missing.
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    // The item of the key, or an empty item that is not in the map.
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheItemState getState(String key) {
        return getItem(key).state;
    }

    public void setState(String key, CacheItem.CacheItemState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = item.state != state;
            item.state = state;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    // The item's path, or the path its file will be downloaded to.
    public synchronized String getPath(String key) {
        String path = getItem(key).path;
        return path.length() > 0 ? path : createPath(key);
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    // The last part of getPath().
    public String getFileName(String key) {
        return new File(getPath(key)).getName();
    }

    public synchronized void setPosition(String key, int position) {
        item(key).position = position;
    }

    public void setPosition(String key, int position, CacheItem.CacheItemState state) {
        setPosition(key, position);
        setState(key, state);
    }

    // The app's audio folder on the external storage, the folder getExternalFilesDir("audio")
    // gives the app.
    public String getFolder() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/com.garmetro.minangfranfauzan/files/audio";
    }

    // The same path for the same URL: the URL's hash and its last path segment.
    public String createPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null) {
            name = "";
        }
        return getFolder() + "/" + Integer.toHexString(url.hashCode()) + "_" + name.replaceAll("[^\\w.-]", "_");
    }

    // Takes copies of the other map's items; they replace items of the same key.
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy = new LinkedHashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem item = new CacheItem();
                item.state = entry.getValue().state;
                item.path = entry.getValue().path;
                item.downloaded = entry.getValue().downloaded;
                item.position = entry.getValue().position;
                copy.put(entry.getKey(), item);
            }
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    // The cache file form: a JSON array of one object per item, oldest first.
    synchronized JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("key", entry.getKey()).put("state", item.state.name())
                    .put("path", item.path).put("downloaded", item.downloaded).put("position", item.position));
        }
        return array;
    }

    synchronized void putJson(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = item(object.getString("key"));
            item.state = CacheItem.CacheItemState.valueOf(object.getString("state"));
            item.path = object.getString("path");
            item.downloaded = object.getBoolean("downloaded");
            item.position = object.getInt("position");
        }
    }
}
