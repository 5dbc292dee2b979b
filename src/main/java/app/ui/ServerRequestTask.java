/*
 * Sends one HTTP request chosen by mode and reports each outcome as a handler message with what 57
 * and a status in arg1. Mode 0 checks a license using the account email and device id.
 * "UNLICENSED" posts 13, "ACCOUNT BANNED" posts 9, and a reply starting with "LICENSED" stores the
 * field after the first ";" as licenseKey and posts 12. Any other mode fetches product types,
 * rebuilds activity.deviceItems from records split on "/" with four fields each split on ";", and
 * posts 14 when it finishes. An IOException posts 0.
 */
package app.ui;

import android.os.Handler;
import android.os.Message;

import com.valroza.toyota.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public final class ServerRequestTask implements Runnable {

	public final int mode;
	public final MainActivity activity;
	public final Handler handler;

	public ServerRequestTask(MainActivity activity, ConnectionHandler handler, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.handler = handler;
	}

	@Override
	public final void run() {
		URL url;
		switch (mode) {
			case 0: {
				String result;
				HttpURLConnection urlConnection;
				url = null;
				int[] ids = MainActivity.ecuIdList;
				ArrayList<NameValuePair> params = new ArrayList<>();
				params.add(new NameValuePair("action", "check_license"));
				params.add(new NameValuePair("email", activity.accountEmail));
				params.add(new NameValuePair("device_id", activity.androidId));
				params.add(new NameValuePair("product_id", "YOUR_PRODUCT_ID"));
				try {
					url = new URL(MainActivity.buildUrl("https://vendor.example/activation.php", params));
				} catch (MalformedURLException ignored) {
				}
				try {
					InputStream stream;
					String string;
					urlConnection = (HttpURLConnection) url.openConnection();
					// The connect step alone is limited to 2000 ms; reading uses the connection's
					// default read timeout.
					urlConnection.setConnectTimeout(2000);
					urlConnection.connect();
					stream = urlConnection.getInputStream();
					StringBuilder builder = new StringBuilder();
					string = null;
					BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
					// readLine removes line breaks, so a reply spread over several lines is joined
					// with no separator: "LICENSED;K1\n" becomes "LICENSED;K1".
					while ((string = reader.readLine()) != null) {
						builder.append(string);
					}
					result = builder.toString();
					int code = -1;
					// Matches the exact replies by hash and then by equals. code stays -1 for any
					// other text, including LICENSED replies, which are handled below.
					switch (result.hashCode()) {
						case -1409133092:
							if (result.equals("UNLICENSED")) {
								code = 0;
							}
							break;
						case 736840849:
							if (result.equals("ACCOUNT BANNED")) {
								code = 1;
							}
							break;
					}
					Message message;
					switch (code) {
						case 0:
							message = handler.obtainMessage(57, 13, 0);
							message.sendToTarget();
							break;
						case 1:
							message = handler.obtainMessage(57, 9, 0);
							message.sendToTarget();
							break;
					}
					// "LICENSED;ABC" splits into ["LICENSED", "ABC"], so licenseKey becomes "ABC".
					// The reply needs a field after the first ";" for line[1] to exist.
					if (result.startsWith("LICENSED")) {
						String[] line = result.split(";");
						activity.licenseKey = line[1];
						handler.obtainMessage(57, 12, 0).sendToTarget();
					}
				} catch (IOException e) {
					e.printStackTrace();
					handler.obtainMessage(57, 0, 0).sendToTarget();
				}
				return;
			} // activation.php
			default: {
				String result;
				HttpURLConnection urlConnection;
				url = null;
				int[] ids = MainActivity.ecuIdList;
				ArrayList<NameValuePair> params = new ArrayList<>();
				params.add(new NameValuePair("action", "get_products"));
				params.add(new NameValuePair("product_id", "YOUR_PRODUCT_ID"));
				try {
					url = new URL(MainActivity.buildUrl("https://vendor.example/producttypes.php", params));
				} catch (MalformedURLException ignored) {
				}
				try {
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setConnectTimeout(2000);
					urlConnection.connect();
					InputStream stream = urlConnection.getInputStream();
					StringBuilder builder = new StringBuilder();
					String string = null;
					BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
					while ((string = reader.readLine()) != null) {
						builder.append(string);
					}
					result = builder.toString();
					if (!result.isEmpty()) {
						// The list is cleared before parsing, so if a record is malformed only the
						// records parsed before it remain: "a;b;c;d/x;y" keeps one item, then
						// posts 0 and 14.
						activity.deviceItems.clear();
						String[] lines = result.split("/");
						for (String entryString : lines) {
							String[] entry = entryString.split(";");
							if (entry.length != 4) {
								// malformed entry: report the error, then finish
								handler.obtainMessage(57, 0, 0).sendToTarget();
								handler.obtainMessage(57, 14, 0).sendToTarget();
								return;
							}
							activity.deviceItems.add(new ProductType(entry[0], entry[1], entry[2], entry[3]));
						}
						// 14 is posted on success and on both error paths, so the receiver can
						// treat it as the end of this request.
						handler.obtainMessage(57, 14, 0).sendToTarget();
					} else {
						handler.obtainMessage(57, 0, 0).sendToTarget();
						handler.obtainMessage(57, 14, 0).sendToTarget();
					}
				} catch (IOException e) {
					e.printStackTrace();
					handler.obtainMessage(57, 0, 0).sendToTarget();
				}
				return;
			} // producttypes.php
		}
	}
}
