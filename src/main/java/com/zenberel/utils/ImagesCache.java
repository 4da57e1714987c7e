/*
 * Loads bitmaps by URL through three tiers: an in-memory map of recently used bitmaps, an SQLite
 * table of PNG-encoded images, and an HTTP download. loadImage answers memory hits at once.
 * Otherwise it records the listener under the URL and queues one Task for that URL, so later
 * callers for the same URL only join the listener list. Only the task at the head of tasksQueue
 * runs: it reads the database, falls back to the web, stores the result in both caches, and posts
 * the listener callbacks and its own completion to the handler, which pops the head and starts the
 * next task. The shared collections are guarded by the enum instance's monitor.
 */
package com.zenberel.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.syvavex.base.BaseApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;

/**
 * A single-element enum gives one process-wide instance; its fields, including the handler, the
 * helper and both executors, are created when the enum class is initialized.
 */
public enum ImagesCache {
    INSTANCE;

    /**
     * Gates the per-call debug messages; each of them is also gated by Log.LOG_ENABLED.
     */
    private static boolean LOG_CALLS = true;

    /**
     * Enforced by purgeMemoryCache after each insertion: when a put brings the map to 16 entries,
     * one is evicted, leaving 15.
     */
    private static final int MAX_BITMAPS_IN_MEMORY = 15;

