/*
 * Keeps profile pictures of AVUser accounts in a two-level cache: a shared in-memory ImageCache
 * and a DiskLruCache under the "thumbnails" cache directory, each keyed by the user's object id
 * for the full image and by the id plus width and height for a resized copy. The constructor opens
 * the disk cache on a background task, and disk reads and deletes wait on mDiskCacheLock until
 * that task has finished. getProfileImage and loadProfileImage try the sized key first, then the
 * full-size key, and finally download the "ProfileImage" file. Decoding and disk access run on
 * AsyncTask's thread pool, and results reach listeners or views on the main thread.
 */
package info.melteria.each;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.GetDataCallback;
import com.easemob.chat.utils.ImageCache;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ImageCacheManager {

    /**
     * Callback for bitmap lookups; exactly one of the two methods is called for each request.
     */
    public interface OnGetBitmapListener {
        public void onSucceed(Bitmap b);
        public void onFail();
    }

    /**
     * Lazily created single instance; see getInstance.
     */
    private static ImageCacheManager objCacheManager = null;
    private Context mContext;
    private ImageCache mMemoryCache;
    /**
     * Stays null until InitDiskCacheTask opens it, and stays null if opening fails, so every disk
     * step checks it first.
     */
    private DiskLruCache mDiskLruCache;
    /**
     * Guards mDiskLruCache and mDiskCacheStarting, and is the monitor that readers wait on until
     * the disk cache is opened.
     */
    private final Object mDiskCacheLock = new Object();
    /**
     * True until InitDiskCacheTask finishes, whether or not the open succeeded; readers and
     * deletes wait while it is true.
     */
    private boolean mDiskCacheStarting = true;
    /**
     * 1024 * 1024 * 20 = 20,971,520 bytes, the most the disk cache holds before evicting entries.
     */
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 20; // 20MB
    private static final String DISK_CACHE_SUBDIR = "thumbnails";

    private ImageCacheManager(Context context){
        mContext = context;
        mMemoryCache = ImageCache.getInstance();

        File cacheDir = Utilities.getDiskCacheDir(mContext, DISK_CACHE_SUBDIR);
        // Opening runs off the calling thread; until it completes, addBitmapToCache writes only to
        // memory because mDiskLruCache is still null.
        new InitDiskCacheTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cacheDir);
    }

    /**
     * The first call builds the manager with the application instance as its Context, so it does
     * not keep an activity alive.
     */
    public static ImageCacheManager getInstance() {
        if (objCacheManager == null) {
            objCacheManager = new ImageCacheManager(EachApplication.getInstance());
        }
        return objCacheManager;
    }

    /**
     * Delivers a width-by-height version of the user's profile image, or fails at once when either
     * size is zero or negative.
     */
    public void getProfileImage(final AVUser user, final int width, final int height, final OnGetBitmapListener listener) {
        if (width > 0 && height > 0) {
            final String keyOrgin = user.getObjectId();
            // Key for the sized copy is the object id followed by the decimal width and height,
            // e.g. id "abc", 120 by 80 gives "abc12080".
            final String key = user.getObjectId() + width + height;
            getBitmapFromCache(key, new OnGetBitmapListener() {
                @Override
                public void onSucceed(Bitmap b) {
                    listener.onSucceed(b);
                }

                @Override
                public void onFail() {
                    getBitmapFromCache(keyOrgin, new OnGetBitmapListener() {
                        @Override
                        public void onSucceed(Bitmap b) {
                            Bitmap bb = null;
                            try {
                                // Builds the sized copy from the cached full image; unlike
                                // loadProfileImage, this copy is not written back under the sized
                                // key.
                                bb = ThumbnailUtils.extractThumbnail(b, width, height);
                            } catch (OutOfMemoryError error) {
                                Log.d("getProfileImage", "OutOfMemoryError");
                                bb = null;
                                System.gc();
                            }
                            if (bb != null) {
                                listener.onSucceed(bb);
                            } else {
                                listener.onFail();
                            }
                        }

                        @Override
                        public void onFail() {
                            // Neither cache has the image, so it falls back to the file stored on
                            // the user under "ProfileImage"; with no file the request fails.
                            final AVFile imageFile = user.getAVFile("ProfileImage");
                            if (imageFile != null) {
                                // The file's bytes are downloaded first if not already held, and
                                // getBitmap then reads them with getData.
                                if (imageFile.isDataAvailable() == false) {
                                    imageFile.getDataInBackground(new GetDataCallback() {
                                        @Override
                                        public void done(byte[] bytes, AVException e) {
                                            if (e == null) {
                                                getBitmap(keyOrgin, key, imageFile, width, height, listener);
                                            } else {
                                                Toast.makeText(mContext, mContext.getString(R.string.error_download_failed) + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                                listener.onFail();
                                            }
                                        }
                                    });
                                } else {
                                    getBitmap(keyOrgin, key, imageFile, width, height, listener);
                                }
                            } else {
                                listener.onFail();
                            }
                        }
                    });
                }
            });
        } else {
            listener.onFail();
        }
    }

    /**
     * Decodes the downloaded bytes off the main thread and stores both the full image under
     * keyOrgin and a sampled copy under key, so later calls hit a cache level.
     */
    private void getBitmap(final String keyOrgin, final String key, final AVFile imageFile, final int width, final int height, final OnGetBitmapListener listener) {
        new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    if (imageFile != null) {
                        byte[] bytes = imageFile.getData();
                        if (bytes != null) {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            if (bitmap != null) {
                                addBitmapToCache(keyOrgin, bitmap);
                                // The sized copy is decoded again from the raw bytes with sampling
                                // rather than scaled from the full bitmap.
                                Bitmap thumbnail = Utilities.decodeSampledBitmapFromBytes(bytes, width, height);
                                if (thumbnail != null) {
                                    addBitmapToCache(key, thumbnail);
                                    return thumbnail;
                                }
                            }
                        }
                    }
                } catch (AVException e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError error) {
                    Log.d("ImageCacheManager", "OutOfMemoryError");
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    listener.onSucceed(bitmap);
                } else {
                    listener.onFail();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same lookup order as getProfileImage, but the result is set straight into imageView; on
     * download error only a toast is shown, and with no "ProfileImage" file the view is left as it
     * is.
     */
    public void loadProfileImage(final ImageView imageView, final int width, final int height, final AVUser user) {
        if (imageView != null) {
            final String keyOrgin = user.getObjectId();
            final String key = user.getObjectId() + width + height;
            getBitmapFromCache(key, new OnGetBitmapListener() {
                @Override
                public void onSucceed(Bitmap b) {
                    imageView.setImageBitmap(b);
                }

                @Override
                public void onFail() {
                    getBitmapFromCache(keyOrgin, new OnGetBitmapListener() {
                        @Override
                        public void onSucceed(Bitmap b) {
                            try {
                                Bitmap bb = ThumbnailUtils.extractThumbnail(b, width, height);
                                // Storing the extracted copy under the sized key lets the next
                                // call for this size return from the first lookup.
                                addBitmapToCache(key, bb);
                                imageView.setImageBitmap(bb);
                            } catch (OutOfMemoryError error) {
                                Log.d("getProfileImage", "OutOfMemoryError");
                                imageView.setImageBitmap(null);
                            }
                        }

                        @Override
                        public void onFail() {
                            final AVFile imageFile = user.getAVFile("ProfileImage");
                            if (imageFile != null) {
                                if (imageFile.isDataAvailable() == false) {
                                    imageFile.getDataInBackground(new GetDataCallback() {
                                        @Override
                                        public void done(byte[] bytes, AVException e) {
                                            if (e == null) {
                                                setImage(keyOrgin, key, width, height, imageView, bytes);
                                            } else {
                                                Toast.makeText(mContext, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                } else {
                                    try {
                                        // getData is called directly here because isDataAvailable
                                        // reported the bytes are already held.
                                        byte[] bytes = imageFile.getData();
                                        setImage(keyOrgin, key, width, height, imageView, bytes);
                                    } catch (AVException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Background decode for loadProfileImage; the view receives the sampled bitmap, or null if
     * memory ran out.
     */
    private void setImage(final String keyOrgin, final String key, final int width, final int height, final ImageView imageView, final byte[] bytes) {
        new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bitmap = null;
                try {
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    // The full image is cached under the bare object id before the sized copy, so
                    // other sizes can be extracted later without a download.
                    addBitmapToCache(keyOrgin, bitmap);
                    bitmap = Utilities.decodeSampledBitmapFromBytes(bytes, width, height);
                    addBitmapToCache(key, bitmap);
                } catch (OutOfMemoryError error) {
                    Log.d("setImage", "OutOfMemoryError");
                    bitmap = null;
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                imageView.setImageBitmap(bitmap);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Writes to memory and, once the disk cache is open, to disk; existing entries under the same
     * key are kept rather than replaced at either level, and null keys or bitmaps are ignored.
     */
    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            if (mMemoryCache.get(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
            // Unlike the read path, this does not wait for the disk cache to open; a write made
            // before then is kept in memory only.
            synchronized (mDiskCacheLock) {
                try {
                    if (mDiskLruCache != null && mDiskLruCache.get(key) == null) {
                        // DiskLruCache returns a null editor while another edit of the same key is
                        // in progress, in which case the write is skipped.
                        DiskLruCache.Editor editor = mDiskLruCache.edit(key);
                        if (editor != null) {
                            // Index 0 is the single value slot per entry, matching the value count
                            // of 1 passed to DiskLruCache.open.
                            OutputStream outputStream = editor.newOutputStream(0);
                            try {
                                // PNG is lossless, so the quality argument of 100 has no effect on
                                // the output.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                                outputStream.close();
                                editor.commit();
                            } finally {
                                // Frees the entry for a later write if the write failed.
                                editor.abortUnlessCommitted();
                            }
                        }
                        // Flushing writes the journal so the new entry is recorded before the lock
                        // is released.
                        mDiskLruCache.flush();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A memory hit calls the listener immediately on the calling thread; a miss reads the disk
     * cache on a background task and reports on the main thread.
     */
    public void getBitmapFromCache(final String key, final OnGetBitmapListener listener) {
        final Bitmap bitmap = mMemoryCache.get(key);
        if (bitmap != null) {
            listener.onSucceed(bitmap);
        } else {
            new AsyncTask<Void, Void, Bitmap>() {

                @Override
                protected Bitmap doInBackground(Void... params) {
                    // The lock is held for the whole disk read and decode, so reads, writes and
                    // deletes of the disk cache run one at a time.
                    synchronized (mDiskCacheLock) {
                        // Wait until the disk cache has been opened
                        while (mDiskCacheStarting) {
                            try {
                                mDiskCacheLock.wait();
                            } catch (InterruptedException e) {

                            }
                        }
                        if (mDiskLruCache != null) {
                            try {
                                DiskLruCache.Snapshot snapShot = mDiskLruCache.get(key);
                                if (snapShot == null) {
                                    return null;
                                } else {
                                    InputStream is = snapShot.getInputStream(0);
                                    Bitmap bitmap = null;
                                    try {
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        // RGB_565 uses 2 bytes per pixel instead of 4 and drops
                                        // alpha, halving memory for images read back from disk.
                                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                                        bitmap = BitmapFactory.decodeStream(is, null, options);
                                    } catch (OutOfMemoryError error) {
                                        Log.d("getBitmapFromCache decodeStream", "OutOfMemoryError");
                                        bitmap = null;
                                        System.gc();
                                    } finally {
                                        // Closing the snapshot in finally releases its file
                                        // streams even when decoding runs out of memory.
                                        snapShot.close();
                                    }

                                    return bitmap;
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    if (bitmap != null) {
                        listener.onSucceed(bitmap);
                    } else {
                        listener.onFail();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * Removes the key from both levels; the disk removal waits until the disk cache has been
     * opened so it cannot run before the open.
     */
    public void deleteBitmapFromCache(final String key) {
        mMemoryCache.remove(key);
        synchronized (mDiskCacheLock) {
            while (mDiskCacheStarting) {
                try {
                    mDiskCacheLock.wait();
                } catch (InterruptedException e) {

                }
            }
            if (mDiskLruCache != null) {
                try {
                    mDiskLruCache.remove(key);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Produces an MD5 digest as 32 lowercase hex characters, or the decimal String.hashCode of the
     * key if MD5 is unavailable.
     */
    public String hashKeyForDisk(String key) {
        String cacheKey = null;
        try {
            MessageDigest mDigest = MessageDigest.getInstance("MD5");
            mDigest.update(key.getBytes());
            cacheKey = bytesToHexString(mDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            cacheKey = String.valueOf(key.hashCode());
        }

        return cacheKey;
    }

    public void fluchCache() {
        if (mDiskLruCache != null) {
            try {
                mDiskLruCache.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each byte is masked to 0..255 and written as two hex digits, e.g. 0x0A gives "a", padded to
     * "0a", and -1 gives "ff".
     */
    private String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * Opens the disk cache in the cache directory and then releases every waiting reader, even
     * when the open fails.
     */
    class InitDiskCacheTask extends AsyncTask<File, Void, Void> {

        @Override
        protected Void doInBackground(File... params) {
            synchronized (mDiskCacheLock) {
                File cacheDir = params[0];
                try {
                    int appVer = Utilities.getAppVersion(EachApplication.getInstance());
                    // Passing the app version means DiskLruCache discards existing entries after
                    // an app update; 1 is the number of values per entry.
                    mDiskLruCache = DiskLruCache.open(cacheDir, appVer, 1, DISK_CACHE_SIZE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Cleared and followed by notifyAll in all cases, otherwise threads waiting in
                // getBitmapFromCache or deleteBitmapFromCache would block forever after a failed
                // open.
                mDiskCacheStarting = false;
                mDiskCacheLock.notifyAll();
            }
            return null;
        }
    }
}
