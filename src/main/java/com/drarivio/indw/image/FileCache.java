/*
 * Maps each URL to a fixed file in the app's cache folder, so a later download of that URL finds
 * the same file.
 */
package com.drarivio.indw.image;

import android.content.Context;

import java.io.File;
import java.util.UUID;

/**
 * Names the file in the app's cache folder that holds each URL's download.
 */
public class FileCache
{
    private File mCacheDir;

    public FileCache(Context context)
    {
        mCacheDir = context.getCacheDir();
    }

    /**
     * The same file for the same URL; it may not exist yet.
     */
    public File getVideo(String url)
    {
        // Name-based UUIDs of the URL bytes give the same URL the same name every time.
        return new File(mCacheDir, UUID.nameUUIDFromBytes(url.getBytes()).toString());
    }
}
