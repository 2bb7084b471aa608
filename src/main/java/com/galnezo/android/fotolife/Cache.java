/*
 * Stores streams as files in one directory, each named by the lowercase hex MD5 of its key, and
 * treats a file's modification time as its last-use stamp. get refreshes that stamp on a hit, and
 * the handler form fills a miss from the stream the handler returns. clean removes the least
 * recently used files until the total size drops below the limit. It runs at most once a minute
 * unless forced.
 */
package com.galnezo.android.fotolife;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

class Cache {
  private final static String TAG = "Cache";

  private File mCacheDir = null;
  /**
   * Size limit in bytes, compared in clean() with the summed file lengths.
   */
  private int mMax = 0;
  /**
   * Time of the last clean that ran, used to skip calls within the following 60 s.
   */
  private long mLastCleaned = 0;

  /**
   * Supplies content for a missing key; returning null leaves the entry absent and get returns
   * null.
   */
  public interface NotExists {
    public InputStream run();
  }

  Cache(Context context, int max) {
    this(context.getApplicationContext().getCacheDir(), max);
  }

  Cache(File cachedir, int max) {
    this.mCacheDir = cachedir;
    this.mMax = max;
  }

  /**
   * After a miss the handler's stream is copied in and the file is looked up again, so null comes
   * back if writing left no file.
   */
  public File get(String key, NotExists handler) {
    File ret = get(key);
    if (ret == null) {
      final InputStream is = handler.run();
      if (is != null) {
        set(key, is);
        ret = get(key);
      }
    }
    return ret;
  }

  public File get(String key) {
    File file = getCacheFile(key);

    // Touching the file on each hit keeps it at the recent end of clean()'s sort.
    if (file.exists()) {
      file.setLastModified(System.currentTimeMillis());
    } else {
      file = null;
    }

    return file;
  }

  /**
   * A null input deletes the entry. Otherwise opening the file is attempted up to 3 times, 1 s
   * apart, recreating the directory between tries. A copy that fails once begun leaves no entry,
   * as the input is partly read. The input is closed either way.
   */
  public void set(String key, InputStream input) {
    if (!mCacheDir.exists()) {
      if (!mCacheDir.mkdirs()) {
        Log.d(TAG, "Unable create cache dir");
      }
    }

    File file = getCacheFile(key);

    if (input != null) {
      int tryCount = 3;
      while (tryCount-- > 0) {
        OutputStream out = null;
        try {
          InputStream in = new BufferedInputStream(input, 8192);
          out = new BufferedOutputStream(new FileOutputStream(file.getPath()), 8192);

          int size;
          byte buf[] = new byte[8192];
          while ((size = in.read(buf)) != -1) {
            out.write(buf, 0, size);
          }

          in.close();
          out.close();

          return;
        } catch (IOException e) {
          // A non-null out means the failure came after the file was opened, so there is no retry.
          if (out != null) {
            try {
              out.close();
            } catch (IOException e1) {
            }
            file.delete();
            e.printStackTrace();
            break;
          }
          try {
            Thread.sleep(1000);
            file.getParentFile().mkdirs();
          } catch (InterruptedException e1) {
            Thread.currentThread().interrupt();
            break;
          }
          e.printStackTrace();
        }
      }
      try {
        input.close();
      } catch (IOException e) {
      }
      return;
    }

    if (file.exists()) {
      file.delete();
    }
  }

  public void clean() {
    clean(false);
  }

  /**
   * synchronized, so concurrent calls run one after another and share mLastCleaned. With
   * mLastCleaned at 10,000 and now at 50,000, 10,000 > -10,000 and the call is skipped; it runs
   * once now passes 70,000.
   */
  public synchronized void clean(boolean force) {
    long now = System.currentTimeMillis();
    if (!force && mLastCleaned > now - (1000l * 60)) {
      Log.d(TAG, String.format("clean skipped"));
      return;
    } else {
      mLastCleaned = now;
    }

    File[] files = this.mCacheDir.listFiles();

    int total = 0;
    for (File f : files) {
      if (f.isFile()) {
        total += f.length();
      }
    }
    Log.d(TAG, "Cache Total: " + String.valueOf(total));

    if (files.length > 0) {
      // Sorts by oldest modification time first, so the least recently used files are removed
      // first.
      Arrays.sort(files, new Comparator<File>() {
        public int compare(File file1, File file2) {
          return Long.compare(file1.lastModified(), file2.lastModified());
        }
      });
    }

    // Deletes while the total is at or above mMax; with mMax 100 and files of 40, 30 and 50 bytes
    // (total 120), only the oldest is removed, leaving 80.
    for (File f : files) {
      if (!(total >= this.mMax)) {
        break;
      }

      Log.d(TAG, String.format("Remove Cache: time:%d, %dbytes", f.lastModified(), f.length()));
      total -= f.length();
      f.delete();
    }
    Log.d(TAG, "Cache Cleaned: " + String.valueOf(total));
  }

  public Uri getCacheUri(String key) {
    return Uri.fromFile(getCacheFile(key));
  }

  /**
   * Each digest byte becomes two hex digits, giving a 32-character name; the key's bytes use the
   * platform default charset. If MD5 is unavailable, the raw key is the file name.
   */
  public File getCacheFile(String key) {
    byte[] keyMD5 = null;

    File file = null;
    try {
      MessageDigest digester = MessageDigest.getInstance("MD5");
      byte[] keyBytes = key.getBytes();
      digester.update(keyBytes, 0, keyBytes.length);
      keyMD5 = digester.digest();

      StringBuilder md5 = new StringBuilder();
      for (byte b : keyMD5) {
        md5.append(String.format("%02x", b & 0xFF));
      }

      file = new File(this.mCacheDir, md5.toString());
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      file = new File(this.mCacheDir, key);
    }

    return file;
  }
}
