/*
 * Runs the share activity end to end under Robolectric. Each test signs in, binds the upload
 * service and starts PhotoShare with a send or upload intent. It then fills the folder spinner and
 * text fields and presses upload. Results are checked by polling the user's and tags' photo feeds
 * until the uploads appear, or by reading the activity's result. share() holds back each activity
 * until its folder list is filled, and waitForPhotos() re-reads a feed on every poll.
 */
package com.galnezo.android.fotolife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PhotoShareTest {
    /**
     * Appends the first 8 characters of a random UUID, so folder and tag names differ between runs
     * and each feed checked below holds only this run's photos.
     */
    private static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    private static PhotoShare share(Intent intent) {
        final PhotoShare share = Host.start(PhotoShare.class, intent);
        final Spinner folders = (Spinner)share.findViewById(R.id.folder);
        // Waits until the spinner holds more than one entry before a test reads positions from it.
        Host.waitFor(30, () -> folders.getCount() > 1);
        return share;
    }

    private static List<Photo> waitForPhotos(final FotolifeAPI.PhotoFeed feed, final int count) {
        final List<Photo> photos = new ArrayList<Photo>();
        // Every poll clears the list and resets the feed with clean(true) before reading it again.
        // The size check therefore sees one fresh read, not entries piled up over attempts.
        Host.waitFor(60, () -> {
            feed.clean(true);
            photos.clear();
            photos.addAll(Host.photos(feed));
            // Uses at least count, not equality, so the wait ends once enough photos exist;
            // callers assert exact sizes themselves.
            return photos.size() >= count;
        });
        return photos;
    }

    @Test
    public void sharesAnImageIntoANewFolderWithTitleAndTags() throws Exception {
        Host.signIn("alice", "alicepass");
        Host.bindUploadService();
        // Posts to an earlier folder first, so the loop below can require that existing folder
        // among the spinner entries.
        String oldFolder = unique("old");
        Host.post("alice", "alicepass", "before", oldFolder);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Host.imageFile("shared.png"));
        PhotoShare share = share(send);
        assertEquals("Uploading as alice", ((TextView)share.findViewById(R.id.upload_notice)).getText().toString());
        Spinner folders = (Spinner)share.findViewById(R.id.folder);
        assertEquals("Top folder", folders.getItemAtPosition(0).toString());
        // The first entry is the top folder and the last opens the new-folder dialog. That is why
        // the selection below uses getCount() - 1.
        assertEquals("New folder…", folders.getItemAtPosition(folders.getCount() - 1).toString());
        boolean listed = false;
        for (int i = 0; i < folders.getCount(); i++) {
            listed |= oldFolder.equals(folders.getItemAtPosition(i).toString());
        }
        assertTrue(listed);

        String folder = unique("new");
        String tag = unique("tag");
        // Calls the listener directly with the last position, as a user choosing the new-folder
        // entry. The dialog it opens takes the name in its text field, and its positive button
        // makes that name the selection.
        folders.getOnItemSelectedListener().onItemSelected(folders, null, folders.getCount() - 1, 0);
        ((AutoCompleteTextView)shadowOf(Host.latestDialog()).getView()).setText(folder);
        Host.click(Host.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(folder, folders.getSelectedItem().toString());
        ((EditText)share.findViewById(R.id.photo_title)).setText("shared title");
        ((EditText)share.findViewById(R.id.tag)).setText(tag + "][sea");
        share.findViewById(R.id.upload).performClick();
        // The shared path finishes the activity as soon as upload is pressed, so the upload is
        // confirmed only through the feeds afterwards.
        assertTrue(share.isFinishing());

        Photo photo = waitForPhotos(new FotolifeAPI().retrieveUserPhotoFeed("alice", folder, 1), 1).get(0);
        assertEquals("shared title", photo.getTitle());
        assertEquals(1, waitForPhotos(new FotolifeAPI().retrieveTagPhotoFeed(tag, "alice", 1), 1).size());
        assertEquals(1, waitForPhotos(new FotolifeAPI().retrieveTagPhotoFeed("sea", "alice", 1), 1).size());

        // A second activity built from the same intent must preselect the folder chosen last time,
        // which shows the choice is kept between activities.
        PhotoShare again = share(send);
        Spinner remembered = (Spinner)again.findViewById(R.id.folder);
        Host.waitFor(30, () -> folder.equals(remembered.getSelectedItem().toString()));
        again.findViewById(R.id.cancel).performClick();
        // Cancel ends the activity with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        assertTrue(again.isFinishing());
    }

    @Test
    public void sharesSeveralImagesAlike() throws Exception {
        Host.signIn("bob", "bobpass");
        Host.bindUploadService();
        String folder = unique("multi");
        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(Host.imageFile("one.png"));
        uris.add(Host.imageFile("two.png"));
        PhotoShare share = share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris).putExtra("folder", folder));
        Spinner folders = (Spinner)share.findViewById(R.id.folder);
        Host.waitFor(30, () -> folder.equals(folders.getSelectedItem().toString()));
        ((EditText)share.findViewById(R.id.photo_title)).setText("twins");
        share.findViewById(R.id.upload).performClick();

        // Both images land in the folder and both carry the single title typed once.
        List<Photo> photos = waitForPhotos(new FotolifeAPI().retrieveUserPhotoFeed("bob", folder, 1), 2);
        assertEquals(2, photos.size());
        assertEquals("twins", photos.get(0).getTitle());
        assertEquals("twins", photos.get(1).getTitle());
    }

    @Test
    public void uploadForACallerReturnsThePhotoOrCancels() throws Exception {
        Host.signIn("alice", "alicepass");
        Host.bindUploadService();
        // The upload action is the one that answers its caller with a result.
        Intent upload = new Intent(PhotoShareService.ACTION_UPLOAD)
                .putExtra(Intent.EXTRA_STREAM, Host.imageFile("asked.png")).putExtra("title", "asked");
        PhotoShare share = share(upload);
        share.findViewById(R.id.upload).performClick();
        // Unlike the shared path, this one shows a progress dialog and finishes only when the
        // upload ends.
        assertTrue(share.mProgressDialog.isShowing());
        Host.waitFor(30, share::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        Intent result = shadowOf(share).getResultIntent();
        // The result holds the photo's Hatena syntax line and its page uri. Rebuilding a Photo
        // from the line must give the same uri, and the line must match alice's newest photo.
        Photo photo = new Photo(result.getStringExtra("hatenasyntax"));
        assertEquals(Uri.parse(photo.getUri()), result.getParcelableExtra("uri"));
        Photo newest = Host.photos(new FotolifeAPI().retrieveUserPhotoFeed("alice", 1)).get(0);
        assertEquals(photo.getHatenasyntax(), newest.getHatenasyntax());
        assertEquals("asked", newest.getTitle());

        Host.signIn("tiny", "tinypass"); // a full disk
        // The same intent under another account must end with RESULT_CANCELED instead of returning
        // a photo.
        PhotoShare full = share(upload);
        full.findViewById(R.id.upload).performClick();
        Host.waitFor(30, full::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(full).getResultCode());
    }
}
