/*
 * Runs one HTTP request off the main thread, using the url, method and accessToken entries of the
 * given map, and parses the response body as a JSON object. Bodies of error statuses (400 and up)
 * are parsed too, so the caller sees the server's error JSON. Any exception, including a body that
 * is not a JSON object, is logged and yields null, and the connection is disconnected in every
 * case.
 */
package kr.jalviro.umobile4lib.common;

import android.os.AsyncTask;
import android.util.Log;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * 서버 API 호출 (url, method, accessToken) 후 응답을 JSONObject 로 리턴, 실패 시 null
 */
public class ApiHandler extends AsyncTask<Void, Void, JSONObject> {

  private final HashMap<String, String> data;

  public ApiHandler(HashMap<String, String> data) {
    this.data = data;
  }

  @Override
  protected JSONObject doInBackground(Void... voids) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(data.get("url")).openConnection();
      connection.setRequestMethod(data.get("method"));
      connection.setRequestProperty("Authorization", "Bearer " + data.get("accessToken"));
      // Both limits are 10 seconds, so a stalled server ends in the null result instead of holding
      // the task indefinitely.
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);

      InputStream body = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
      try (InputStreamReader reader = new InputStreamReader(body, StandardCharsets.UTF_8)) {
        return (JSONObject) new JSONParser().parse(reader);
      }
    } catch (Exception e) {
      Log.w("API", "API call failed: " + e);
      return null;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
