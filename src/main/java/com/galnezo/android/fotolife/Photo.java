/*
 * Parses a photo's Hatena syntax once into user name, ID and extension, and derives every page
 * address, image address, file name and cache key from those three parts. Title and has-next
 * travel with the syntax through a Parcel in a fixed order, and Java serialization keeps the same
 * fields. Ordering is by user, then ID, so photos of one user sort by their time-stamp IDs.
 */
package com.galnezo.android.fotolife;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One photo, named by its Hatena syntax "f:id:USER:IDx:image", where ID is normally the 14-digit
 * time stamp yyyyMMddHHmmss and x is j, p or g for a jpg, png or gif. A link's path may give any
 * other word as ID (see Fotolife). The bitmap is never parcelled or serialized.
 */
public class Photo implements Parcelable, Serializable, Comparable<Photo>, Cloneable {
    private static final long serialVersionUID = 1L;
    /**
     * The user part stops at the first colon; the greedy ID then backtracks to leave exactly one
     * of j, p or g before ":image". For example "f:id:user1:20090102030405j:image" gives user1,
     * 20090102030405 and j.
     */
    private static final Pattern SYNTAX = Pattern.compile("f:id:([^:]+):(.+)([jpg]):image");

    private String hatenasyntax;
    private String username;
    private String id;
    private String ext;
    private String title;
    private boolean hasNext;
    /**
     * transient keeps the bitmap out of Java serialization; writeToParcel leaves it out too.
     */
    private transient Bitmap bitmap;

    public static final Parcelable.Creator<Photo> CREATOR = new Parcelable.Creator<Photo>() {
        public Photo createFromParcel(Parcel in) {
            Photo photo = new Photo();
            String syntax = in.readString();
            // A photo parcelled before any syntax was set writes null here; skipping the setter
            // keeps it empty instead of throwing.
            if (syntax != null) {
                photo.setHatenasyntax(syntax);
            }
            // Reads must follow writeToParcel's order: syntax, title, then has-next as an int.
            photo.setTitle(in.readString());
            photo.setHasNext(in.readInt() != 0);
            return photo;
        }

        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };

    public Photo() {
    }

    public Photo(String hatenasyntax) {
        setHatenasyntax(hatenasyntax);
    }

    /**
     * Throws IllegalArgumentException when the text is not a photo's Hatena syntax.
     */
    public void setHatenasyntax(String hatenasyntax) {
        // Null is matched as "", which fails and throws; surrounding whitespace is trimmed first.
        Matcher m = SYNTAX.matcher(hatenasyntax == null ? "" : hatenasyntax.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Not a photo: " + hatenasyntax);
        }
        // The trimmed match is stored, not the text as given.
        this.hatenasyntax = m.group();
        this.username = m.group(1);
        this.id = m.group(2);
        String type = m.group(3);
        // The pattern admits only j, p or g, so the fallback here is always j.
        this.ext = "p".equals(type) ? "png" : "g".equals(type) ? "gif" : "jpg";
    }

    public String getHatenasyntax() {
        return hatenasyntax;
    }

    public String getUsername() {
        return username;
    }

    public String getId() {
        return id;
    }

    public String getUri() {
        return String.format("http://f.hatena.ne.jp/%s/%s", username, Uri.encode(id));
    }

    private String getImageBase() {
        // Path is first letter of user, user, first up to eight ID characters, then ID; for user1
        // and 20090102030405 that is .../u/user1/20090102/20090102030405.
        return String.format("http://img.f.hatena.ne.jp/images/fotolife/%s/%s/%s/%s",
                username.substring(0, 1), username,
                Uri.encode(id.substring(0, Math.min(8, id.length()))), Uri.encode(id));
    }

    public String getImageurl() {
        return getImageBase() + "." + ext;
    }

    public String getImageurlmedium() {
        // Medium size adds "_m" before the extension.
        return getImageBase() + "_m." + ext;
    }

    public String filename() {
        // For example "user1_20090102030405.jpg".
        return String.format("%s_%s.%s", username, id, ext);
    }

    public String cacheKey(String size) {
        // The size prefix keeps each size of one photo under its own key.
        return size + ":" + filename();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The time stamp of the ID, or null when it is not a valid date.
     */
    public Date getDate() {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            // Non-lenient, so a month of 13 fails and yields null instead of rolling into the next
            // year.
            format.setLenient(false);
            return format.parse(id);
        } catch (ParseException e) {
            return null;
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public boolean isHasNext() {
        return hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    public int compareTo(Photo another) {
        // String.valueOf turns a null field into "null", so empty photos compare without a
        // NullPointerException.
        int c = String.valueOf(username).compareTo(String.valueOf(another.username));
        return c != 0 ? c : String.valueOf(id).compareTo(String.valueOf(another.id));
    }

    @Override
    public Photo clone() {
        try {
            // A shallow copy: the clone shares the same bitmap object.
            return (Photo)super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(hatenasyntax);
        out.writeString(title);
        out.writeInt(hasNext ? 1 : 0);
    }
}
