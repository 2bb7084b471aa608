/*
 * Checks that ProgressOutputStream passes every byte to the wrapped stream and reports the running
 * total after each of the three write forms.
 */
package com.galnezo.android.fotolife;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ProgressOutputStreamTest {
    @Test
    public void reportsTheRunningTotalAfterEachWrite() throws Exception {
        final List<Long> totals = new ArrayList<Long>();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ProgressOutputStream stream = new ProgressOutputStream(out,
                new ProgressOutputStream.OnProgressListener() {
                    public void onProgress(long transferred) {
                        totals.add(transferred);
                    }
                });
        stream.write(new byte[4096]);
        // Writes offset 1, length 2, which is bytes 2 and 3. The totals go 4096, 4098, then 4099
        // after the single byte.
        stream.write(new byte[] { 1, 2, 3, 4 }, 1, 2);
        stream.write(9);
        stream.close();
        assertEquals(List.of(4096L, 4098L, 4099L), totals);
        byte[] written = out.toByteArray();
        assertEquals(4099, written.length);
        assertArrayEquals(new byte[] { 2, 3, 9 }, new byte[] { written[4096], written[4097], written[4098] });
    }
}
