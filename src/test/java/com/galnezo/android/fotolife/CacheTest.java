/*
 * Exercises Cache against a temporary folder: least-recently-used eviction down to the byte limit,
 * the skip of a clean repeated too soon, no entry after an interrupted copy, and the miss handler
 * that may supply or withhold data.
 */
package com.galnezo.android.fotolife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static InputStream bytes(int n) {
        return new ByteArrayInputStream(new byte[n]);
    }

    @Test
    public void evictsLeastRecentlyUsedUntilBelowTheLimit() throws Exception {
        // Limit 250 bytes; three 100-byte entries make 300, over it.
        Cache cache = new Cache(folder.getRoot(), 250);
        cache.set("a", bytes(100));
        cache.set("b", bytes(100));
        cache.set("c", bytes(100));
        // Explicit times make the order deterministic: a oldest, then b, then c.
        cache.getCacheFile("a").setLastModified(1000);
        cache.getCacheFile("b").setLastModified(2000);
        cache.getCacheFile("c").setLastModified(3000);
        assertTrue(cache.get("a") != null); // a hit makes "a" the most recent

        // Forced clean drops the least recent, b at 2000, leaving a and c at 200 bytes, under 250.
        cache.clean(true);
        assertNull(cache.get("b"));
        assertTrue(cache.get("a") != null);
        assertTrue(cache.get("c") != null);

        cache.set("d", bytes(100));
        cache.clean(); // within 60 s of the last clean: skipped
        // a, c and d stay, 300 bytes over the limit, showing the clean really did nothing.
        assertEquals(3, folder.getRoot().listFiles().length);
    }

    @Test
    public void aCopyCutOffMidwayLeavesNoEntry() {
        Cache cache = new Cache(folder.getRoot(), 100000);
        cache.set("cut", new InputStream() {
            int reads = 0;

            public int read() {
                return 1;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                if (++reads == 2) {
                    throw new IOException("connection reset"); // once; then the rest would follow
                }
                // After the failed second read, reads three and later would end the stream.
                return reads < 4 ? len : -1;
            }
        });
        // The failed copy leaves no entry behind.
        assertNull(cache.get("cut"));
    }

    @Test
    public void aMissAsksTheHandlerAndNullLeavesItAbsent() {
        Cache cache = new Cache(folder.getRoot(), 1000);
        // On a miss the handler's stream is copied in, so the returned file holds its 7 bytes.
        File file = cache.get("k", new Cache.NotExists() {
            public InputStream run() {
                return bytes(7);
            }
        });
        assertEquals(7, file.length());
        assertNull(cache.get("none", new Cache.NotExists() {
            public InputStream run() {
                return null;
            }
        }));
        // A null stream removes the existing "k" entry.
        cache.set("k", null);
        assertFalse(cache.getCacheFile("k").exists());
    }
}
