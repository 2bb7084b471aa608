/*
 * Checks that HatenaAccounts.login returns a filled UserInfo for one name and password pair and
 * null for wrong, unknown or partial credentials. A second test checks that UserInfo comes back
 * from a Parcel with the fields written.
 */
package com.galnezo.android.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galnezo.android.accounts.HatenaAccounts.UserInfo;

import android.os.Parcel;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class HatenaAccountsTest {
    @Test
    public void aRightPairGetsASessionAndAWrongOneIsRefusedAtOnce() throws Exception {
        UserInfo user = HatenaAccounts.login("alice", "alicepass");
        assertEquals("alice", user.getUsername());
        assertEquals("alicepass", user.getPassword());
        String rkm = user.getRkm();
        // MD5 gives 16 bytes, which Base64 encodes as 24 characters ending in "=="; the first 22
        // are kept, dropping the padding.
        assertEquals(22, rkm.length());
        byte[] md5 = MessageDigest.getInstance("MD5").digest(user.getRandomkey().getBytes());
        assertEquals(new String(Base64.encodeBase64(md5)).substring(0, 22), rkm);

        // Both refusals together must return within 3000 ms.
        long start = System.currentTimeMillis();
        assertNull(HatenaAccounts.login("alice", "wrong"));
        assertNull(HatenaAccounts.login("nobody", "x"));
        assertTrue(System.currentTimeMillis() - start < 3000); // no retry
        // A prefix of the name and an empty password are refused as well.
        assertNull(HatenaAccounts.login("al", "alicepass"));
        assertNull(HatenaAccounts.login("alice", ""));
    }

    @Test
    public void parcelKeepsTheOrder() {
        UserInfo user = new UserInfo();
        user.setUsername("bob");
        user.setPassword("pw");
        user.setRandomkey("rk");
        Parcel parcel = Parcel.obtain();
        user.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is reset before reading.
        parcel.setDataPosition(0);
        UserInfo read = UserInfo.CREATOR.createFromParcel(parcel);
        assertEquals("bob", read.getUsername());
        assertEquals("pw", read.getPassword());
        assertEquals("rk", read.getRandomkey());
    }
}