    private String getDatabaseFilepath()
    {
        // On API level 7 the database is kept under a plain name, which SQLiteOpenHelper places in
        // the app's private database directory.
        if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1)
            return "images";
        // Only with mounted external storage is an absolute path under the external cache
        // directory used; every other case falls back to the plain name.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            File file = getGlobalContext().getExternalCacheDir();
            // getExternalCacheDir can return null even when storage reports mounted.
            if(file == null)
                return "images";
            return new File(file, "images").getAbsolutePath();
        }
        return "images";
    }

    /**
     * Callbacks are posted to the handler's thread, except for an empty URL or a memory hit, which
     * call the listener directly on the loadImage caller's thread.
     */
    public interface OnImageLoadedListener {
        void imageLoaded(String url, Bitmap image, boolean isInstant);
        void imageError(String url);
    }
    /**
     * Bound to the looper of the thread that initializes the enum; every listener callback and
     * task completion is posted here.
     */
    private Handler mainThreadHandler = new Handler();

    private Database database = new Database();

    private HashMap<String, Bitmap> cachedImages = new HashMap<String, Bitmap>();
    /**
     * Front is the most recently used URL and the tail is the next to evict; it holds the same
     * keys as cachedImages.
     */
    private LinkedList<String> lastUsedCachedImages = new LinkedList<String>();
    /**
     * A key here means a task for that URL is queued or running; it is removed once the result has
     * been reported, so each in-flight URL has exactly one task.
     */
    private HashMap<String, List<OnImageLoadedListener>> listeners = new HashMap<String, List<OnImageLoadedListener>>();

    /**
     * Single-thread executors, so database reads run one at a time and downloads run one at a
     * time.
     */
    private ExecutorService databaseExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService webExecutor = Executors.newSingleThreadExecutor();

    /**
     * Runs the expiry purge on the caller's thread; the memory cache is left as it is.
     */
    public void purgeUnused()
    {

        database.purgeDatabase();
    }

    /**
     * The head is the running task; the others wait until taskComplete starts them one by one.
     */
    private LinkedList<Task> tasksQueue = new LinkedList<Task>();

    public static final ImagesCache getInstance() {
        return INSTANCE;
    }

    private Context getGlobalContext()
    {
        return BaseApplication.getInstance();
    }

    private final class Database extends SQLiteOpenHelper {
        static final String DATABASE_NAME = "images";
        static final int DATABASE_VERSION = 1;
        /**
         * 1000 × 60 × 60 × 24 × 7 = 604,800,000 ms, i.e. seven days since an image was last read
         * or saved.
         */
        static final long IMAGE_EXPIRATION_DURATION_MS = 1000 /*millis*/ * 60 /*sec*/ * 60 /*min*/ * 24 /*hours*/ * 7 /* days */;


        final class ImagesTable {
            private static final String TABLE_NAME = "images";
            private static final String COLUMN_ID = "id";
            private static final String COLUMN_URL = "url";
            private static final String COLUMN_LAST_USE = "last_use";
            private static final String COLUMN_IMAGE = "image";
        }

        Database() {
            super(getGlobalContext(), getDatabaseFilepath(), null, DATABASE_VERSION);
        }

        @Override
        public synchronized void onCreate(SQLiteDatabase db) {
            // url has no unique constraint, so the table may hold several rows for one URL.
            final String imagesSql = String.format(
                "create table %s (%s integer primary key, %s string, %s blob, %s integer)",
                ImagesTable.TABLE_NAME,
                ImagesTable.COLUMN_ID,
                ImagesTable.COLUMN_URL,
                ImagesTable.COLUMN_IMAGE,
                ImagesTable.COLUMN_LAST_USE);
            db.execSQL(imagesSql);
        }

        @Override
        public synchronized void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {
        }

        /**
         * Encodes the bitmap as PNG and inserts a new row stamped with the current time; repeated
         * saves of a URL add rows rather than replace one. Errors are logged and swallowed, and
         * the database is closed after each call.
         */
        synchronized void saveImage(String url, Bitmap image) {
            SQLiteDatabase db = null;
            ByteArrayOutputStream byteArrayOutputStream = null;
            try {
                db = getWritableDatabase();
                byteArrayOutputStream = new ByteArrayOutputStream();
                image.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                byte[] bytes = byteArrayOutputStream.toByteArray();
                long currentTime = new Date().getTime();
                ContentValues values = new ContentValues(3);
                values.put(ImagesTable.COLUMN_URL, url);
                values.put(ImagesTable.COLUMN_IMAGE, bytes);
                values.put(ImagesTable.COLUMN_LAST_USE, currentTime);
                db.insert(ImagesTable.TABLE_NAME, null, values);
            } catch (Exception e) {
                if (Log.LOG_ENABLED) {
                    Log.e("Cannot save image");
                    e.printStackTrace();
                }
            } finally {
                if (db != null) {
                    db.close();
                }
                if (byteArrayOutputStream != null) {
                    try {
                        byteArrayOutputStream.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        /**
         * Returns the first matching row decoded into a bitmap, or null when no row matches,
         * decoding fails or any exception occurs. A hit refreshes last_use so purgeDatabase keeps
         * images that are still being read.
         */
        synchronized Bitmap getImage(String url) {
            SQLiteDatabase db = null;
            Bitmap result = null;
            try {
                db = getReadableDatabase();
                Cursor cursor = db.query(
                    ImagesTable.TABLE_NAME, 
                    new String[]{ImagesTable.COLUMN_ID, ImagesTable.COLUMN_IMAGE},
                    ImagesTable.COLUMN_URL + " = ?",
                    new String[]{url},
                    null, null, null);
                if (cursor.moveToNext()) {
                    int id = cursor.getInt(0);
                    byte[] contents = cursor.getBlob(1);
                    result = BitmapFactory.decodeByteArray(contents, 0, contents.length);

                    long currentTime = new Date().getTime();
                    ContentValues values = new ContentValues(2);
                    values.put(ImagesTable.COLUMN_LAST_USE, currentTime);
                    // Updates by row id, so only the row that was just read gets the new
                    // timestamp.
                    db.update(
                        ImagesTable.TABLE_NAME,
                        values,
                        String.format("%s = %d", ImagesTable.COLUMN_ID, id),
                        null);
                }
                cursor.close();
            } catch (Exception e) {
                if (Log.LOG_ENABLED) {
                    Log.e("Cannot read image");
                    e.printStackTrace();
                }
            } finally {
                if (db != null) {
                    db.close();
                }
            }
            return result;
        }

        void purgeDatabase() {
            SQLiteDatabase db = null;
            // Locks the helper itself, the same monitor the synchronized methods use, so a purge
            // never overlaps a save or a read.
            synchronized (Database.this) {
                try {
                    db = getWritableDatabase();
                    long now = new Date().getTime();
                    // Example: with now = 1,000,000,000,000 the cutoff is 999,395,200,000, and
                    // every row last used before that is deleted.
                    long lastUsedBefore = now - IMAGE_EXPIRATION_DURATION_MS;
                    db.beginTransaction();
                    int deletedRows = db.delete(
                        ImagesTable.TABLE_NAME,
                        String.format("%s < %d", ImagesTable.COLUMN_LAST_USE, lastUsedBefore), null);
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    if (LOG_CALLS && Log.LOG_ENABLED) {
                        Log.d("Purged " + deletedRows + " outdated images from cache.");
                    }
                } catch (Exception e) {
                    if (Log.LOG_ENABLED) {
                        Log.e("Cannot purge database");
                        e.printStackTrace();
                    }
                } finally {
                    if (db != null) {
                        db.close();
                    }
                }
            }
        }
    }

    public void loadImage(
            final String url,
            OnImageLoadedListener listener)
    {
        // Both reads go to the executors, so the callback always arrives through the handler
        // unless the image is already in memory.
        loadImage(url, false, false, listener);
    }

    public void loadImage(
        final String url, 
        final boolean allowSynchronousDatabaseLoad,
        final boolean allowSynchronousWebLoad, 
        final OnImageLoadedListener listener)
    {
        // A null or empty URL fails at once, on the caller's thread, without queuing a task;
        // listener must not be null.
        if (TextUtils.isEmpty(url)) {
            listener.imageError(url);
            return;
        }

        synchronized(ImagesCache.this) {
            Bitmap bitmap = cachedImages.get(url);
            if (bitmap != null) {
                // Moving the URL to the front marks it most recently used, which keeps it away
                // from eviction.
                lastUsedCachedImages.remove(url);
                lastUsedCachedImages.add(0, url);
                // Called while the cache monitor is still held, with isInstant true.
                listener.imageLoaded(url, bitmap, true);
                if (LOG_CALLS && Log.LOG_ENABLED) {
                    Log.d("Using image from mem cahce from url" + url);
                }
                return;
            }

            List<OnImageLoadedListener> urlListeners = listeners.get(url);
            // Only the first caller for a URL creates a task; later callers are only added to the
            // list and notified with the same result.
            if (urlListeners == null) {
                urlListeners = new LinkedList<OnImageLoadedListener>();
                urlListeners.add(listener);
                listeners.put(url, urlListeners);
            } else {
                urlListeners.add(listener);
                return;
            }

            Task task = new Task(url, allowSynchronousDatabaseLoad, allowSynchronousWebLoad);
            // With an empty queue the task starts now, still inside the monitor, so a synchronous
            // disk read runs on the caller's thread. Otherwise index 1 puts it right behind the
            // running head, so the newest request runs next: queue [A, B] plus C becomes [A, C,
            // B].
            if (tasksQueue.isEmpty()) {
                tasksQueue.add(task);
                task.start();
            } else {
                // task should be at the beggining of queue
                tasksQueue.add(1, task);
            }
        }
    }

    /**
     * Evicts at most one entry, which is enough because each insertion adds only one.
     */
    private synchronized void purgeMemoryCache() {
        if (cachedImages.size() > MAX_BITMAPS_IN_MEMORY) {
            // getLast gives the least recently used URL, since used URLs are always added at the
            // front.
            String lastUsedUrl = lastUsedCachedImages.getLast();
            lastUsedCachedImages.removeLast();
            cachedImages.remove(lastUsedUrl);
        }
    }

    private void taskComplete(final Task task)
    {
        // Advancing the queue on the handler's thread means the next task's start() also runs
        // there, including its database read when that task allows a synchronous disk read.
        mainThreadHandler.post(new Runnable() {
            public void run() 
            {
                synchronized (ImagesCache.this) {
                    // Tasks are only started from the head, so the finishing task must be the
                    // head; anything else throws rather than dropping the wrong entry.
                    if (tasksQueue.peek() != task) {
                        throw new RuntimeException("Task queue is corrupted: " + tasksQueue + ", " + task.toString());
                    }
                    tasksQueue.remove(0);
                    if (!tasksQueue.isEmpty()) {
                        tasksQueue.peek().start();
                    }
                }
            }
        });
    }

    private class Task {
        String url;
        boolean allowSynchronousDiskRead;
        boolean allowSynchronousWebRead;
        Task(String url, boolean allowSynchronousDiskRead, boolean allowSynchronousWebRead) {
            this.url = url;
            this.allowSynchronousDiskRead = allowSynchronousDiskRead;
            this.allowSynchronousWebRead = allowSynchronousWebRead;
        }

        /**
         * Either reads the database on the current thread or hands the read to the database
         * executor.
         */
        void start() {
            if (allowSynchronousDiskRead) {
                getDatabaseImage.run();
            } else {
                databaseExecutor.execute(getDatabaseImage);
            }
        }

        /**
         * On a hit it fills the memory cache, reports with isInstant equal to
         * allowSynchronousDiskRead and completes the task. On a miss it hands over to getWebImage,
         * which completes the task instead.
         */
        Runnable getDatabaseImage = new Runnable() {
            public void run() {
                final Bitmap image = database.getImage(url);
                if (image != null) {
                    if (LOG_CALLS && Log.LOG_ENABLED) {
                        Log.d("Using image from database cache for url " + url);
                    }
                    synchronized (ImagesCache.this) {
                        cachedImages.put(url, image);
                        lastUsedCachedImages.add(0, url);
                        purgeMemoryCache();
                    }
                    reportSuccessToListeners(url, image, allowSynchronousDiskRead);
                    taskComplete(Task.this);
                } else {
                    if (allowSynchronousWebRead) {
                        // A synchronous web read runs on the same thread that just read the
                        // database.
                        getWebImage.run();
                    } else {
                        webExecutor.execute(getWebImage);
                    }
                }
            }
        };

        Runnable getWebImage = new Runnable() {
            public void run() {
                if (LOG_CALLS && Log.LOG_ENABLED) {
                    Log.d("Starting image download for url " + url);
                }
                Bitmap image = null;
                try {
                    HttpResponse response = SharedHTTPClient.executeGet(url, null);
                    // Only 2xx responses are decoded; a null response, another status, an
                    // exception or data that does not decode as an image all leave image null.
                    if (response != null && response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() < 300) {
                        InputStream is = response.getEntity().getContent();
                        image = BitmapFactory.decodeStream(is);
                    }
                } catch (Exception e) {
                    if (LOG_CALLS && Log.LOG_ENABLED) {
                        Log.e("Data at url " + url + " is not an image");
                        e.printStackTrace();
                    }
                }

                if (image != null) {
                    // The image is written to the database before it enters the memory cache, so
                    // later loads can find it in either tier.
                    database.saveImage(url, image);
                    synchronized (ImagesCache.this) {
                        cachedImages.put(url, image);
                        lastUsedCachedImages.add(0, url);
                        purgeMemoryCache();
                    }
                    reportSuccessToListeners(url, image, false);
                } else {
                    if (LOG_CALLS && Log.LOG_ENABLED) {
                        Log.d("Failed to download image for url " + url);
                    }
                    reportErrorToListeners(url);
                }

                // Runs after success and after failure alike, so a failed download never stalls
                // the queue.
                taskComplete(Task.this);
            }
        };
    }

    /**
     * Notifies every listener gathered for the URL, then drops the key so a later loadImage either
     * hits memory or starts a new task.
     */
    private void reportSuccessToListeners(final String url, final Bitmap image, final boolean isInstant)
    {
        mainThreadHandler.post(new Runnable() {
            public void run() {
                synchronized(ImagesCache.this) {
                    List<OnImageLoadedListener> urlListeners = listeners.get(url);
                    for (OnImageLoadedListener listener : urlListeners) {
                        listener.imageLoaded(url, image, isInstant);
                    }
                    listeners.remove(url);
                }
            }
        });
    }

    /**
     * Dropping the key after notifying lets the next loadImage for this URL try again from the
     * database and the web.
     */
    private void reportErrorToListeners(final String url)
    {
        mainThreadHandler.post(new Runnable() {
            public void run() {
                synchronized(ImagesCache.this) {
                    List<OnImageLoadedListener> urlListeners = listeners.get(url);
                    for (OnImageLoadedListener listener : urlListeners) {
                        listener.imageError(url);
                    }
                    listeners.remove(url);
                }
            }
        });
    }
}
