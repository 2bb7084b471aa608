package com.galnezo.android.fotolife;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class Utils {
    @SuppressWarnings("unchecked")
    public static<T> T uncheckedCast(Object obj)
    {
        // Erased cast, so a wrong type fails at the caller, not here.
        return (T)obj;
    }

    /**
     * A plain client for one request at a time, such as a single download.
     */
    public static DefaultHttpClient getHttpClient() {
        return getHttpClient(false);
    }

    /**
     * With threadSafe, the client pools its connections so that several threads may use it at
     * once while sharing one cookie store.
     */
    public static DefaultHttpClient getHttpClient(boolean threadSafe) {
        if (!threadSafe) {
            return new DefaultHttpClient();
        }
        HttpParams params = new BasicHttpParams();
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
    }
}
