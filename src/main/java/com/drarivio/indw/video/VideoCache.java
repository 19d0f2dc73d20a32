/*
 * Downloads a video from a URL into a file supplied by FileCache on a background thread, or reuses
 * that file when it already exists. It then passes the file, or null on failure, to a
 * CacheListener on the main thread. The init method builds the task and starts it at once; the
 * constructor alone does not start it.
 */
package com.drarivio.indw.video;

import android.content.Context;
import android.os.AsyncTask;

import com.drarivio.indw.image.FileCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VideoCache extends AsyncTask<Void, Void, File>
{
    private CacheListener mCacheListener;
    private FileCache mFileCache;
    private String mUrl;

    /**
     * Returns a task that is already running, so it must not be executed again.
     */
    public static VideoCache init(Context context, String url, CacheListener cacheListener)
    {
        VideoCache videoCache = new VideoCache(context, url, cacheListener);
        videoCache.execute();
        return videoCache;
    }

    public VideoCache(Context context, String url, CacheListener cacheListener)
    {
        mFileCache = new FileCache(context);
        mCacheListener = cacheListener;
        mUrl = url;
    }

    @Override
    protected File doInBackground(Void... params)
    {
        // Any existing file counts as a cache hit and skips the network entirely.
        File f = mFileCache.getVideo(mUrl);
        if(f != null && f.exists())
        {
            return f;
        }

        try
        {
            URL url = new URL(mUrl);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            // Only a 307 response is followed by hand, once, using its Location header; the new
            // connection gets the same timeouts.
            if(conn.getResponseCode() == 307)
            {
                URL redirectUrl = new URL(conn.getHeaderField("Location"));
                conn = (HttpURLConnection)redirectUrl.openConnection();

                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
            }
            InputStream is = conn.getInputStream();

            f.createNewFile();

            FileOutputStream os = new FileOutputStream(f);

            byte[] buffer = new byte[1024];
            int bufferLength = 0;
            // Copies in 1024-byte chunks until read signals end of stream.
            while ( (bufferLength = is.read(buffer)) > 0 )
            {
                os.write(buffer, 0, bufferLength);
            }
            os.close();

            if(is.markSupported())
            {
                is.reset();
            }

            is.close();
            return f;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // Removes the partly written file so a later run does not find it and return it as
            // cached.
            f.delete();
        }
        return null;
    }

    @Override
    protected void onPostExecute(File file)
    {
        super.onPostExecute(file);
        // Runs on the main thread; file is null when the download failed.
        mCacheListener.onVideoDownloaded(file, mUrl);
    }

    public interface CacheListener
    {
        void onVideoDownloaded(File file, String url);
    }
}
