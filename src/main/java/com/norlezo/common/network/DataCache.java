/*
 * Keeps downloaded URL bodies, feeds, bitmaps, the app manifest and the ad strategy as files in
 * one cache directory, each named from its URL or app id by cacheFileName under a shared prefix.
 * Most cached retrieve methods first judge the existing file's staleness and delete it if stale.
 * They then refetch through the DataSource, or a plain HttpURLConnection, by copying the stream
 * into the file in 4 KB chunks, and return a FileInputStream over that file for the caller to
 * close. Staleness comes from file age, calendar day, a per-group TTL held by the app, or the
 * DataSource's cached date. The flag methods store the found manifest or ad strategy path in
 * fields that their getters read back.
 */
package com.norlezo.common.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.norlezo.common.utility.DateUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class DataCache {
	/**
	 * Status codes returned by the flag methods; of these, retrieveCachedManifestFlag can return
	 * NO_CACHE, UNUSED_CACHE_EXISTS, CACHE_OK and CACHE_OK_EXPIRED_COOKIE, while
	 * RETRIEVE_SESSION_VARS is not returned by any method here.
	 */
	public final static int NO_CACHE = 0;
	public final static int UNUSED_CACHE_EXISTS = 1;
	public final static int CACHE_OK_EXPIRED_COOKIE = 2;
	public final static int CACHE_OK = 3;
	public final static int RETRIEVE_SESSION_VARS = 4;	
	/**
	 * Every file this class writes starts with this prefix, which is how cleanupCache and
	 * clearCache tell its files apart from others in the directory.
	 */
	private final static String CACHE_PREFIX = "NS+";
	private final static String TAG = "DataCache";
	public final static int MANIFEST_CACHE_LIMIT = 15;   // 15 minutes
	public final static int URL_CACHE_LIMIT = 15;   // 15 minutes
	public final static int URL_LONG_CACHE_LIMIT = 240;   // 4 hours
	
	private DataSource mDataSource;
	private File mCacheDir;
	/**
	 * Absolute manifest path set by retrieveCachedManifestFlag, or null when that call found no
	 * usable cache.
	 */
	private String mManifestCacheFile;
	/**
	 * Absolute ad strategy path set by retrieveCachedAdStrategyFlag, or null when it found none.
	 */
	private String mAdStrategyCacheFile;
	
	public DataCache(DataSource source, File cacheDir) {
		mDataSource = source;
		mCacheDir = cacheDir;
	}
	
	public File getCacheDir() {
		return mCacheDir;
	}
	
	public String getmManifestCacheFile() {
		return mManifestCacheFile;
	}
	
	 public static String cacheFileName(String url) {
		 String name = CACHE_PREFIX + (url.replace(':', '_').replace('?', '_').replace('/', '_'));
		 return name;
	 }
	 
	 private String cachePathName(String url) {
		 return mCacheDir + File.pathSeparator + cacheFileName(url);
	 }
	 
	 /**
	  * Removes every cached radar image regardless of age, matched by the prefixed name.
	  */
	 public void cleanupCachedImageFiles() {
			File[] cacheFiles = mCacheDir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					if (name.startsWith(CACHE_PREFIX + "RadarImage_")) {
						return true;
					}
					return false;
				}
            });
			for (File file : cacheFiles) {
					file.delete();
			}
	 }
	 
	 
		 /**
		  * Age is measured from each file's last-modified time; 1000*60*60*24 is 86,400,000 ms,
		  * which still fits in an int.
		  */
		 public void cleanupCache() {
				File[] cacheFiles = mCacheDir.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						if (name.startsWith(CACHE_PREFIX)) {
							return true;
						}
						return false;
					}
	            });
				
				// listFiles returns null when the directory cannot be read, in which case nothing
				// is deleted.
				if(cacheFiles != null){
					for (File cacheFile : cacheFiles) {
						Date newDate = new Date();
						if((newDate.getTime() - cacheFile.lastModified()) > (1000*60*60*24)){
							Log.i(TAG, "delete now: OVER 24 hours "+newDate.getTime() + " - " + cacheFile.lastModified() + 
									" = " + (newDate.getTime() - cacheFile.lastModified()) + " > " + (1000*60*60*24) + " path " + cacheFile.getPath());
							cacheFile.delete();
						}else{
							Log.i(TAG, "SAVE: not over 24 hours "+newDate.getTime() + " - " + cacheFile.lastModified() + 
									" = " + (newDate.getTime() - cacheFile.lastModified()) + " > " + (1000*60*60*24) + " path " + cacheFile.getPath());
						}
						
					}
				}				
	 }
	
	 public void cleanURLFromCache(String url) {
		 File cacheFile = new File(mCacheDir, cacheFileName(url));
		 if (cacheFile.exists()) {
			 cacheFile.delete();
		 }		 
	 }
	 
	/**
	 * With clearManifest false, files whose name contains "_AppManifest" survive, while the ad
	 * strategy file and all URL and feed files are still deleted.
	 */
	public void clearCache(final boolean clearManifest) {
		File[] cacheFiles = mCacheDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if (name.startsWith(CACHE_PREFIX)) {
					return (clearManifest || name.indexOf("_AppManifest") == -1);
				}
				
				return false;
			}
        });				
		for (File cacheFile : cacheFiles) {
			cacheFile.delete();
		}
	}
	
	public InputStream retrieveUrl(String urlStr) {
		return retrieveUrl(urlStr, false);
	}
	
	/**
	 * Disables both the process-wide default ResponseCache and this connection's cache, so the
	 * body always comes from the server; the cookie header is sent only when asked, and the public
	 * overload never asks. Any failure is printed and yields null.
	 */
	private InputStream retrieveUrl(String urlStr, boolean isNSCookieAuthorized) {
		InputStream content = null;
		try {
			URL url = new URL(urlStr);
			ResponseCache.setDefault(null);
			HttpURLConnection con = (HttpURLConnection)url.openConnection();
			con.setUseCaches(false);
			if (isNSCookieAuthorized) {
				con.setRequestProperty("Cookie", mDataSource.getCookie());
			}
			con.connect();
			content = con.getInputStream();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return content;
	}
	
	/**
	 * Returns true only for a file that exists and is at most URL_CACHE_LIMIT minutes old by its
	 * modified time; 1000*60*15 is 900,000 ms.
	 */
	public boolean isURLDataCacheValid(String urlStr) {
		boolean isValid = true;
		try {
			File cacheFile = new File(mCacheDir, cacheFileName(urlStr));
			if (cacheFile.exists()) {				
				Date newDate = new Date();
				if ((newDate.getTime() - cacheFile.lastModified()) > (1000*60*URL_CACHE_LIMIT)) { // stale if older than 15 minutes
					isValid = false;
				} 	
			} else {
				isValid = false; // doesn't exist
			}			
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return isValid;
	
	}

	public InputStream retrieveCachedUrl(String urlStr, int minutesToCache) {
		String groupIdControllingTimeout = null;
		return retrieveCachedUrl(urlStr, minutesToCache, groupIdControllingTimeout);
	}

	/**
	 * A null group uses the file's age against minutesToCache; a non-null group instead looks up
	 * that group's TTL in the app's map.
	 */
	public InputStream retrieveCachedUrl(String urlStr, int minutesToCache, String groupIdControllingTimeout) {
		InputStream in = null;
		try {
			File cacheFile = new File(mCacheDir, cacheFileName(urlStr));
			if (cacheFile.exists()) {	
				Date newDate = new Date();
				boolean shouldDeleteCachedFile = false;
				boolean cacheBasedOnSpecifiedTimeOut = false; 
				if (groupIdControllingTimeout == null) {
					cacheBasedOnSpecifiedTimeOut = true;
				}				
				if (cacheBasedOnSpecifiedTimeOut) {
					// The 1000L literal keeps this in long arithmetic, so large limits such as 240
					// minutes (14,400,000 ms) cannot overflow.
					if ((newDate.getTime() - cacheFile.lastModified()) > (1000L*60*minutesToCache)) { // stale if older than "minutesToCache" minutes	
						shouldDeleteCachedFile = true;
					} 
				} else {
					// The TTL entry is an absolute point in time, not a duration: once the current
					// time passes it the file is stale whatever its age, and a group with no entry
					// always counts as stale.
					if (mDataSource.getApp().getRssChannelTTL().get(groupIdControllingTimeout) != null) {
						long now = new Date().getTime();
						long timeToUseAgeForStaleness = mDataSource.getApp().getRssChannelTTL().get(groupIdControllingTimeout).toMillis(false);
						if (now > timeToUseAgeForStaleness) {
							shouldDeleteCachedFile = true;
						}
					} else {
						shouldDeleteCachedFile = true; // delete cached file if rss channel has no TTL
					}
				}
					
				if (shouldDeleteCachedFile) {
					cacheFile.delete(); // cache is stale so delete cache file
					// Dropping the group's TTL after deleting means the next call for that group
					// finds no entry until the app sets a new one.
					if (groupIdControllingTimeout != null) {
						mDataSource.getApp().removeChannelTTL(groupIdControllingTimeout);
					}
				}
			}

			if (!cacheFile.exists()) {
				Log.i(TAG, "retrieveCachedUrl does NOT exist, retrieve & create");
				InputStream inStream = null;
				FileOutputStream outStream = null;
				try {
					// If retrieveUrl failed it returned null, the read below throws, and the catch
					// removes the empty file.
					inStream = retrieveUrl(urlStr);
					cacheFile.createNewFile();
					outStream = new FileOutputStream(cacheFile);
					byte[] b = new byte[4096];
					int read;
					while ((read = inStream.read(b)) > 0) {
						outStream.write(b, 0, read);
					}
					outStream.flush();
				} catch (Exception e) {
					e.printStackTrace();		
					Log.i(TAG,"retrieveCachedURL inputstream reading error: "+e.getMessage());
					// Nothing, or only part, was fetched: no cache file is kept, and null is
					// returned.
					cacheFile.delete();
				}
				finally {
					try {
						inStream.close();
						inStream = null;
					} catch (Exception e){ }
					try {
						outStream.close();	
					} catch (Exception e){ }
				}
			} 
			
			in = new FileInputStream(cacheFile);		
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG,"*** unhandled exception: "+e.toString());
		}		
		return in;
	}
	
	private boolean isSameDay(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(date1);
        cal2.setTime(date2);
        boolean sameDay = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                          cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
        return sameDay;
}
	/**
	 * Without a group, freshness is decided only by the daily flag or the fixed five-minute limit
	 * in the overload below.
	 */
	public InputStream retrieveCachedFeed(String urlStr, boolean authenticateUsingNSCookie, boolean refreshEveryDay) {
		String groupIdControllingTimeout = null;
		return retrieveCachedFeed(urlStr, authenticateUsingNSCookie, refreshEveryDay, groupIdControllingTimeout);
	}
	
	/**
	 * Checks run in this order: a daily refresh wins over everything, then a null group means a
	 * fixed five-minute age limit, and otherwise the group's TTL applies as in retrieveCachedUrl.
	 */
	public InputStream retrieveCachedFeed(String urlStr, boolean authenticateUsingNSCookie, boolean refreshEveryDay,
			String groupIdControllingTimeout) {
		InputStream in = null;
		try {
			File cacheFile = new File(mCacheDir, cacheFileName(urlStr));
			if (cacheFile.exists()) {	
				Date newDate = new Date();
				boolean shouldDeleteCachedFile = false;
				boolean cacheBasedOnSpecifiedTimeOut = false; 
				if (groupIdControllingTimeout == null) {
					cacheBasedOnSpecifiedTimeOut = true;
				}				
				if (refreshEveryDay) { // is feed limited to daily refresh?
					// isSameDay compares year and day of year in the default time zone, so a file
					// written at 23:50 is stale at 00:10, only twenty minutes later.
					if (!isSameDay(newDate, new Date(cacheFile.lastModified()))) { // stale if not from today
						shouldDeleteCachedFile = true;
					}
				} else if (cacheBasedOnSpecifiedTimeOut) {
					if ((newDate.getTime() - cacheFile.lastModified()) > (1000L*60*5)) { // stale if older than 5 minutes	
						shouldDeleteCachedFile = true;
					} 
				} else {
					if (mDataSource.getApp().getRssChannelTTL().get(groupIdControllingTimeout) != null) {
						long now = new Date().getTime();
						long timeToUseAgeForStaleness = mDataSource.getApp().getRssChannelTTL().get(groupIdControllingTimeout).toMillis(false);
						if (now > timeToUseAgeForStaleness) {
							shouldDeleteCachedFile = true;
						}
					} else {
						shouldDeleteCachedFile = true; // delete cached file if rss channel has no TTL
					}
				}
	
				if (shouldDeleteCachedFile) {
					cacheFile.delete(); // cache is stale so delete cache file
					if (groupIdControllingTimeout != null) {
						mDataSource.getApp().removeChannelTTL(groupIdControllingTimeout);
					}
				}
			}
			
			if (!cacheFile.exists()) {
				InputStream inStream = null;
				FileOutputStream outStream = null;
				try {
					// Unlike retrieveCachedUrl, the fetch goes through the DataSource and can
					// carry its cookie for authenticated feeds.
					inStream = mDataSource.retrieveFeed(urlStr, authenticateUsingNSCookie);
					cacheFile.createNewFile();
					outStream = new FileOutputStream(cacheFile);
					byte[] b = new byte[4096];
					int read;
					while ((read = inStream.read(b)) > 0) {
						outStream.write(b, 0, read);
					}
					outStream.flush();
				} catch (Exception e) {
					// Nothing, or only part, was fetched: no cache file is kept, and null is
					// returned.
					cacheFile.delete();
				}
				finally {
					try {
						inStream.close();
						inStream = null;
					} catch (Exception e){}
					try {
						outStream.close();
					} catch (Exception e){}
				}
			}
			in = new FileInputStream(cacheFile);			
		} catch (Exception e) {
			Log.e(TAG,"*** unhandled exception: "+e.toString());
		}
		
		return in;
	}
	
	/**
	 * Returns whatever is on disk with no age check and never fetches; null when no file exists
	 * for the URL.
	 */
	public InputStream retrieveCachedFeedNoRefresh(String urlStr) {
		InputStream in = null;
		try {
			File cacheFile = new File(mCacheDir, cacheFileName(urlStr));
			if (cacheFile.exists()) {
				in = new FileInputStream(cacheFile);			
			} 
		} catch (Exception e) {
			Log.e(TAG,"*** unhandled exception: "+e.toString());
		}
		
		return in;
	}

	/**
	 * Images use the four-hour URL_LONG_CACHE_LIMIT; a decode that throws or runs out of memory
	 * yields null, and the stream is closed either way.
	 */
	public Bitmap retrieveCachedBitmap(String urlStr) {
		InputStream in = retrieveCachedUrl(urlStr, URL_LONG_CACHE_LIMIT);
		if (in == null) {
			return null;
		}
		
		Bitmap bm = null;
		try {
			bm = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			 // nothing to do
		} catch (OutOfMemoryError err) {
			// do nothing
		} finally {
			try {
				in.close();
			} catch (Exception e) {
				// do nothing
			}
		}
		
		return bm;
	}
	
	/**
	 * The DataSource is told whether a cached copy already exists. A null stream with a prior path
	 * returns that path. A null stream with no prior path still returns this cache file's path,
	 * whether or not the file exists.
	 */
	public String cacheAdStrategyResult(String device_id, String app_id, String adStrategyLastResultFile) {
		File cacheFile = new File(mCacheDir, cacheFileName(app_id+"_AdStrategy"));
		String adStrategyResultFile = cacheFile.getAbsolutePath();

		InputStream inStream = null;
		FileOutputStream outStream = null;
		try {
			inStream = mDataSource.retrieveAdStrategy(device_id, app_id, cacheFile.exists());
			if (adStrategyLastResultFile != null && inStream == null) {
				 // nothing retrieved, so use file from prior session
				adStrategyResultFile = adStrategyLastResultFile;
			} else if (inStream != null) {				
				// Deleting and recreating means the copy below always starts from an empty file.
				if (cacheFile.exists()) {
					cacheFile.delete(); // cache is stale so delete cache file
				}				

				cacheFile.createNewFile();
				outStream = new FileOutputStream(cacheFile);
				byte[] b = new byte[4096];
				int read;
				while ((read = inStream.read(b)) > 0) {
					outStream.write(b, 0, read);
				}
				outStream.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Only part was fetched: no cache file is kept, so the next start fetches again.
			cacheFile.delete();
		}
		finally {
			try {
				inStream.close();
				inStream = null;
			}
			catch (Exception e){ }
			try {
				outStream.close();
			}
			catch (Exception e) { }
		}
		return adStrategyResultFile;
	}
	
	/**
	 * Falls back to the prior session's file only for a when-modified request, where a null stream
	 * is taken as nothing new; otherwise a null stream leaves the existing file and path as they
	 * are.
	 */
	public String cacheManifestResult(String device_id, String app_id, boolean whenModified, boolean presetSessionVars, String lastResultFile) {
		File cacheFile = new File(mCacheDir, cacheFileName(app_id+"_AppManifest"));
		String resultFile = cacheFile.getAbsolutePath();

		InputStream inStream = null;
		FileOutputStream outStream = null;
		try {
			inStream = mDataSource.retrieveManifest(device_id, app_id, whenModified, presetSessionVars);
			if (whenModified && lastResultFile != null && inStream == null) {
				 // nothing retrieved, so use file from prior session
				resultFile = lastResultFile;
			} else if (inStream != null) {				
				if (cacheFile.exists()) {
					cacheFile.delete(); // cache is stale so delete cache file
				}
				
				cacheFile.createNewFile();
				outStream = new FileOutputStream(cacheFile);
				byte[] b = new byte[4096];
				int read;
				while ((read = inStream.read(b)) > 0) {
					outStream.write(b, 0, read);
				}
				outStream.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Only part was fetched: no cache file is kept, so the next start fetches again.
			cacheFile.delete();
		}
		finally {
			try {
				inStream.close();
				inStream = null;
			}
			catch (Exception e){ }
			try {
				outStream.close();
			}
			catch (Exception e) { }
		}
		return resultFile;
	}
	/**
	 * Does no age check: the file just has to exist while the DataSource holds a cached date,
	 * giving only CACHE_OK or NO_CACHE.
	 */
	public int retrieveCachedAdStrategyFlag(String appId) {
		int cache = NO_CACHE;
		
		mAdStrategyCacheFile = null;
		File cacheFile = new File(mCacheDir, cacheFileName(appId+ "_AdStrategy"));
		if (cacheFile.exists() && mDataSource.getCachedDate() != null ) {

			cache = CACHE_OK;
			mAdStrategyCacheFile = cacheFile.getAbsolutePath();

		} 

		return cache;
	}
	
	/**
	 * Freshness is measured from the DataSource's cached date, not the file's modified time. For
	 * example, a cached date 10 minutes old gives CACHE_OK and 20 minutes gives
	 * UNUSED_CACHE_EXISTS, and in both cases the path is recorded.
	 */
	public int retrieveCachedManifestFlag(String appId) {
		int cache = NO_CACHE;
		
		mManifestCacheFile = null;
		File cacheFile = new File(mCacheDir, cacheFileName(appId+ "_AppManifest"));
		if (cacheFile.exists() && mDataSource.getCachedDate() != null ) {
			cache = UNUSED_CACHE_EXISTS;
			try {
				mManifestCacheFile = cacheFile.getAbsolutePath();
				Date newDate = new Date();
				long refreshDateMllis = mDataSource.getCachedDate().toMillis(false);
				if ((newDate.getTime() - refreshDateMllis) > (1000*60*MANIFEST_CACHE_LIMIT)) { // "stale" if older than 15 minutes
					cache = UNUSED_CACHE_EXISTS;
				} else {
					cache = CACHE_OK;
				} 
		
			} catch (Exception dateException) {
				Log.i(TAG, "Problem trying to check cached date against current time: "+dateException.getMessage());
				cache = NO_CACHE;
				mManifestCacheFile = null;
			}
		} 
		// A fresh manifest with an expired cookie is reported separately, so the caller can renew
		// the session without refetching.
		if (cache == CACHE_OK && mDataSource.isCookieExpired()) {
			cache = CACHE_OK_EXPIRED_COOKIE;
		}

		return cache;
	}
	
	/**
	 * Session state lives in the "NS_AppManifest_cookie" preferences. A cache file without a
	 * non-empty cached_date there is discarded and fetched again with both when-modified and
	 * session-var presetting on.
	 */
	public InputStream retrieveCachedManifest(String device_id, String app_id, int minCacheTimeout, Context androidCntx) {

		InputStream in = null;
		try {
			SharedPreferences settings = androidCntx.getSharedPreferences("NS_AppManifest_cookie", Context.MODE_PRIVATE);
			File cacheFile = new File(mCacheDir, cacheFileName(app_id+ "_AppManifest"));
			if (cacheFile.exists() && StringUtils.isNotEmpty(settings.getString("cached_date", ""))) {				
				Date newDate = new Date();
				if (settings.getString("expiration",null) != null) {
					// parsed expiration is not used at this time
					DateUtility.getTimeFrom3339DateString(settings.getString("expiration",null));
				}

				// Staleness here uses the file's modified time against minCacheTimeout, unlike
				// retrieveCachedManifestFlag, which uses the cached date.
				if ((newDate.getTime() - cacheFile.lastModified()) > (1000L*60*minCacheTimeout)) { // stale if older than minCacheTimeout minutes	
					
					cacheFile.delete(); // cache is stale so delete cache file
					// delete cookie
					SharedPreferences.Editor editor = settings.edit();
					editor.remove("cookie");
					editor.remove("expiration");
					editor.remove("last_modified");
					editor.remove("cached_date");
					editor.remove("x-belvilia-authtoken");
					editor.commit();	
				} else {
					// A fresh cache restores the saved session variables into the DataSource
					// instead of contacting the server.
					mDataSource.loadSessionVariables(settings);
				} 
			} else {
				if (cacheFile.exists()) {
					cacheFile.delete(); // no cached date, so delete cache file
				}
			}
		
			if (!cacheFile.exists()) {
				InputStream inStream = null;
				FileOutputStream outStream = null;
				try {
					inStream = mDataSource.retrieveManifest(device_id, app_id, true, true);
					cacheFile.createNewFile();

					outStream = new FileOutputStream(cacheFile);
					byte[] b = new byte[4096];
					int read;
					while ((read = inStream.read(b)) > 0) {
						outStream.write(b, 0, read);
					}
					outStream.flush();
				} catch (Exception e) {
					// Nothing, or only part, was fetched: no cache file is kept, and null is
					// returned.
					cacheFile.delete();
				}
				finally {
					try {
						inStream.close();
						inStream = null;
					}
					catch (Exception e){ }
					try {
						outStream.close();
					}
					catch (Exception e) { }
				}
			}
			in = new FileInputStream(cacheFile);					
		}
		catch (Exception e) {
			Log.e(TAG,"*** unhandled exception: "+e.toString());
		}		
		return in;
	}

	/**
	 * Holds the path recorded by the latest retrieveCachedAdStrategyFlag call, or null.
	 */
	public String getAdStrategyCacheFile() {
		return mAdStrategyCacheFile;
	}
}
