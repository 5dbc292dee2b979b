/*
 * Talks to an activation server over HTTP on whatever thread runs it and reports the outcome to a
 * Handler as message 57, whose arg1 carries a status code. Each mode builds its query from
 * NameValuePair entries, lets MainActivity.buildUrl combine them with the base address, reads the
 * whole reply body and maps known reply strings to codes. Registration uses codes 11, 2 and 9, and
 * verification uses 3 through 10. An IOException in either mode sends code 0, and a reply that
 * matches no case sends nothing.
 */
package app.ui;

import android.os.Build;
import android.os.Handler;

import com.valroza.toyota.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Runs one of two jobs chosen by mode: 0 registers a new account, 1 submits the verification code.
 * owner, input and handler are cast in each branch, so a wrong combination fails with
 * ClassCastException.
 */
public final class AccountTask implements Runnable {

    /**
     * Selects the branch in run; any value other than 0 or 1 makes run return without doing
     * anything.
     */
    public final int mode;
    /**
     * Cast to MainActivity in both modes.
     */
    public final Object owner;
    /**
     * The email address in mode 0 and the verification code in mode 1; both are cast to String.
     */
    public final Object input;
    /**
     * Receives the status through sendToTarget, so the result is handled on the thread of that
     * Handler's looper rather than on this worker thread.
     */
    public final Object handler;

    public AccountTask(Object owner, Object input, Object handler, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.input = input;
        this.handler = handler;
    }

    @Override
    public final void run() {
        String resp;
        URLConnection uc;
        HttpURLConnection con;
        URL url;
        InputStream is;
        BufferedReader reader;

        switch (this.mode) {
            case 0:
                // register a new account and report the server's answer to the handler
                final MainActivity activity = (MainActivity)owner;
                final String email = (String)input;
                final Handler handler = (Handler)this.handler;
                ArrayList<NameValuePair> params = new ArrayList<>();
                params.add(new NameValuePair("action", "new_account"));
                params.add(new NameValuePair("email", email));
                params.add(new NameValuePair("product_id", "YOUR_PRODUCT_ID"));
                // Builds "GP-1.12.7;" followed by manufacturer, model, release and SDK level,
                // joined with semicolons; for a device reporting release "13" and SDK 33, the
                // string ends in ";13;33".
                String deviceId = String.format("%s-%s;%s;%s;%s;%d",
                        "GP",
                        "1.12.7",
                        Build.MANUFACTURER,
                        Build.MODEL,
                        Build.VERSION.RELEASE,
                        Build.VERSION.SDK_INT);
                params.add(new NameValuePair("device", deviceId));
                url = null;
                try {
                    url = new URL(MainActivity.buildUrl("https://license-server.example/activation.php", params));
                }
                catch (MalformedURLException e) {}

                try {
                    uc = url.openConnection();
                    con = (HttpURLConnection)uc;
                    // Only the connect phase is bounded to 2000 ms; no read timeout is set, so a
                    // server that accepts the connection but stalls keeps this thread blocked in
                    // readLine.
                    con.setConnectTimeout(2000);
                    con.connect();
                    is = con.getInputStream();
                    final StringBuilder sb = new StringBuilder();
                    reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                    String line;
                    // readLine strips line breaks and they are not added back, so a multi-line
                    // reply is compared as one joined string; "ACCOUNT" and "CREATED" on two lines
                    // become "ACCOUNTCREATED", which matches nothing.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    resp = sb.toString();
                    String str;
                    // Switches on the reply's hash first and then confirms with equals inside each
                    // case, so a different string with the same hash breaks out and reaches the
                    // plain return without sending a message.
                    switch ((str = resp).hashCode()) {

                        case -1562222667:
                            if (str.equals("ACCOUNT CREATED")) {
                                handler.obtainMessage(57, 11, 0).sendToTarget();
                                return;
                            }
                            break;

                        case -365489591:
                            if (str.equals("TIMEOUT ERROR")) {
                                handler.obtainMessage(57, 2, 0).sendToTarget();
                                return;
                            }
                            break;

                        case 736840849:
                            if (str.equals("ACCOUNT BANNED")) {
                                handler.obtainMessage(57, 9, 0).sendToTarget();
                                return;
                            }
                            break;
                    }
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                    // Code 0 covers any network or stream failure, including an HTTP error status,
                    // for which getInputStream throws.
                    handler.obtainMessage(57, 0, 0).sendToTarget();
                }
                return;

            case 1:
                // submit the verification code and report the server's answer to the handler
                final MainActivity activity2 = (MainActivity)owner;
                final String code = (String)input;
                final Handler handler2 = (Handler)this.handler;
                ArrayList<NameValuePair> params2 = new ArrayList<>();
                params2.add(new NameValuePair("action", "verification_code"));
                // The email and device id are read from fields on the activity rather than from
                // input, so they must already be set when this mode runs; only the code is passed
                // in.
                params2.add(new NameValuePair("email", activity2.accountEmail));
                params2.add(new NameValuePair("code", code));
                params2.add(new NameValuePair("device_id", activity2.androidId));
                params2.add(new NameValuePair("product_id", "YOUR_PRODUCT_ID"));
                url = null;
                try {
                    url = new URL(MainActivity.buildUrl("https://license-server.example/activation.php", params2));
                }
                catch (MalformedURLException e2) {}

                try {
                    uc = url.openConnection();
                    con = (HttpURLConnection)uc;
                    con.setConnectTimeout(2000);
                    con.connect();
                    is = con.getInputStream();
                    final StringBuilder sb2 = new StringBuilder();
                    reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                    String line2;
                    while ((line2 = reader.readLine()) != null) {
                        sb2.append(line2);
                    }
                    resp = sb2.toString();
                    // The string switch compares exactly and is case-sensitive, so any surrounding
                    // whitespace in the body makes every case miss and no message is sent.
                    switch (resp) {

                        case "INVALID EMAIL":
                            handler2.obtainMessage(57, 3, 0).sendToTarget();
                            return;

                        case "ACCOUNT NOT FOUND":
                            handler2.obtainMessage(57, 4, 0).sendToTarget();
                            return;

                        case "ACCOUNT ALREADY CONFIRMED":
                            handler2.obtainMessage(57, 5, 0).sendToTarget();
                            return;

                        case "MAX ATTEMPTS REACHED":
                            handler2.obtainMessage(57, 6, 0).sendToTarget();
                            return;

                        case "CODE EXPIRED":
                            handler2.obtainMessage(57, 7, 0).sendToTarget();
                            return;

                        case "CODE NOT MATCH":
                            handler2.obtainMessage(57, 8, 0).sendToTarget();
                            return;

                        // Reuses code 9 from registration, so the handler can treat a ban the same
                        // way in both modes.
                        case "ACCOUNT BANNED":
                            handler2.obtainMessage(57, 9, 0).sendToTarget();
                            return;

                        case "CODE ACCEPTED":
                            handler2.obtainMessage(57, 10, 0).sendToTarget();
                            return;
                    }
                    return;
                }
                catch (IOException e3) {
                    e3.printStackTrace();
                    handler2.obtainMessage(57, 0, 0).sendToTarget();
                }
                return;
        }
    }
}
