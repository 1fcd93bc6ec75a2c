/*
 * Performs one HTTPS request of four kinds and reports progress and outcome to a Handler. A call
 * to get, getBitmap, post or postBitmap records the URL, mode and payload in fields, then pushes
 * this instance to HTTPSConnectionManager. When run executes it sends STARTED, carries out the
 * request, and sends SUCCEEDED or ERROR with the response text, a decoded Bitmap or an exception
 * message. It then disconnects and calls didComplete on the manager. The fields must be filled
 * before the push, and a second call on the same instance replaces the first mode and payload.
 */
package com.welrovo.eventcallin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HTTPSConnection implements Runnable {
    private static final int GET = 0;
    private static final int POST = 1;
    private static final int GETBITMAP = 2;
    private static final int POSTBITMAP = 3;

    private int method;
    private String sURL;
    private Handler handler;
    /**
     * Left null if the URL does not parse, which lets the finally block skip disconnect.
     */
    private HttpsURLConnection httpsURLConnection = null;
    private Map<String, String> postData;
    private Map<String, Object> postBitmapData;

    /**
     * Codes carried in Message.what; EventCallinActivity's handler switches on these three.
     */
    public static final int STARTED = 0;
    public static final int SUCCEEDED = 1;
    public static final int ERROR = 2;

    HTTPSConnection(Handler handler) {
        this.handler = handler;
    }

    public void get(String sURL) {
        this.sURL = sURL;
        method = GET;
        HTTPSConnectionManager.getInstance().push(this);
    }

    public void getBitmap(String sURL) {
        this.sURL = sURL;
        method = GETBITMAP;
        HTTPSConnectionManager.getInstance().push(this);
    }

    public void post(String sURL, Map<String, String> postData) {
        this.sURL = sURL;
        method = POST;
        this.postData = postData;
        HTTPSConnectionManager.getInstance().push(this);
    }
    public void postBitmap(String sURL, Map<String, Object> postBitmapData) {
        this.sURL = sURL;
        method = POSTBITMAP;
        this.postBitmapData = postBitmapData;
        HTTPSConnectionManager.getInstance().push(this);
    }

    public void run() {
        // Posted before any parsing, so a bad URL still produces STARTED and then ERROR.
        handler.sendMessage(Message.obtain(handler, STARTED));

        try {
            URL url = new URL(sURL);
            // Response lines are concatenated without their line breaks, so "A\nB" becomes "AB";
            // the reader decodes with the platform default charset.
            String result = "";
            Message message;
            InputStream in;
            BufferedReader br;
            String line;

            switch(method) {
                case GET:
                    // The cast requires an https URL, because a connection for another scheme is
                    // not an HttpsURLConnection.
                    httpsURLConnection = (HttpsURLConnection)url.openConnection();

                    in = httpsURLConnection.getInputStream();
                    br = new BufferedReader(new InputStreamReader(in));
                    while ((line = br.readLine()) != null) {
                        result += line;
                    }
                    br.close();
                    in.close();

                    // Success means exactly status 200; every other code, other 2xx values
                    // included, goes out as ERROR with the body read so far.
                    if(httpsURLConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                        message = Message.obtain(handler, SUCCEEDED, result);
                    }
                    else {
                        message = Message.obtain(handler, ERROR, result);
                    }
                    handler.sendMessage(message);
                    break;

                case POST:
                    httpsURLConnection = (HttpsURLConnection)url.openConnection();
                    // Values are milliseconds: the read timeout is 10 seconds and the connect
                    // timeout is 15 seconds.
                    httpsURLConnection.setReadTimeout(10000);
                    httpsURLConnection.setConnectTimeout(15000);
                    httpsURLConnection.setRequestMethod("POST");
                    httpsURLConnection.setDoInput(true);
                    httpsURLConnection.setDoOutput(true);

                    StringBuilder data = new StringBuilder();
                    // Encodes each pair as key=value with '&' between pairs only after the first;
                    // a value "x&y" is sent as "x%26y" and a space as '+'.
                    for(Map.Entry<String, String> param : postData.entrySet()) {
                        if (data.length() != 0) {
                            data.append('&');
                        }
                        data.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                        data.append("=");
                        data.append(URLEncoder.encode(param.getValue(), "UTF-8"));
                    }
                    OutputStream os = httpsURLConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(data.toString());
                    writer.flush();
                    // Writing and closing the body comes first, because getInputStream sends the
                    // request and blocks for the response.
                    writer.close();
                    os.close();


                    in = httpsURLConnection.getInputStream();
                    br = new BufferedReader(new InputStreamReader(in));
                    while ((line = br.readLine()) != null) {
                        result += line;
                    }
                    br.close();
                    in.close();

                    if(httpsURLConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                        message = Message.obtain(handler, SUCCEEDED, result);
                    }
                    else {
                        message = Message.obtain(handler, ERROR, result);
                    }
                    handler.sendMessage(message);
                    break;

                case GETBITMAP:
                    httpsURLConnection = (HttpsURLConnection)url.openConnection();
                    in = httpsURLConnection.getInputStream();
                    // A stream that cannot be decoded gives a null Bitmap, and no status check is
                    // made, so SUCCEEDED can carry null.
                    Bitmap bm = BitmapFactory.decodeStream(in);
                    handler.sendMessage(Message.obtain(handler, SUCCEEDED, bm));
                    in.close();
                    break;

                case POSTBITMAP:
                    httpsURLConnection = (HttpsURLConnection)url.openConnection();
                    httpsURLConnection.setReadTimeout(10000);
                    httpsURLConnection.setConnectTimeout(15000);
                    httpsURLConnection.setRequestMethod("POST");
                    httpsURLConnection.setDoInput(true);
                    httpsURLConnection.setDoOutput(true);

                    StringBuilder rawData = new StringBuilder();
                    for(Map.Entry<String, Object> param : postBitmapData.entrySet()) {
                        if (rawData.length() != 0) {
                            rawData.append('&');
                        }
                        // Key and value string are concatenated with no '=' and no encoding; only
                        // the '&' between entries is added.
                        rawData.append(param.getKey() + param.getValue());
                    }
                    byte[] postDataBytes = rawData.toString().getBytes("UTF-8");
                    httpsURLConnection.getOutputStream().write(postDataBytes);
                    in = httpsURLConnection.getInputStream();
                    br = new BufferedReader(new InputStreamReader(in));
                    while ((line = br.readLine()) != null) {
                        result += line;
                    }
                    br.close();
                    in.close();

                    if(httpsURLConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                        message = Message.obtain(handler, SUCCEEDED, result);
                    }
                    else {
                        message = Message.obtain(handler, ERROR, result);
                    }
                    handler.sendMessage(message);
                    break;
            }
        } catch (MalformedURLException e) {
            // Both catches report ERROR with the exception's message, which may be null; the
            // narrower MalformedURLException must come before IOException.
            handler.sendMessage(Message.obtain(handler, ERROR, e.getMessage()));
        } catch (IOException e) {
            handler.sendMessage(Message.obtain(handler, ERROR, e.getMessage()));
        } finally {
            if(httpsURLConnection != null) {
                httpsURLConnection.disconnect();
            }
        }

        // Runs after the connection is closed on the success path and both caught-error paths, so
        // the manager learns that this request has finished.
        HTTPSConnectionManager.getInstance().didComplete(this);
    }
}
