/*
 * Logs in by posting a name and password as a UTF-8 form, and on success returns a UserInfo
 * holding the name the server reports, the password and the value of the rk cookie. UserInfo can
 * travel in a Parcel and derives a short token from that cookie value with getRkm. login gives up
 * at once on short input. It treats a missing rk cookie as a refused login. It retries after
 * exceptions with a 3 s pause until its count runs out, and every failure yields null.
 */
package com.galnezo.android.accounts;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HatenaAccounts {
  private static final String TAG = "HatenaAccounts";

  public static class UserInfo implements Parcelable {
    private String username;
    private String password;
    private String randomkey;

    public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {
      public UserInfo createFromParcel(Parcel in) {
        return new UserInfo(in);
      }

      public UserInfo[] newArray(int size) {
        return new UserInfo[size];
      }
    };

    public UserInfo() {
    }

    /**
     * Fields are read in the order username, password, randomkey, which must stay in step with
     * writeToParcel.
     */
    public UserInfo(Parcel in) {
      this();
      this.username = in.readString();
      this.password = in.readString();
      this.randomkey = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
      out.writeString(this.username);
      out.writeString(this.password);
      out.writeString(this.randomkey);
    }

    @Override
    public int describeContents() {
      return 0;
    }

    public String getUsername() {
      return this.username;
    }

    public void setUsername(String username) {
      this.username = username;
    }

    public String getPassword() {
      return this.password;
    }

    public void setPassword(String password) {
      this.password = password;
    }

    public String getRandomkey() {
      return this.randomkey;
    }

    public void setRandomkey(String randomkey) {
      this.randomkey = randomkey;
    }

    /**
     * Hashes the randomkey's bytes, in the platform default charset, with MD5 and keeps the first
     * 22 characters of the Base64 text. The 16 digest bytes encode to 24 characters ending in two
     * padding signs, so the cut drops only padding. Returns null if MD5 is unavailable and throws
     * if randomkey is null.
     */
    public String getRkm() {
      String rkm = null;
      try {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] md5Bytes = md5.digest(this.randomkey.getBytes());
        String encoded = new String(Base64.encodeBase64(md5Bytes));
        rkm = encoded.substring(0, 22);
      } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
      }

      return rkm;
    }
  }

  public static UserInfo login(String loginname, String password) {
    // Defaults to 3 retries, so up to 4 attempts in all.
    return login(loginname, password, 3);
  }

  public static UserInfo login(String loginname, String password, int retryCount) {
    UserInfo ret = null;

    // A name under 3 characters or an empty password returns null without sending any request.
    if (loginname == null || loginname.length() < 3) {
      return ret;
    }

    if (password == null || password.length() < 1) {
      return ret;
    }

    String username = null;
    String randomkey = null;

    DefaultHttpClient httpClient = new DefaultHttpClient();
    try {
      httpClient.getParams().setParameter("http.useragent", "HatenaAccount/Android");

      List<NameValuePair> params = new ArrayList<NameValuePair>();
      params.add(new BasicNameValuePair("name", loginname));
      params.add(new BasicNameValuePair("password", password));

      HttpPost req = new HttpPost("https://www.galnezo.com/login");
      req.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

      HttpResponse res = httpClient.execute(req);

      // The reported name comes from the last X-Welcome header; if the response lacks it,
      // getLastHeader gives null and the resulting NullPointerException lands in the catch below,
      // which retries.
      Header xwelcome = res.getLastHeader("X-Welcome");
      username = xwelcome.getValue();

      // The client's cookie store holds what the response set; if several cookies are named rk,
      // the last one read wins.
      CookieStore cookieStore = httpClient.getCookieStore();
      List<Cookie> cookies = cookieStore.getCookies();
      for (Iterator<Cookie> iter = cookies.iterator(); iter.hasNext(); ) {
        Cookie c = iter.next();
        if (c.getName().equals("rk")) {
          randomkey = c.getValue();
        }
      }

      // Without rk the login counts as refused: the response body is logged line by line and null
      // is returned with no retry.
      if (randomkey == null) {
        Log.d(TAG, "Login is actually failed");
        BufferedReader input = new BufferedReader(new InputStreamReader(res.getEntity()
            .getContent(), "UTF-8"));
        String line;
        while ((line = input.readLine()) != null) {
          Log.d(TAG, line);
        }
        input.close();
        return ret;
      }
    } catch (final Exception e) {
      e.printStackTrace();

      // Each retry waits 3 s and calls login with one retry fewer; an interrupt during the wait
      // restores the flag and returns null. The finally block shuts this attempt's client down
      // only after the nested call returns.
      if (retryCount > 0) {
        Log.d(TAG, String.format("Failed to login retry... %d", retryCount));
        try {
          Thread.sleep(3000);
        } catch (InterruptedException e1) {
          Thread.currentThread().interrupt();
          return ret;
        }
        ret = login(loginname, password, retryCount - 1);
      }
      return ret;
    } finally {
      httpClient.getConnectionManager().shutdown();
    }

    // Reached only when both the header and the rk cookie were found.
    ret = new UserInfo();
    ret.setUsername(username);
    ret.setPassword(password);
    ret.setRandomkey(randomkey);

    Log.d(TAG, "USER:'" + ret.getUsername() + "'");

    return ret;
  }
}
