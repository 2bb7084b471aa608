/*
 * Checks how Photo reads a Hatena syntax line into user, ID, page and image URLs and a date, which
 * lines its constructor rejects, and that it keeps its fields but loses its bitmap when passed
 * through a Parcel inside an Intent or through Java serialization.
 */
package com.galnezo.android.fotolife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    @Test
    public void parsesHatenaSyntaxIntoItsUrls() {
        // Worked parse: the trailing newline is dropped. The ID is the 14 digits and the letter
        // after them picks the extension (p png, j jpg, g gif). The image path is built from the
        // user's first letter, the user, the first 8 ID digits and then the ID; the medium URL
        // adds _m.
        Photo photo = new Photo("f:id:alice:20240305142233p:image\n");
        assertEquals("f:id:alice:20240305142233p:image", photo.getHatenasyntax());
        assertEquals("alice", photo.getUsername());
        assertEquals("20240305142233", photo.getId());
        assertEquals("http://f.hatena.ne.jp/alice/20240305142233", photo.getUri());
        assertEquals("http://img.f.hatena.ne.jp/images/fotolife/a/alice/20240305/20240305142233.png",
                photo.getImageurl());
        assertEquals("http://img.f.hatena.ne.jp/images/fotolife/a/alice/20240305/20240305142233_m.png",
                photo.getImageurlmedium());
        // Reads the date in the default time zone. Digits 9 and 10 of the ID, "14", give the hour.
        Calendar date = Calendar.getInstance();
        date.setTime(photo.getDate());
        assertEquals(2024, date.get(Calendar.YEAR));
        assertEquals(14, date.get(Calendar.HOUR_OF_DAY));
        assertTrue(new Photo("f:id:bob:20240305142233j:image").getImageurl().endsWith(".jpg"));
        assertTrue(new Photo("f:id:bob:20240305142233g:image").getImageurl().endsWith(".gif"));
        // A link's path may name any word as the ID, e.g. a folder.
        assertEquals("http://img.f.hatena.ne.jp/images/fotolife/a/alice/My%20Trip/My%20Trip.jpg",
                new Photo("f:id:alice:My Tripj:image").getImageurl());
    }

    @Test
    public void rejectsWhatIsNotAPhoto() {
        // HTML, an unknown type letter x, an empty string and null must each throw
        // IllegalArgumentException.
        for (String line : new String[] { "<html>error</html>", "f:id:alice:20240305142233x:image", "", null }) {
            try {
                new Photo(line);
                fail("accepted " + line);
            } catch (IllegalArgumentException expected) {
            }
        }
        // A month of 13 still parses as a photo, but its date comes back null instead of throwing.
        assertNull(new Photo("f:id:alice:20241399999999j:image").getDate());
    }

    @Test
    public void travelsInIntentsAndTheHotCacheWithoutItsBitmap() throws Exception {
        Photo photo = new Photo("f:id:alice:20240305142233j:image");
        photo.setTitle("Harbour");
        photo.setHasNext(true);
        // A bitmap is set only to prove that neither copy below carries it.
        photo.setBitmap(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));

        Parcel parcel = Parcel.obtain();
        // Writes a whole Intent to a Parcel and reads it back. The extras class loader must be set
        // before reading, or the Photo extra cannot be unparcelled.
        new Intent().putExtra("photo", (android.os.Parcelable)photo).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        intent.setExtrasClassLoader(Photo.class.getClassLoader());
        Photo parcelled = intent.getParcelableExtra("photo");
        // compareTo returning 0 is the identity check here. A photo from another user with the
        // same ID compares non-zero, as the last line shows.
        assertEquals(0, parcelled.compareTo(photo));
        assertEquals("Harbour", parcelled.getTitle());
        assertTrue(parcelled.isHasNext());
        assertNull(parcelled.getBitmap());

        ArrayList<Photo> list = new ArrayList<Photo>();
        list.add(photo);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A list of photos sent through ObjectOutputStream must likewise come back equal and
        // without its bitmap.
        new ObjectOutputStream(bytes).writeObject(list);
        ArrayList<Photo> read = Utils.uncheckedCast(
                new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());
        assertEquals(0, read.get(0).compareTo(photo));
        assertNull(read.get(0).getBitmap());
        assertTrue(new Photo("f:id:bob:20240305142233j:image").compareTo(photo) != 0);
    }
}
