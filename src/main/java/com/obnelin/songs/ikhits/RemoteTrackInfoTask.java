/*
 * Runs on a TrackInfoTask background thread. It fetches a stream server's status page, collects
 * the whole body and passes it to parse. parse strips tags and maps the seven fields onto a
 * TrackInfo.
 */
package com.obnelin.songs.ikhits;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast status page /7.html of a live stream's server, whose body is "current
 * listeners,status (1 online),peak listeners,max listeners,unique listeners,bitrate,current song".
 * A server without such a page gives a null TrackInfo; network errors fail.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

	public RemoteTrackInfoTask(Callback callback) {
		super(callback);
	}

	@Override
	TrackInfo read(String uri) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
		try {
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int count; (count = in.read(buffer)) != -1;) {
				body.write(buffer, 0, count);
			}
			in.close();
			return parse(body.toString("UTF-8"));
		} finally {
			// The connection is disconnected in finally, so an early null return or a read failure
			// releases it too.
			connection.disconnect();
		}
	}

	private static TrackInfo parse(String html) {
		// The split limit of 7 keeps any commas in the song inside the last field. For example,
		// "3,1,9,100,5,128,A, B" gives the description "A, B".
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		try {
			TrackInfo info = new TrackInfo();
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.online = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			info.description = fields[6].trim();
			return info;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
