package com.galnezo.android.fotolife;

/** What an upload tells the caller that waits for it. */
interface IPhotoUploadResult {
    void progress(int percent);
    void success(String message, String hatenasyntax);
    void failure(String message);
}
