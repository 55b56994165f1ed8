package cn.solrelin.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * Device ids and a plain HTTP request for the reward screens and the game.
 */
public class EMUtil {

	/**
	 * Requests url with GET and returns true when the server answers HTTP 200.
	 */
	public static boolean connect(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Only the status code is read; the body is never consumed.
			boolean b = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
			conn.disconnect();
			return b;
		} catch (IOException e) {
			e.printStackTrace();
			// An unknown host, a refused connection and a malformed URL all end here as false.
			return false;
		}
	}

	/**
	 * The phone's device id (IMEI), or null when the device has none.
	 */
	public static String getDeviceID(Context context) {
		// On a real device this call throws SecurityException without the phone-state permission.
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	}

	/**
	 * Hashes ANDROID_ID, or else the device id, into a stable name-based UUID. One known
	 * ANDROID_ID value is skipped. With neither available, a random UUID is returned, so the id
	 * changes on every call.
	 */
	public static String getUDID(Context context) {
		// Locking on the class makes concurrent callers read the settings one at a time.
		synchronized (EMUtil.class) {

			String androidId;
			androidId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			try {
				if (androidId != null && !("9774d56d682e549c".equals(androidId))) {
					// nameUUIDFromBytes gives an MD5-based version 3 UUID, so the same ANDROID_ID
					// always gives the same id.
					return UUID.nameUUIDFromBytes(androidId.getBytes("utf8"))
							.toString();
				} else {
					final String TEL_DEVICE_ID = getDeviceID(context);
					if (TEL_DEVICE_ID != null) {
						return UUID.nameUUIDFromBytes(TEL_DEVICE_ID.getBytes(
								"utf8")).toString();
					} else {
						return UUID.randomUUID().toString();
					}
				}

			} catch (UnsupportedEncodingException e) {
				// Every JVM must support UTF-8, so this line is not expected to run.
				throw new RuntimeException(e);
			}
		}
	}
}
