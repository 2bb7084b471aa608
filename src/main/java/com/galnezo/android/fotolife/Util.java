package com.galnezo.android.fotolife;

public class Util {
    @SuppressWarnings("unchecked")
    public static<T> T uncheckedCast(Object obj)
    {
        // Erased cast, so a wrong type fails at the caller, not here.
        return (T)obj;
    }
}
