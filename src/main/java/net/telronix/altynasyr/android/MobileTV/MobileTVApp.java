/*
 * Holds app-wide state for a channel-list client: an icon scale taken from display density, the
 * stored aspect ratio and language, the current channel list, and listeners told when a load ends.
 * loadChannels starts a background thread that first resolves a client id (from memory, from
 * preferences, or by registering with the server), then fetches the channel list JSON. That thread
 * builds new ChannelInfo entries, carries over already loaded bitmaps by stream, and swaps the
 * list under a write lock. Every load ends in loadChannelFinish, which notifies registered
 * listeners under listenerLock. Readers get a fresh list from getChannelList, while
 * updateImageForChannel writes icons into the live list.
 */
package net.telronix.altynasyr.android.MobileTV;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.telronix.altynasyr.android.MobileTV.app.AppServerDataListener;
import net.telronix.altynasyr.android.MobileTV.app.AspectRatio;
import net.telronix.altynasyr.android.MobileTV.app.ChannelLoadStatus;
import net.telronix.altynasyr.android.MobileTV.app.ChannelLoadType;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileTVApp extends Application {

	private static final String TAG = "MobileTV.App";
	
	public static final String SERVER_BASE_URL = "http://media-server.example/";
	/**
	 * Guards listeners; the register and unregister threads and the notification loop all take it.
	 */
	private final ReentrantLock listenerLock = new ReentrantLock();
	/**
	 * Held by a running LoadChannelsRunnable for its whole run, which makes loadChannels skip
	 * starting another load meanwhile.
	 */
	private final ReentrantLock loadChannelLock = new ReentrantLock();
	/**
	 * One of 1, 2 or 3, set in onCreate; it chooses which icon key is read from each channel's
	 * JSON.
	 */
	private int screenFactor = 1;
	/**
	 * Starts empty and is replaced wholesale by each load that parses its channel array; reads and
	 * writes go through channelListLock.
	 */
	private List<ChannelInfo> channelList = new ArrayList<ChannelInfo>();
	/**
	 * Set only when a load returns at least one channel.
	 */
	private long channelLastLoadTime = 0;
	private ReadWriteLock channelListLock = new ReentrantReadWriteLock();
	private List<AppServerDataListener> listeners = new ArrayList<AppServerDataListener>();
	/**
	 * Null until a load resolves an id, either from preferences or by registering with the server.
	 */
	private String clientID;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(TAG, "onCreate {");
		int factor;
		// Icon scale picked from the display density (160 dpi = 1x)
		double density = getResources().getDisplayMetrics().densityDpi / (double) DisplayMetrics.DENSITY_DEFAULT;
		// Density is densityDpi / 160; for example 240 dpi gives 1.5 and factor 2, 320 gives 2.0
		// and factor 2, 480 gives 3.0 and factor 3, 213 gives about 1.33 and factor 1. Anything
		// above 2.4 maps to 3.
		if (density > 1.4 && density <= 2.4) {
			factor = 2;
		} else if (density > 2.4 && density <= 3.4) {
			factor = 3;
		} else if (density > 3.4) {
			factor = 3;
		} else {
			factor = 1;
		}
		screenFactor = factor;
		Log.d(TAG, String.format("Factor %s", factor));
		Log.v(TAG, "} onCreate");
	}

	public int getScreenFactor() {
		return screenFactor;
	}
	
	/**
	 * valueOf needs the stored string to match a constant name exactly, or it throws; FIT is used
	 * when nothing has been saved.
	 */
	public AspectRatio getAspectRatio() {
		SharedPreferences settings = getSharedPreferences(
				getString(R.string.preference_file_name),
				Context.MODE_PRIVATE);
		return AspectRatio.valueOf(settings.getString("aspect_ratio", AspectRatio.FIT.toString()));
	}

	/**
	 * Stores the toString form so getAspectRatio can read it back with valueOf; apply writes the
	 * preference asynchronously.
	 */
	public void saveAspectRatio(AspectRatio aspectRatio) {
		Log.d(TAG, String.format("Saving Aspect Ratio: %s", aspectRatio));
		SharedPreferences settings = getSharedPreferences(
				getString(R.string.preference_file_name),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("aspect_ratio", aspectRatio.toString());
		editor.apply();
	}
	
	public String getLang() {
		SharedPreferences settings = getSharedPreferences(
				getString(R.string.preference_file_name),
				Context.MODE_PRIVATE);
		return settings.getString("lang", "tm");
	}

	/**
	 * Switches the locale of the app's resources right away, then persists the code so getLang
	 * returns it on later starts.
	 */
	public void saveLang(String lang) {
		Log.d(TAG, String.format("Saving Lang: %s", lang));
		Locale myLocale = new Locale(lang);
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = myLocale;
		res.updateConfiguration(conf, dm);
		SharedPreferences settings = getSharedPreferences(
				getString(R.string.preference_file_name),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("lang", lang);
		editor.apply();
	}
	
	/**
	 * Builds a new list from new ChannelInfo(i) for each entry while holding the read lock, so the
	 * returned list is the caller's to change and a concurrent reload cannot swap channelList
	 * mid-iteration.
	 */
	public List<ChannelInfo> getChannelList() {
		List<ChannelInfo> list = new ArrayList<ChannelInfo>();
		channelListLock.readLock().lock();
		try {
		for (ChannelInfo i: channelList) {
			list.add(new ChannelInfo(i));
		}
		} finally {
			channelListLock.readLock().unlock();
		}
		return list;
	}

	public String getClientID() {
		return clientID;
	}
	
	/**
	 * The add runs on a new thread, so it may land after this returns, and a load that finishes
	 * first will not call this listener.
	 */
	public void register(AppServerDataListener listener) {
		Runnable r = new RegisterRunnable(listener);
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Runs on a new thread like register; ArrayList.remove drops only the first equal entry, so a
	 * listener registered twice stays once.
	 */
	public void unregister(AppServerDataListener listener) {
		Runnable r = new UnRegisterRunnable(listener);
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Returns at once if a load currently holds loadChannelLock. Here the lock is held only around
	 * starting the thread; the runnable takes it again for the real work.
	 */
	public void loadChannels(ChannelLoadType type) {
		if (loadChannelLock.isLocked()) {
			return;
		}
		if (loadChannelLock.tryLock()) {
			try {
				Runnable r = new LoadChannelsRunnable(type);
				Thread t = new Thread(r);
				t.start();
			} finally {
				loadChannelLock.unlock();
			}
		}
	}

	/**
	 * Called from the loader thread's finally, so listeners run on that background thread. Holding
	 * listenerLock during callbacks makes pending register and unregister threads wait until
	 * notification is done.
	 */
	private void loadChannelFinish(ChannelLoadStatus result) {
		listenerLock.lock();
		try {
			for (AppServerDataListener listener: listeners) {
				listener.onChannelLoadFinished(result);
			}
		} finally {
			listenerLock.unlock();
		}
	}
	
	/**
	 * ArrayList allows duplicates, so registering the same listener twice gives it two callbacks
	 * per load.
	 */
	private class RegisterRunnable implements Runnable {
		
		private final AppServerDataListener listener;
		
		private RegisterRunnable(AppServerDataListener listener) {
			this.listener = listener;
		}

		@Override
		public void run() {
			listenerLock.lock();
			try {
				boolean result = listeners.add(listener);
				Log.d(TAG, String.format("Listener register %s result: %s", listener, result));
			} finally {
				listenerLock.unlock();
			}
		}
		
	}

	private class UnRegisterRunnable implements Runnable {
		
		private final AppServerDataListener listener;
		
		private UnRegisterRunnable(AppServerDataListener listener) {
			this.listener = listener;
		}

		@Override
		public void run() {
			listenerLock.lock();
			try {
				boolean result = listeners.remove(listener);
				Log.d(TAG, String.format("Listener unregister %s result: %s", listener, result));
			} finally {
				listenerLock.unlock();
			}
		}
		
	}

	private class LoadChannelsRunnable implements Runnable {

		private final ChannelLoadType type;

		private LoadChannelsRunnable(ChannelLoadType type) {
			this.type = type;
		}

		@Override
		public void run() {
			InputStream in = null;
			// Any exception before a server status is parsed leaves this value, so listeners hear
			// ERROR_CONNECTION.
			ChannelLoadStatus result = ChannelLoadStatus.ERROR_CONNECTION;
			loadChannelLock.lock();
			try {
				String cid = clientID;
				Log.d(TAG, "Loading channels, cid = " + cid);
				// Resolves the id only once per process: after it is set in clientID, later loads
				// skip preferences and the server calls.
				if (cid == null) {
					String currentAppVersion = getAppVersion();
					SharedPreferences settings = getSharedPreferences(
							getString(R.string.preference_file_name),
							Context.MODE_PRIVATE);
					cid = settings.getString("client_id", null);
					Log.d(TAG, "CID in prefs " + cid);
					String appVersion = settings.getString("app_version", null);
					// No stored id: register with the server, and only on success store the id and
					// the current version together.
					if (cid == null) {
						cid = getCID(currentAppVersion);
						if (cid != null) {
							appVersion = currentAppVersion;
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("client_id", cid);
							editor.putString("app_version", appVersion);
							editor.apply();
							clientID = cid;
						}
					} else {
						// A stored id whose saved version differs from, or lacks, the running
						// version: report the new version, and save it only if the server answers
						// OK, so a failed report is retried on the next load.
						if (!currentAppVersion.equals(appVersion)) {
							if (updateAppVersion(cid, currentAppVersion)) {
								appVersion = currentAppVersion;
								SharedPreferences.Editor editor = settings.edit();
								editor.putString("app_version", appVersion);
								editor.apply();
							}
						}
					}
					clientID = cid;
				}
				// No id from memory, preferences or registration; the return still runs finally,
				// so listeners are told ERROR_ID and the lock is released.
				if (cid == null) {
					Log.d(TAG, "cid is null, setting error id");
					result = ChannelLoadStatus.ERROR_ID;
					return;
				}
				URL url = new URL(SERVER_BASE_URL + "channel_list.json?"
						+ "cid=" + cid);
				URLConnection connection = url.openConnection();
				// Content length is -1 when unknown, hence Math.max when sizing the builder.
				int totalSize = connection.getContentLength();
				in = connection.getInputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in, "UTF-8"), 2 * 1024);
				StringBuilder builder = new StringBuilder(Math.max(totalSize, 0));
				String line;
				// readLine drops line breaks; joining the lines is harmless for JSON.
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				in.close();
				in = null;
				JSONObject json = new JSONObject(builder.toString());
				String status = json.getString("status");
				// The result is set before the channel array is parsed, so a later JSON error
				// still reports the server's status, not ERROR_CONNECTION. Any unrecognised status
				// counts as ERROR_TEMP_UNAVAILABLE. Channels are parsed whatever the status is.
				if ("OK".equals(status)) {
					result = ChannelLoadStatus.OK;
				} else if ("WARN_NOT_LTE".equals(status)) {
					result = ChannelLoadStatus.WARNING_NOT_LTE;
				} else if ("WARN_EXT".equals(status)) {
					result = ChannelLoadStatus.WARNING_EXT;
				} else if ("UNAVAIL".equals(status)) {
					result = ChannelLoadStatus.ERROR_TEMP_UNAVAILABLE;
				} else if ("ERROR_ID".equals(status)) {
					result = ChannelLoadStatus.ERROR_ID;
				} else if ("ERROR_NOT_SUBSCRIBED".equals(status)) {
					result = ChannelLoadStatus.ERROR_NOT_SUBSCRIBED;
				} else {
					result = ChannelLoadStatus.ERROR_TEMP_UNAVAILABLE;
				}
				JSONArray jsChannels = json.getJSONArray("channels");
				final int len;
				ChannelInfo channel;
				String name, stream, churl, iconURL, icoKey;
				boolean hd;
				len = jsChannels.length();
				final List<ChannelInfo> newChannels = new ArrayList<ChannelInfo>(len);
				for (int i = 0; i < len; i++) {
					JSONObject o = jsChannels.getJSONObject(i);
					name = o.getString("name");
					stream = o.getString("stream");
					churl = o.getString("url");
					icoKey = "icon";
					// For example, factor 2 reads "icon@2x" and factor 1 reads plain "icon"; a
					// missing key throws JSONException and abandons the whole load, leaving the
					// old list in place.
					if (getScreenFactor() != 1) {
						icoKey += "@" + getScreenFactor() + "x";
					}
					iconURL = o.getString(icoKey);
					// hd is optional and defaults to false; name, stream, url and the icon key are
					// required.
					hd = o.optBoolean("hd", false);
					channel = new ChannelInfo(stream, name, churl, iconURL, hd);
					newChannels.add(channel);
				}
				// An empty array still replaces channelList below but leaves channelLastLoadTime
				// unchanged.
				if (newChannels.size() > 0) {
					channelLastLoadTime = System.currentTimeMillis();
				}
				channelListLock.writeLock().lock();
				try {
					// keep already loaded icons for channels that are still listed
					for (final ChannelInfo ch: channelList) {
						if (ch.getBitmap() != null) {
							for (final ChannelInfo newCh: newChannels) {
								if (ch.getStream().equalsIgnoreCase(newCh.getStream())) {
									newCh.setBitmap(ch.getBitmap());
								}
							}
						}
					}
					channelList = newChannels;
				} finally {
					channelListLock.writeLock().unlock();
				}
			} catch (MalformedURLException mue) {
				Log.e(TAG, "Malformed URL Exception", mue);
			} catch (IOException ioe) {
				Log.e(TAG, "IO Exception", ioe);
			} catch (JSONException jsone) {
				Log.e(TAG, "JSON Exception", jsone);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException ioe) {
						Log.e(TAG, "IO Exception", ioe);
					}
				}
				// Listeners are notified before the lock is released, so no new load can start
				// until they have seen this result.
				loadChannelFinish(result);
				loadChannelLock.unlock();
			}
		}

	}

	/**
	 * Posts the platform, app version and device details as a UTF-8 form. It returns client_id
	 * only for HTTP 200 with status OK; any other status code, server status or exception yields
	 * null. The connection manager is shut down in finally on every path.
	 */
	private String getCID(String appVersion) {
		Log.d(TAG, "getCID {");
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(SERVER_BASE_URL + "mobile/register.json");
		String cid = null;
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        nameValuePairs.add(new BasicNameValuePair("platform", "android"));
	        nameValuePairs.add(new BasicNameValuePair("appVersion", appVersion));
	        nameValuePairs.add(new BasicNameValuePair("device", Build.DEVICE));
	        nameValuePairs.add(new BasicNameValuePair("model", Build.MODEL));
	        nameValuePairs.add(new BasicNameValuePair("manufacturer", Build.MANUFACTURER));
	        nameValuePairs.add(new BasicNameValuePair("release", Build.VERSION.RELEASE));
	        nameValuePairs.add(new BasicNameValuePair("density", Integer.toString(getResources().getDisplayMetrics().densityDpi)));
	        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == 200) {
				HttpEntity httpEntity = httpResponse.getEntity();
				InputStream in = httpEntity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in, "UTF-8"), 2 * 1024);
				// getContentLength is -1 when unknown, so the cast and max give a capacity of 0 in
				// that case.
				StringBuilder builder = new StringBuilder((int)Math.max(httpEntity.getContentLength(), 0));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				in.close();
				JSONObject json = new JSONObject(builder.toString());
				Log.i(TAG, String.format("mobile/register.json response: %s", json));
				String status = json.getString("status");
				if ("OK".equals(status)) {
					cid = json.getString("client_id");
				}
			}
		} catch (UnsupportedEncodingException uee) {
			Log.e(TAG, "Unsupported Encoding Exception", uee);
		} catch (ClientProtocolException cpe) {
			Log.e(TAG, "Client Protocol Exception", cpe);
		} catch (IOException ioe) {
			Log.e(TAG, "IO Exception", ioe);
		} catch (JSONException jsone) {
			Log.e(TAG, "JSON Exception", jsone);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		Log.d(TAG, "} getCID");
		return cid;
	}

	/**
	 * Same request and reading as getCID, plus the client id; it returns true only for HTTP 200
	 * with status OK, and false on any other answer or exception.
	 */
	private boolean updateAppVersion(String clientID, String appVersion) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(SERVER_BASE_URL + "mobile/update.json");
		boolean result = false;
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        nameValuePairs.add(new BasicNameValuePair("platform", "android"));
	        nameValuePairs.add(new BasicNameValuePair("client_id", clientID));
	        nameValuePairs.add(new BasicNameValuePair("appVersion", appVersion));
	        nameValuePairs.add(new BasicNameValuePair("device", Build.DEVICE));
	        nameValuePairs.add(new BasicNameValuePair("model", Build.MODEL));
	        nameValuePairs.add(new BasicNameValuePair("manufacturer", Build.MANUFACTURER));
	        nameValuePairs.add(new BasicNameValuePair("release", Build.VERSION.RELEASE));
	        nameValuePairs.add(new BasicNameValuePair("density", Integer.toString(getResources().getDisplayMetrics().densityDpi)));
	        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == 200) {
				HttpEntity httpEntity = httpResponse.getEntity();
				InputStream in = httpEntity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in, "UTF-8"), 2 * 1024);
				StringBuilder builder = new StringBuilder((int)Math.max(httpEntity.getContentLength(), 0));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				in.close();
				JSONObject json = new JSONObject(builder.toString());
				Log.i(TAG, String.format("mobile/update.json response: %s", json));
				String status = json.getString("status");
				result = "OK".equals(status);
			}
		} catch (UnsupportedEncodingException uee) {
			Log.e(TAG, "Unsupported Encoding Exception", uee);
		} catch (ClientProtocolException cpe) {
			Log.e(TAG, "Client Protocol Exception", cpe);
		} catch (IOException ioe) {
			Log.e(TAG, "IO Exception", ioe);
		} catch (JSONException jsone) {
			Log.e(TAG, "JSON Exception", jsone);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * Any failure becomes an unchecked exception; inside LoadChannelsRunnable it passes the catch
	 * blocks, though its finally still notifies listeners and releases the lock.
	 */
	public String getAppVersion() {
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			return pInfo.versionName;
		} catch (Exception ex) {
			throw new RuntimeException("Error getting version", ex);
		}
	}

	/**
	 * Sets the bitmap on every live entry whose stream matches ignoring case, under the write
	 * lock; stream must not be null. Bitmaps set here survive the next reload through the
	 * carry-over in LoadChannelsRunnable.
	 */
	public void updateImageForChannel(String stream, Bitmap icon) {
		channelListLock.writeLock().lock();
		try {
			for (ChannelInfo ch: channelList) {
				if (stream.equalsIgnoreCase(ch.getStream())) {
					ch.setBitmap(icon);
				}
			}
		} finally {
			channelListLock.writeLock().unlock();
		}
		
	}
}
