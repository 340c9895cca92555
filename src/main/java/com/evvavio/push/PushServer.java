/*
 * Sends one HTTP request to the push service on a background thread and reports the outcome to a
 * Handler as one Message. The constructor appends the caller's path to the push base URL from
 * Settings and creates the Message. getHTMLContent starts a thread that calls getContent and then
 * sends that Message. getContent picks GET, PUT, POST or DELETE from the type string and returns
 * the response body on HTTP 200; other outcomes return null and may write a negative code into the
 * Message. The handler gets what 0 with the body in obj on success, or a negative what with obj
 * null otherwise.
 */
package com.evvavio.push;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.VigilDvr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class PushServer {
    private static final String TAG = "FCM_TAG";
    private final String _baseURL0 = null;
    private final String _data0 = null;
    private final String _type0 = null;
    private Handler _handler = null;
    private String _baseURL = null;
    private String _data = null;
    private String _type = null;
    /**
     * Result message filled in two places: getContent writes error codes into what, and the worker
     * thread in getHTMLContent stores the body or sets the fallback code.
     */
    private Message _toMain = null;
    private boolean _isRestart = false;

    public PushServer(Handler handler, String url, String data, String type) {
        _handler = handler;
        _data = data;
        _type = type;
        _baseURL = Settings.getInstance().getPushUrl();
        // Plain concatenation with no separator added, so the caller's url must carry any slash it
        // needs.
        _baseURL += url;
        _toMain = new Message();

        Log.d(TAG, "PushServer() called with: url = [" + _baseURL + "], type = [" + type + "]");
    }

    public void getHTMLContent() {
        try {
            new Thread(new Runnable() {
                public void run() {
                    // Reset to 0 before the request, so any non-zero value afterwards can only
                    // come from getContent or the fallback below.
                    _toMain.what = 0;
                    String htmlContent = getContent();
                    if (htmlContent == null) {
                        // A null result with what still 0 (for example a 404, or a 500 body that
                        // is not a number) becomes the generic -1, while a specific code set by
                        // getContent is kept.
                        if (_toMain.what == 0) _toMain.what = -1;
                    } else _toMain.obj = htmlContent;
                    //判断消息是否要发给主线程
                    if (_toMain.what != 0) _toMain.obj = null;
                    // When what is non-zero, obj has just been cleared, so the exception text
                    // stored by getContent's catch blocks does not reach the handler.
                    if (_handler != null) _handler.sendMessage(_toMain);
                }
            }).start();
        } catch (Exception e) {
            _toMain.what = -1;
            _toMain.obj = e.toString();
            if (_handler != null) _handler.sendMessage(_toMain);
        }
    }

    /**
     * Returns the response body for HTTP 200 and null for everything else, recording the failure
     * kind in _toMain.what. The connection is closed in the finally block on every path.
     */
    private String getContent() {
        String htmlContentString = null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(_baseURL);
            conn = (HttpURLConnection) url.openConnection();
            // Both limits are 32000 ms, that is 32 seconds for the connection and for each read.
            conn.setReadTimeout(32000);
            conn.setConnectTimeout(32000);
            conn.setUseCaches(false);

            // Case-sensitive match on "Get", "Put", "Post" or "Del". A null type throws here and
            // ends in the general catch as -10.
            if (_type.equals("Get")) {
                conn.setAllowUserInteraction(false);
                conn.setInstanceFollowRedirects(true); //默认为true,转向
                conn.setRequestMethod("GET");
                conn.connect();
            } else {
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("Connection", "Keep-Alive");// 维持长连接
                conn.setRequestProperty("Charset", "UTF-8");
                switch (_type) {
                    case "Put":
                        conn.setRequestMethod("PUT");
                        conn.setRequestProperty("Content-Type", "application/json");
                        break;
                    case "Post":
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "application/json");
                        break;
                    case "Del":
                        conn.setRequestMethod("DELETE");
                        break;
                }
                conn.connect();

                // DELETE sends no body and no Content-Type; PUT and POST send _data only when it
                // is non-null.
                if (!_type.equals("Del")) {
                    if (_data != null) {
                        //Write
                        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(conn.getOutputStream());
                        outputStreamWriter.write(_data);
                        outputStreamWriter.flush();
                    }
                }
            }

            // Reading the status completes the request; a timeout or refused connection surfaces
            // as an IOException and becomes -9.
            int resultCode = conn.getResponseCode();
            Log.d(TAG, "getContent() resultCode = " + resultCode);
            // Only 200 counts as success; 201, 204 and any other status besides 500 reach the last
            // else and end as -1.
            if (HttpURLConnection.HTTP_OK == resultCode) {
                if (_isRestart) {
                    _isRestart = false;
                    _baseURL = _baseURL0;
                    _data = _data0;
                    _type = _type0;
                    return getContent();
                }

                StringBuilder stringBuilder = new StringBuilder();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                // readLine strips line endings, so a multi-line body is joined with no separators.
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                htmlContentString = stringBuilder.toString();

            } else if (HttpURLConnection.HTTP_INTERNAL_ERROR == resultCode) {
                StringBuilder stringBuilder = new StringBuilder();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                String result = stringBuilder.toString();
                // Drops the first and last character, e.g. a body of "4" in quotes gives 4 and
                // then -12. A body shorter than two characters throws here and ends as -10 in the
                // general catch.
                String info = result.substring(1, result.length() - 1);
                int code;
                try {
                    code = Integer.parseInt(info);
                } catch (NumberFormatException e) {
                    // A non-numeric code leaves what at 0, so the caller reports -1.
                    return null;
                }
                // 1 → -21, 2 → -11, 4 → -12, 5 → -13. Any other code leaves what at 0, which the
                // caller turns into -1.
                switch (code) {
                    case 1:
                        // Code 1 turns push off globally and on every DVR in both group lists.
                        Settings.getInstance().setIsPush(false);
                        List<List<VigilDvr>> vcmDvrGroup = Settings.getInstance().getDvrGroup(true);
                        for (int i = 0; i < vcmDvrGroup.size(); i++) {
                            List<VigilDvr> group = vcmDvrGroup.get(i);
                            for (int j = 0; j < group.size(); j++) {
                                group.get(j).setIsPush(false);
                            }
                        }
                        List<List<VigilDvr>> vigilDvrGroup = Settings.getInstance().getDvrGroup(false);
                        for (int i = 0; i < vigilDvrGroup.size(); i++) {
                            List<VigilDvr> group = vigilDvrGroup.get(i);
                            for (int j = 0; j < group.size(); j++) {
                                group.get(j).setIsPush(false);
                            }
                        }
                        _toMain.what = -21;
                        break;
                    case 2:
                        _toMain.what = -11;
                        break;
                    case 4:
                        _toMain.what = -12;
                        break;
                    case 5:
                        _toMain.what = -13;
                        break;
                }
                return null;
            } else {
                return null;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            _toMain.what = -7;
            _toMain.obj = e.toString();
        } catch (IOException e) {
            e.printStackTrace();
            _toMain.what = -9;
            _toMain.obj = e.toString();
        } catch (Exception e) {
            e.printStackTrace();
            _toMain.what = -10;
            _toMain.obj = e.toString();
        } finally {
            // Runs on the early returns inside the try as well, so the connection is released on
            // every path.
            if (conn != null) conn.disconnect();
        }
        Log.d(TAG, "getContent() called htmlContentString =" + htmlContentString);
        return htmlContentString;
    }
}
