/*
 * Wraps the site's web endpoints under BASE and a separate star service: JSON calls for account
 * settings, folders and stars, form POSTs for delete, favorite and follow changes, and paged RSS
 * feeds parsed into Photo lists. Every call goes through one static DefaultHttpClient whose
 * automatic redirects are turned off, so callers see 302 replies directly. An instance holds
 * session values set through setUsername, setRandomkey and setRkm; request() turns the random key
 * into the rk cookie and the form posts send mRkm, so these setters should run before any write
 * call. PhotoFeed objects keep a back reference to the API and fetch pages lazily through
 * request() and parseFeed().
 */
package com.galnezo.android.fotolife;

import android.net.Uri;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FotolifeAPI {

	/**
	 * Account settings filled by retrieveFotolifeSettings from the detail info JSON; the
	 * constructor creates both lists so the parser can append to them directly.
	 */
	public static class Setting implements Serializable {
		public List<Folder> folder_list;
		public boolean keep_original;
		public boolean is_private;
		public int fotosize;
		public long maxdisksize;
		public long disksize;
		public List<String> follows;
		
		public Setting() {
			folder_list = new ArrayList<Folder>();
			follows = new ArrayList<String>();
		}
	}
	
	/**
	 * One star on a photo; color holds one of the five int constants, looked up from the color
	 * word in the JSON.
	 */
	public static class Star {
		public static final int YELLOW = 0;
		public static final int GREEN = 1;
		public static final int RED = 2;
		public static final int BLUE = 3;
		public static final int PURPLE = 4;
		/**
		 * Maps the lowercase color words of the star JSON to the constants above; the anonymous
		 * subclass fills it when the class loads.
		 */
		@SuppressWarnings("serial")
		public static final HashMap<String, Integer> COLOR_MAP = new HashMap<String, Integer>(5) {{
			put("yellow", YELLOW);
			put("green", GREEN);
			put("red", RED);
			put("blue", BLUE);
			put("purple", PURPLE);
		}};
		
		public String name;
		public String quote;
		public int color;
		
		/**
		 * A missing name or quote becomes an empty string through optString instead of failing.
		 */
		public static Star fromJSONObject(JSONObject obj, String color) {
			return new Star(obj.optString("name"), obj.optString("quote"), color);
		}
		
		/**
		 * The color must be one of the five keys of COLOR_MAP: any other word, or null, makes get
		 * return null, and unboxing that into the int field throws NullPointerException.
		 */
		public Star(String name, String quote, String color) {
			this.name = name;
			this.quote = quote;
			this.color = COLOR_MAP.get(color);
		}
	}
	
	
	/**
	 * Folder list that also carries the account-wide private flag that retrieveFolder reads from
	 * is_private.
	 */
	public static class FolderList extends ArrayList<Folder> {
		public boolean isPrivate;
		
		public FolderList(int size) { super(size); }
	}

	public static class Folder implements Serializable {
		public String name;
		public boolean isPrivate;
		
		public Folder(String name, boolean isPrivate) {
			this.name = name;
			this.isPrivate = isPrivate;
		}
		/**
		 * Only the exact status "public" gives a public folder; any other value, null included, is
		 * treated as private.
		 */
		public Folder(String name, String isPrivate) {
			this.name = name;
			this.isPrivate = !("public".equals(isPrivate));
		}
		
		@Override
		public String toString() { return name; }
		
		public boolean isPrivate() { return isPrivate; }
		
		/**
		 * Folders match by name alone, ignoring isPrivate; a non-null argument that is not a
		 * Folder throws ClassCastException.
		 */
		@Override
		public boolean equals(Object another) {
			return (another == null) ? false : name.equals(((Folder)another).name);
		}
	}
	
	/**
	 * Lazily paged list of photos from one RSS base URI: get() pulls the next page through
	 * request() when asked past the end, and positions are global indices that assume 50 photos
	 * per page, counted from page 1. Every public member locks the feed, so a get() that triggers
	 * a network load blocks other callers until it returns.
	 */
	public static class PhotoFeed implements Cloneable {
		/**
		 * page is the next page to fetch; initPage is the first page this feed held and anchors
		 * the index offset.
		 */
		private int page = 1;
		private int initPage = 1;
		private Uri base = null;
		/**
		 * Set once the server returns an empty page or a 404, or a load fails; loadNextFeed then
		 * does nothing until clean(true) resets it.
		 */
		private boolean done = false;
		private List<Photo> photoList = null;
		private FotolifeAPI api = null;
		
		public PhotoFeed(FotolifeAPI api, Uri base, int page) {
			this(api, base, page, new ArrayList<Photo>(50));
		}
		public PhotoFeed(FotolifeAPI api, Uri base, int page,
				ArrayList<Photo> photoList) {
			this.api = api;
			this.base = base;
			this.page = page;
			this.initPage = page;
			this.photoList = photoList;
		}
		
		/**
		 * Past the last loaded photo this triggers one page load inside get.
		 */
		synchronized public Photo nextPhotoOf(Photo ref) {
			return get(getIndex(ref) + 1);
		}

		/**
		 * At the first photo of the list, index minus one maps to a negative list position and get
		 * returns null.
		 */
		synchronized public Photo prevPhotoOf(Photo ref) {
			return get(getIndex(ref) - 1);
		}

		/**
		 * Returns the global index: position in photoList plus 50 for each page before initPage.
		 * Example: initPage 3 and ref at list position 4 gives 4 + 2 * 50 = 104, which get(104)
		 * maps back to 4.
		 */
		synchronized public int getIndex(Photo ref) {
			int ret = -1;
			int len = photoList.size();
			for (int i = 0; i < len; i++) {
				if (photoList.get(i).compareTo(ref) == 0) {
					ret = i;
					break;
				}
			}
			ret += (getInitPage() - 1) * 50;
			return ret;
		}
		
		/**
		 * page is advanced before the request runs, so a failed page is not asked for again; any
		 * IOException from request marks the feed done.
		 */
		synchronized public void loadNextFeed() {
			if (!done) {
				try {
					List<Photo> photos = request(page++);
					photoList.addAll(photos);
				} catch (IOException e) {
					e.printStackTrace();
					done = true;
				}
			}
		}
		synchronized public void loadPrevFeed() throws IOException { }
		synchronized public int getPage() { return page; }
		synchronized public int getInitPage() { return initPage; }
		synchronized public void setPage(int page) {
			 this.page = page;
		}
		synchronized public Uri getBase() { return base; }
		synchronized public void setApi(FotolifeAPI api) { this.api = api; }
		synchronized public void setPhotoList(List<Photo> photoList) {
			this.photoList = photoList;
		}
		synchronized public List<Photo> getPhotoList() { return photoList; }
		synchronized public int size() {
			return photoList.size();
		}
		/**
		 * Converts the global index to a list position, loads at most one further page when that
		 * position is at or past the end, and returns null if it is still out of range, negative
		 * positions included.
		 */
		synchronized public Photo get(int pos) {
			pos -= (getInitPage() - 1) * 50;
			Photo photo = null;
			try {
				if (pos >= photoList.size()) {
					loadNextFeed();
				}
				photo = photoList.get(pos);
			} catch (IndexOutOfBoundsException e) {}
			return photo;
		}
		/**
		 * retry starts at 3 and is decremented before each test, so the body runs with retry 2 and
		 * 1: two attempts, one second apart. A 404 leaves the loop at once; a non-200 status or
		 * any network or parse exception waits and tries again. An interrupt restores the flag and
		 * stops. Every path that does not return a list ends in IOException.
		 */
		synchronized private List<Photo> request(int page) throws IOException {
			int retry = 3;
			while (0 < --retry) {
				try {
					Uri uri = base.buildUpon()
							.appendQueryParameter("page", String.valueOf(page))
							.appendQueryParameter("time", String.valueOf(System.currentTimeMillis()))
							.build();
					Log.d(TAG, String.format("PhotoFeed#retrieve(page = %d):retry:%d, %s", page, retry, uri.toString()));
					HttpResponse res = api.request(new HttpGet(uri.toString()));
					if (res.getStatusLine().getStatusCode() == 404) {
						break;
					} else if (res.getStatusLine().getStatusCode() != 200) {
						Log.d(TAG, "Failed HTTP: " + res.getStatusLine().getStatusCode());
						throw new IOException();
					} else {
						List<Photo> ret = FotolifeAPI.parseFeed(res.getEntity().getContent());
						// An empty page marks the end of the feed, but the empty list is still
						// returned, so the caller adds nothing.
						if (ret.isEmpty()) { done = true; }
						return ret;
					}
				} catch (Exception e) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						Thread.currentThread().interrupt();
						break;
					}
				}
			}
			throw new IOException();
		}
		/**
		 * super.clone copies fields shallowly, so the copy shares the same photoList and api
		 * references with this feed.
		 */
		@Override
		public PhotoFeed clone() {
			PhotoFeed feed = null;
			try {
				feed = (PhotoFeed)super.clone();
			} catch (CloneNotSupportedException e) { }
			return feed;
		}
		
		/**
		 * メモリを綺麗にするためのメソッド。
		 * 一応リストは残しておく。
		 */
		synchronized public void clean() {
			// データを残して画像部分をクリア
			int len = photoList.size();
			// Drops each photo's bitmap but keeps its data, so the feed can still be navigated
			// afterwards.
			for (int i = 0; i < len; i++) {
				photoList.get(i).setBitmap(null);
			}
		}
		
		/**
		 * メモリを確実に綺麗にするためのメソッド。
		 * 残されたデータも全てお掃除。
		 */
		synchronized public void clean(boolean discard) {
			clean();
			// page, done and the list are reset together, so the next get starts again from
			// initPage with a fresh load.
			if (discard) {
				// どのみち次リクエストの時には消すけど、
				// とりあえずメモリを空けるためにはここでもメモリクリアが有効
				done = false;
				page = initPage;
				photoList = new ArrayList<Photo>();
			}
		}

		/**
		 * @return もし何も保持していなければtrue
		 */
		synchronized public boolean isClean() {
			// An empty list counts as clean.
			int len = photoList.size();
			for (int i = 0; i < len; i++) {
				Photo photo = photoList.get(i);
				if (photo.getBitmap() != null) {
					return false;
				}
			}
			return true;
		}
	}
	
	public static final Uri BASE = Uri.parse("http://f.hatena.ne.jp/");
	private static final String TAG = "FotolifeAPI";
	/**
	 * Shared by all instances; once any instance with a random key has sent a request, its cookie
	 * store carries the rk cookie.
	 */
	private static DefaultHttpClient sHttpClient = Utils.getHttpClient(true);
	/**
	 * Indices into the pageInfo array used by parseFeed.
	 */
	private static final int TOTAL_RESULTS = 0;
	private static final int START_INDEX = 1;
	private static final int PER_PAGE = 2;
	private static final int CURRENT = 3;

	/**
	 * Namespace URIs that the SAX element tree in parseFeed matches against; elements in any other
	 * namespace are ignored.
	 */
	private static String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	private static String RSS_NS = "http://purl.org/rss/1.0/";
	private static String HATENA_NS = "http://www.hatena.ne.jp/info/xmlns#";
	private static String OPENSEARCH_NS = "http://a9.com/-/spec/opensearchrss/1.0/";
	
	static {
		// リダイレクトは自分で面倒見る
		HttpClientParams.setRedirecting(sHttpClient.getParams(), false);
	}

	/**
	 * Session values supplied by the caller: mUsername selects the account for settings and
	 * delete, mRandomkey becomes the rk cookie, mRkm is posted with form changes, and mRks caches
	 * the star token fetched by getRks.
	 */
	private String mUsername;
	private String mRandomkey;
	private String mRkm;
	private String mRks;
	
	/**
	 * Needs setUsername first, since the account path comes from mUsername. keep_original and
	 * is_private are "1" strings, and any other value reads as false. A missing field or wrong
	 * type becomes IOException, so no partly filled Setting is returned.
	 */
	public Setting retrieveFotolifeSettings() throws IOException {
		String uri = BASE
			.buildUpon()
			.appendPath(mUsername)
			.appendEncodedPath("api/info")
			.appendQueryParameter("mode", "detail")
			.build()
			.toString();
		Log.d(TAG, "retrieveFotolifeSettings: " + uri);
		HttpResponse res = request(new HttpGet(uri));
		Setting ret = new Setting();
		try {
			JSONObject obj = parseJSON(res.getEntity().getContent());
			ret.disksize = obj.getLong("disksize");
			ret.maxdisksize = obj.getLong("maxdisksize");
			ret.keep_original = "1".equals(obj.getString("keep_original"));
			ret.fotosize = obj.getInt("fotosize");
			ret.is_private = "1".equals(obj.getString("is_private"));
			JSONArray folderList = obj.getJSONArray("folder_list");
			for (int i = 0, len = folderList.length(); i < len; i++) {
				JSONObject f = folderList.getJSONObject(i);
				Folder folder = new Folder(f.getString("folder"), f.getString("status"));
				ret.folder_list.add(folder);
			}
			JSONArray follows = obj.getJSONArray("follows");
			for (int i = 0, len = follows.length(); i < len; i++) {
				ret.follows.add(follows.getString(i));
			}
			return ret;
		} catch (JSONException e) {
			e.printStackTrace();
			throw new IOException();
		}
	}
	
	/**
	 * Same folder parsing as retrieveFotolifeSettings, but for any user named by the argument; the
	 * list is sized to the folder count up front.
	 */
	public FolderList retrieveFolder(String username) throws IOException {
		String uri = BASE.buildUpon().appendPath(username)
				.appendEncodedPath("api/folder").build().toString();
		HttpResponse res = request(new HttpGet(uri));
		try {
			JSONObject obj = parseJSON(res.getEntity().getContent());
			JSONArray folderList = obj.getJSONArray("folder_list");
			FolderList ret = new FolderList(folderList.length());
			ret.isPrivate = "1".equals(obj.getString("is_private"));
			for (int i = 0, len = folderList.length(); i < len; i++) {
				JSONObject f = folderList.getJSONObject(i);
				Folder folder = new Folder(f.getString("folder"), f.getString("status"));
				ret.add(folder);
			}
			return ret;
		} catch (JSONException e) {
			e.printStackTrace();
			throw new IOException();
		}
	}
	
	public DefaultHttpClient getHttpClient() {
		return sHttpClient;
	}
	
	/**
	 * Fetches fresh settings on each call; for example maxdisksize 300000 and disksize 120000
	 * leave 180000.
	 */
	public long remainDiskSize() throws IOException {
		Setting setting = retrieveFotolifeSettings();
		return setting.maxdisksize - setting.disksize;
	}

	/**
	 * A null folder is passed as an empty path segment. The time value here is fixed when the base
	 * is built; each page request then adds its own page and time parameters on top.
	 */
	public PhotoFeed retrieveUserPhotoFeed(String username, String folder,
			int page) {
		Uri base = BASE.buildUpon().appendPath(username)
				.appendPath(folder == null ? "" : folder).appendPath("rss")
				.appendQueryParameter("time", String.valueOf(System.currentTimeMillis()))
				.build();
		return new PhotoFeed(this, base, page);
	}

	public PhotoFeed retrieveUserPhotoFeed(String username,
			int page) {
		return retrieveUserPhotoFeed(username, null, page);
	}

	public PhotoFeed retrieveRecentPhotoFeed(int page) {
		Uri base = BASE.buildUpon().appendPath("userlist")
				.appendQueryParameter("mode", "rss").build();
		return new PhotoFeed(this, base, page);
	}

	public PhotoFeed retrieveHotPhotoFeed(int page) {
		Uri base = BASE.buildUpon().appendPath("hotfoto")
				.appendQueryParameter("mode", "rss").build();
		return new PhotoFeed(this, base, page);
	}

	/**
	 * A null username likewise becomes an empty segment before the t and tag segments.
	 */
	public PhotoFeed retrieveTagPhotoFeed(String tag, String username, int page) {
		Uri base = BASE.buildUpon().appendPath(username == null ? "" : username)
				.appendPath("t").appendPath(tag).appendQueryParameter("mode", "rss")
				.build();
		return new PhotoFeed(this, base, page);
	}

	public PhotoFeed retrieveFollowPhotoFeed(String username, int page) {
		Uri base = BASE.buildUpon().appendPath(username == null ? "" : username)
				.appendPath("follow").appendQueryParameter("mode", "rss")
				.build();
		return new PhotoFeed(this, base, page);
	}
	
	/**
	 * With a random key set, the rk cookie for the domain is put into the shared store before each
	 * request; responses are returned as they come, since redirects are off for the shared client.
	 */
	public HttpResponse request(HttpUriRequest req) throws IOException {
		if (mRandomkey != null) {
			CookieStore cookieStore = sHttpClient.getCookieStore();
			BasicClientCookie cookie = new BasicClientCookie("rk", mRandomkey);
			cookie.setDomain(".hatena.ne.jp");
			cookieStore.addCookie(cookie);
		}
		return sHttpClient.execute(req);
	}
	
	/**
	 * Acts only on the caller's own photos: for another user's photo it returns with no request
	 * and no error. Success needs a 302 whose Location query has deleted=1; any other outcome
	 * throws IOException.
	 */
	public void deletePhoto(Photo photo) throws IOException {
		if (photo.getUsername().equals(mUsername)) {
			Uri editUri = BASE.buildUpon().appendPath(mUsername).appendPath("edit").build();
			Log.d(TAG, String.format("Delete photo: %s, %s", photo.getUri(), photo.getId()));
			HttpPost req = new HttpPost(editUri.toString());
			HttpClientParams.setRedirecting(req.getParams(), false);
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("mode", "enter"));
			params.add(new BasicNameValuePair("fototime", String.valueOf(photo.getId())));
			params.add(new BasicNameValuePair("rkm", mRkm));
			params.add(new BasicNameValuePair("delete", "1"));
			req.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse res = sHttpClient.execute(req);
			res.getEntity().consumeContent(); // frees the pooled connection
			// The status line and headers stay readable on the response after its body has been
			// consumed.
			StatusLine status = res.getStatusLine();
			Header location = res.getFirstHeader("Location");
			if (status == null) {
				throw new IOException("status is null");
			} else if (status.getStatusCode() != 302) {
				throw new IOException("invalid status code: " + status.getStatusCode());
			} else if (location == null) {
				throw new IOException("location is invalid");
			} else if (!"1".equals(Uri.parse(location.getValue()).getQueryParameter("deleted"))) {
				throw new IOException("delete failed");
			}
		}
	}
	
	/**
	 * Builds an android.sax element tree and lets Xml.parse drive it: listeners on the channel
	 * counts fill pageInfo, listeners on item children fill the one shared Photo, and each closing
	 * item tag appends a clone of it.
	 */
	private static List<Photo> parseFeed(InputStream input) throws IOException {
		final Photo current = new Photo();
		final ArrayList<Photo> photos = new ArrayList<Photo>();
		// int[] -> index 0: totalResults
		//          index 1: startIndex
		//          index 2: itemsPerPage
		//          index 3: current Index
		final int[] pageInfo = new int[] { 0, 0, 0, 0 };
		
		RootElement root = new RootElement(RDF_NS, "RDF");
		Element item = root.getChild(RSS_NS, "item");
		Element channel = root.getChild(RSS_NS, "channel");
		channel.getChild(OPENSEARCH_NS, "totalResults").setEndTextElementListener(new EndTextElementListener() {
			public void end(String s) { pageInfo[TOTAL_RESULTS] = Integer.parseInt(s); };
		});
		channel.getChild(OPENSEARCH_NS, "startIndex").setEndTextElementListener(new EndTextElementListener() {
			public void end(String s) { pageInfo[START_INDEX] = Integer.parseInt(s); };
		});
		channel.getChild(OPENSEARCH_NS, "itemsPerPage").setEndTextElementListener(new EndTextElementListener() {
			public void end(String s) { pageInfo[PER_PAGE] = Integer.parseInt(s); };
		});
		// Each item link counts one item and sets hasNext from its absolute position, relying on
		// the channel counts having been parsed earlier. Example: startIndex 101 and totalResults
		// 120: the 20th item gives 101 + 20 - 1 = 120, not below 120, so hasNext is false; the
		// 19th gives 119 and true.
		item.getChild(RSS_NS, "link").setEndTextElementListener(new EndTextElementListener() {
			public void end(String s) {
				pageInfo[CURRENT]++;
				if (pageInfo[START_INDEX] + pageInfo[CURRENT] - 1 < pageInfo[TOTAL_RESULTS]) {
					current.setHasNext(true);
				} else {
					current.setHasNext(false);
				}
			}
		});
		item.getChild(RSS_NS, "title").setEndTextElementListener(new EndTextElementListener() {
			public void end(String s) { current.setTitle(s); }
		});
		item.getChild(HATENA_NS, "syntax").setEndTextElementListener(new EndTextElementListener() {
			public void end(String s) { current.setHatenasyntax(s); }
		});
		// The clone is needed because current is reused for every item; adding it directly would
		// leave the list holding one object many times.
		item.setEndElementListener(new EndElementListener() {
			public void end() { photos.add(current.clone()); }
		});
		try {
			Xml.parse(input, Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e) {
			// A cut-off or malformed page is no end of the feed: request() tries it again.
			throw new IOException(e);
		}
		photos.trimToSize();
		return photos;
	}
	
	/**
	 * Colored stars come first, each tagged with its group's color, then plain stars as yellow. A
	 * JSON error is logged and the stars gathered so far are returned, so a broken reply yields an
	 * empty or partial list instead of an exception.
	 */
	public List<Star> retrieveStars(Photo photo) throws IOException {
		List<Star> ret = new ArrayList<Star>();
		String uri = Uri.parse("http://s.hatena.ne.jp/entry.json").buildUpon()
				.appendQueryParameter("uri", photo.getUri())
				.build()
				.toString();
		Log.d(TAG, "retrieveStars" + uri);
		HttpResponse response = request(new HttpGet(uri));
		try {
			JSONObject data = parseJSON(response.getEntity().getContent());
			// optJSONObject(0) gives null for an empty entries array, which ends with an empty
			// list.
			JSONObject entry = data.getJSONArray("entries").optJSONObject(0);
			if (entry != null) {
				JSONArray colored_stars = entry.optJSONArray("colored_stars");
				JSONArray stars = entry.optJSONArray("stars");
				if (colored_stars != null) {
					for (int i = 0, len = colored_stars.length(); i < len; i++) {
						JSONObject color_star = colored_stars.getJSONObject(i);
						String color_star_color = color_star.getString("color");
						JSONArray color_star_stars = color_star.getJSONArray("stars");
						for (int j = 0, jlen = color_star_stars.length(); j < jlen; j++) {
							ret.add(Star.fromJSONObject(color_star_stars.getJSONObject(j), color_star_color));
						}
					}
				}
				if (stars != null) {
					for (int i = 0, len = stars.length(); i < len; i++) {
						ret.add(Star.fromJSONObject(stars.getJSONObject(i), "yellow"));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IndexOutOfBoundsException e) {
		}
		return ret;
	}
	
	/**
	 * Uses the cached rks token from getRks; on a non-200 reply the token is dropped so the next
	 * call fetches a new one. The reply's color field picks the star's color, so it must be one of
	 * the COLOR_MAP words.
	 */
	public Star addStar(Photo photo) throws IOException {
		Uri uri = Uri.parse("http://s.hatena.ne.jp/star.add.json").buildUpon()
					.appendQueryParameter("uri", photo.getUri())
					.appendQueryParameter("rks", getRks())
					.build();
		HttpResponse res = request(new HttpGet(uri.toString()));
		if (res.getStatusLine().getStatusCode() != 200) {
			mRks = null;
			throw new IOException();
		}
		try {
			JSONObject obj = parseJSON(res.getEntity().getContent());
			return Star.fromJSONObject(obj, obj.getString("color"));
		} catch (JSONException e) {
			e.printStackTrace();
			throw new IOException();
		}
	}
	
	/**
	 * Posts to the photo owner's vote path with the session rkm; redirects are off on this request
	 * too, so the 302 reply reaches the status check instead of being followed.
	 */
	public void addFavorite(Photo photo) throws IOException {
		Uri voteUri = BASE.buildUpon()
				.appendPath(photo.getUsername()).appendPath("vote").build();
		HttpPost req = new HttpPost(voteUri.toString());
		HttpClientParams.setRedirecting(req.getParams(), false);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("mode", "enter"));
		params.add(new BasicNameValuePair("fototime", String.valueOf(photo.getId())));
		params.add(new BasicNameValuePair("rkm", mRkm));
		req.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		HttpResponse res = sHttpClient.execute(req);
		res.getEntity().consumeContent(); // frees the pooled connection
		if (res.getStatusLine().getStatusCode() != 302) {
			// NOTE 302 が返れば成功
			throw new IOException();
		}
	}
	
	/**
	 * Follow and unfollow post the same form to the target user's follow/edit path and differ only
	 * in the update value; unlike the delete and vote posts, success here is a plain 200.
	 */
	public void followUser(String name) throws IOException {
		Uri followUri = BASE.buildUpon()
				.appendPath(name).appendPath("follow").appendPath("edit").build();
		Log.d(TAG, String.format("follow: %s: uri: %s", name, followUri.toString()));
		HttpPost req = new HttpPost(followUri.toString());
		HttpClientParams.setRedirecting(req.getParams(), false);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("mode", "enter"));
		params.add(new BasicNameValuePair("name", name));
		params.add(new BasicNameValuePair("rkm", mRkm));
		params.add(new BasicNameValuePair("update", "follow"));
		req.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		HttpResponse res = sHttpClient.execute(req);
		res.getEntity().consumeContent(); // frees the pooled connection
		if (res.getStatusLine().getStatusCode() != 200) {
			throw new IOException();
		}
	}

	public void unfollowUser(String name) throws IOException {
		Uri followUri = BASE.buildUpon()
				.appendPath(name).appendPath("follow").appendPath("edit").build();
		Log.d(TAG, String.format("unfollow: %s: uri: %s", name, followUri.toString()));
		HttpPost req = new HttpPost(followUri.toString());
		HttpClientParams.setRedirecting(req.getParams(), false);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("mode", "enter"));
		params.add(new BasicNameValuePair("name", name));
		params.add(new BasicNameValuePair("rkm", mRkm));
		params.add(new BasicNameValuePair("update", "unfollow"));
		req.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		HttpResponse res = sHttpClient.execute(req);
		res.getEntity().consumeContent(); // frees the pooled connection
		if (res.getStatusLine().getStatusCode() != 200) {
			throw new IOException();
		}
	}
	
	/**
	 * Fetches the token once and caches it in mRks; addStar and setRkm clear the cache so a later
	 * call fetches it again.
	 */
	public String getRks() throws IOException {
		if (mRks == null) {
			HttpResponse res = request(new HttpGet("http://s.hatena.ne.jp/entries.json"));
			try {
				mRks = parseJSON(res.getEntity().getContent()).getString("rks");
			} catch (JSONException e) {
				e.printStackTrace();
				throw new IOException();
			}
			return mRks;
		} else {
			return mRks;
		}
	}
	
	public String getUsername() {
		return mUsername;
	}
	public void setUsername(String username) {
		mUsername = username;
	}

	public void setRandomkey(String randomkey) {
		mRandomkey = randomkey;
	}
	/**
	 * A new rkm invalidates the cached star token.
	 */
	public void setRkm(String rkm) {
		mRkm = rkm;
		mRks = null;
	}

	/**
	 * Reads the whole body as UTF-8, joins the lines with newlines and closes the reader even when
	 * reading fails; a body that is not one JSON object throws JSONException.
	 */
	protected JSONObject parseJSON(InputStream input) throws JSONException, IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(input, "UTF-8"));
		StringBuilder body = new StringBuilder();
		String line;
		try {
			while ((line = br.readLine()) != null) {
				body.append(line).append("\n");
			}
		} finally {
			br.close();
		}
		return new JSONObject(body.toString());
	}
}
