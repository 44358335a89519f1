/*
 * Backs a channel list view in which each row shows a channel's name and icon, reusing row views
 * through a holder kept in the view tag. The superclass holds the name strings while the channels
 * list holds the matching ChannelInfo objects, and clear and add update both so one position
 * indexes each. When a channel has no bitmap yet, getView shows a placeholder and starts a thread.
 * That thread downloads the icon into the app's files directory, decodes it, stores it on the
 * channel and the app, and posts it to the row on the UI thread.
 */
package net.telronix.altynasyr.android.MobileTV;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class ChannelInfoAdapter extends ArrayAdapter<String> {
	private final Activity context;
	private final List<ChannelInfo> channels;
	private MobileTVApp app;
	private static final String TAG = "MobileTV.ChInfoAdapter";

	/**
	 * channels and channelNames must line up index by index, because the superclass counts rows by
	 * names while getView reads the channel at the same position.
	 */
	public ChannelInfoAdapter(Activity context, MobileTVApp app, List<ChannelInfo> channels, List<String> channelNames) {
		super(context, R.layout.rowlayout, channelNames);
		this.context = context;
		this.channels = channels;
		this.app = app;
	}
	
	@Override
	public void clear() {
		super.clear();
		channels.clear();
	}
	
	public void add(ChannelInfo info) {
		super.add(info.getName());
		channels.add(info);
	}

	static class ViewHolder {
		public ImageView image;
		public TextView label;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.rowlayout, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.image = (ImageView) rowView.findViewById(R.id.image);
			viewHolder.label = (TextView) rowView.findViewById(R.id.label);
			rowView.setTag(viewHolder);
		}

		ViewHolder holder = (ViewHolder) rowView.getTag();
		// position comes from the name list, so a channels list that is out of step with it either
		// throws here or shows the wrong channel.
		ChannelInfo ch = channels.get(position);
		holder.label.setText(ch.getName());
		if (ch.getBitmap() != null) {
			Log.d(TAG, "Already have Icon");
			holder.image.setImageBitmap(ch.getBitmap());
		} else {
			holder.image.setImageResource(R.drawable.channel_placeholder);
			// A new thread starts on every getView call for a channel without a bitmap, so a row
			// redrawn before its icon arrives starts another download.
			Runnable invoke = new ImageLoaderRunnable(holder.image, holder.label, ch);
			Thread thread = new Thread(invoke);
			thread.start();
		}

		return rowView;
	}
	
	class ImageLoaderRunnable implements Runnable {
		private final ImageView image;
		private final TextView label;
		private final ChannelInfo info;

		public ImageLoaderRunnable(ImageView image, TextView label, ChannelInfo ch) {
			this.image = image;
			this.label = label;
			this.info = ch;
		}
		
		@Override
		public void run() {
			try {
				final String stream = info.getStream();
				final long now = System.currentTimeMillis();
				// The stream value names the cache file, so a stream "abc" is cached as abc.png in
				// the files directory.
				String fileName = image.getContext().getFilesDir().getAbsolutePath() + "/" + stream + ".png";
				final File cachedFile = new File(fileName);
				// Download the icon when it is not cached yet or the cached copy is older than two days
				if (!cachedFile.exists() || now - cachedFile.lastModified() > (DateUtils.DAY_IN_MILLIS * 2)) {
					Log.d(TAG, String.format("Caching file: %s", cachedFile));
					URL url = new URL(info.getIconURL());
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(30000);
					conn.setReadTimeout(30000);
					conn.setInstanceFollowRedirects(true);
					conn.setUseCaches(true);
					InputStream cis = new BufferedInputStream(conn.getInputStream(), 10240);
					OutputStream fos = new BufferedOutputStream(new FileOutputStream(cachedFile, false));
					byte[] buffer = new byte[1024];
					int len;
					try {
						while ((len = cis.read(buffer)) != -1) {
							fos.write(buffer, 0, len);
							fos.flush();
						}
					} catch (IOException ioe) {
						// A download cut off partway must not stay cached as a fresh icon
						cachedFile.delete();
						throw ioe;
					} finally {
						fos.close();
						cis.close();
						conn.disconnect();
					}
				}

				// decodeFile returns null when the file is missing or not a valid image, and that
				// null is still stored on the channel and passed to the app.
				final Bitmap bmap = BitmapFactory.decodeFile(fileName);
				info.setBitmap(bmap);
				app.updateImageForChannel(info.getStream(), bmap);
				
				image.post(new Runnable() {
					public void run() {
						Log.d(TAG, "Setting image for " + stream + " in " + (System.currentTimeMillis() - now) + " ms");
						// An icon that didn't decode keeps the placeholder, and the row may have been
						// recycled for another channel meanwhile
						if (bmap != null && info.getName().equals(label.getText())) {
							image.setImageBitmap(bmap);
						} else {
							Log.i(TAG, "Image for " + stream + " is missing");
						}
					}
				});
			} catch (Throwable t) {
				// Any failure, such as a malformed icon URL or a network error, is only logged,
				// and the row keeps its placeholder.
				Log.e(TAG, String.format("Error when loading image: %s", info.getStream()), t);
			}
		}
	}
}
