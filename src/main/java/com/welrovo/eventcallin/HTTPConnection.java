/*
 * Runs one plain HTTP request of four kinds and reports the outcome to a Handler as messages. A
 * call to get, getBitmap, post or postBitmap stores the URL, mode and payload in fields and pushes
 * this instance to HTTPConnectionManager. run later reads those fields and sends STARTED, then
 * performs the request and sends SUCCEEDED or ERROR carrying the response text, a Bitmap or an
 * exception message. It then disconnects and calls the manager's didComplete. The fields must be
 * set before the push, and a later call on the same instance overwrites the earlier mode and
 * payload.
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
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HTTPConnection implements Runnable {
    private static final int GET = 0;
    private static final int POST = 1;
    private static final int GETBITMAP = 2;
    private static final int POSTBITMAP = 3;

    private int method;
    private String sURL;
    private Handler handler;
    /**
     * Stays null when the URL fails to parse, so the finally block skips disconnect.
     */
    private HttpURLConnection httpURLConnection = null;
    private Map<String, String> postData;
    private Map<String, Object> postBitmapData;

    /**
     * Public codes placed in Message.what; HTTPSConnection uses the same three values, so a
     * handler can test either class's constants.
     */
    public static final int STARTED = 0;
    public static final int SUCCEEDED = 1;
    public static final int ERROR = 2;

    HTTPConnection(Handler handler) {
        this.handler = handler;
    }

    public void get(String sURL) {
        this.sURL = sURL;
        method = GET;
        HTTPConnectionManager.getInstance().push(this);
    }

    public void getBitmap(String sURL) {
        this.sURL = sURL;
        method = GETBITMAP;
        HTTPConnectionManager.getInstance().push(this);
    }

    public void post(String sURL, Map<String, String> postData) {
        this.sURL = sURL;
        method = POST;
        this.postData = postData;
        HTTPConnectionManager.getInstance().push(this);
    }
    public void postBitmap(String sURL, Map<String, Object> postBitmapData) {
        this.sURL = sURL;
        method = POSTBITMAP;
        this.postBitmapData = postBitmapData;
        HTTPConnectionManager.getInstance().push(this);
    }

    public void run() {
        // Sent before the URL is parsed, so even a malformed URL yields STARTED followed by ERROR.
        handler.sendMessage(Message.obtain(handler, STARTED));

        try {
            URL url = new URL(sURL);
            // Lines are appended with their line breaks removed, so a body "OK\nDone" arrives as
            // "OKDone"; the reader decodes with the platform default charset.
            String result = "";
            Message message;
            InputStream in;
            BufferedReader br;
            String line;

            switch(method) {
                case GET:
                    // No timeouts are set for GET, so the library defaults apply.
                    httpURLConnection = (HttpURLConnection)url.openConnection();

                    in = httpURLConnection.getInputStream();
                    br = new BufferedReader(new InputStreamReader(in));
                    while ((line = br.readLine()) != null) {
                        result += line;
                    }
                    br.close();
                    in.close();

                    // Only status 200 counts as success; any other code, including other 2xx
                    // values, is sent as ERROR with whatever body was read.
                    if(httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        message = Message.obtain(handler, SUCCEEDED, result);
                    }
                    else {
                        message = Message.obtain(handler, ERROR, result);
                    }
                    handler.sendMessage(message);
                    break;

                case POST:
                    httpURLConnection = (HttpURLConnection)url.openConnection();
                    // Timeouts are in milliseconds: 10 seconds to read and 15 seconds to connect.
                    httpURLConnection.setReadTimeout(10000);
                    httpURLConnection.setConnectTimeout(15000);
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setDoOutput(true);

                    StringBuilder data = new StringBuilder();
                    // Builds a URL-encoded form body: {"txtCallin":"A B","txtMy":"x&y"} becomes
                    // "txtCallin=A+B&txtMy=x%26y". The separator is added only after something is
                    // written, so there is no leading '&'.
                    for(Map.Entry<String, String> param : postData.entrySet()) {
                        if (data.length() != 0) {
                            data.append('&');
                        }
                        data.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                        data.append("=");
                        data.append(URLEncoder.encode(param.getValue(), "UTF-8"));
                    }
                    OutputStream os = httpURLConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(data.toString());
                    writer.flush();
                    // The body is fully written and closed before getInputStream, which sends the
                    // request and waits for the reply.
                    writer.close();
                    os.close();



                    in = httpURLConnection.getInputStream();
                    br = new BufferedReader(new InputStreamReader(in));
                    while ((line = br.readLine()) != null) {
                        result += line;
                    }
                    br.close();
                    in.close();

                    if(httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        message = Message.obtain(handler, SUCCEEDED, result);
                    }
                    else {
                        message = Message.obtain(handler, ERROR, result);
                    }
                    handler.sendMessage(message);
                    break;

                case GETBITMAP:
                    httpURLConnection = (HttpURLConnection)url.openConnection();
                    in = httpURLConnection.getInputStream();
                    // decodeStream returns null for data it cannot decode, and the status code is
                    // not checked, so SUCCEEDED may carry a null Bitmap.
                    Bitmap bm = BitmapFactory.decodeStream(in);
                    handler.sendMessage(Message.obtain(handler, SUCCEEDED, bm));
                    in.close();
                    break;

                case POSTBITMAP:
                    httpURLConnection = (HttpURLConnection)url.openConnection();
                    httpURLConnection.setReadTimeout(10000);
                    httpURLConnection.setConnectTimeout(15000);
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setDoOutput(true);

                    StringBuilder rawData = new StringBuilder();
                    for(Map.Entry<String, Object> param : postBitmapData.entrySet()) {
                        if (rawData.length() != 0) {
                            rawData.append('&');
                        }
                        // Each key is joined directly to its value's string form, with no '=' and
                        // no URL encoding, and entries are joined by '&'.
                        rawData.append(param.getKey() + param.getValue());
                    }
                    byte[] postDataBytes = rawData.toString().getBytes("UTF-8");
                    httpURLConnection.getOutputStream().write(postDataBytes);
                    in = httpURLConnection.getInputStream();
                    br = new BufferedReader(new InputStreamReader(in));
                    while ((line = br.readLine()) != null) {
                        result += line;
                    }
                    br.close();
                    in.close();

                    if(httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        message = Message.obtain(handler, SUCCEEDED, result);
                    }
                    else {
                        message = Message.obtain(handler, ERROR, result);
                    }
                    handler.sendMessage(message);
                    break;
            }
        } catch (MalformedURLException e) {
            // Both branches send ERROR with the exception message, which may be null;
            // MalformedURLException is a subclass of IOException, so it is matched first here.
            handler.sendMessage(Message.obtain(handler, ERROR, e.getMessage()));
        } catch (IOException e) {
            handler.sendMessage(Message.obtain(handler, ERROR, e.getMessage()));
        } finally {
            if(httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }

        // Reached after the finally block on both the success path and the caught-error paths,
        // telling the manager that this request is over.
        HTTPConnectionManager.getInstance().didComplete(this);
    }
}
