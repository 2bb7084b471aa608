package com.galnezo.android.fotolife;

import android.net.Uri;
import com.galnezo.android.fotolife.IPhotoUploadResult;

/** The upload service's queue, and the switch of its automatic upload. */
interface IPhotoShareService {
    void post(String username, String randomkey, String rkm, in Uri uri, int size,
            int keep_original, String title, String tag, String folder);
    void setAutoUpload(boolean flag);
    void postWithCallback(String username, String randomkey, String rkm, in Uri uri, int size,
            int keep_original, String title, String tag, String folder,
            IPhotoUploadResult callback);
}
