/*
 * Downloads the station list as JSON and turns it into Station values. fetch blocks on the network
 * for up to 8 seconds each to connect and to read, so it runs on the service's background thread.
 */
package com.solvafen.cars;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class StationStore {
  static final String ENDPOINT = "https://stations.example/northwindtest/api/car-stations.php";

  static final class Station {
    final String id;
    final String name;
    final String url;

    Station(String id, String name, String url) {
      this.id = id;
      this.name = name;
      this.url = url;
    }
  }

  /**
   * Throws on a non-200 status, an oversized body, or malformed JSON or a missing stations array,
   * so callers get no partial list.
   */
  static List<Station> fetch() throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
    connection.setConnectTimeout(8000);
    connection.setReadTimeout(8000);
    connection.setRequestProperty("Accept", "application/json");
    try {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + connection.getResponseCode());
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (InputStream input = connection.getInputStream()) {
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
          bytes.write(buffer, 0, read);
          // Refuse bodies over 128 KiB.
          if (bytes.size() > 131072) throw new IOException("Response too large");
        }
      }
      JSONArray raw = new JSONObject(bytes.toString("UTF-8")).getJSONArray("stations");
      List<Station> out = new ArrayList<>();
      // At most 30 stations; only HTTPS streams are accepted.
      for (int i = 0; i < raw.length() && i < 30; i++) {
        JSONObject item = raw.getJSONObject(i);
        // optString gives an empty string for missing keys, so a station may have an empty id or
        // name.
        String url = item.optString("stream_url");
        if (url.startsWith("https://")) out.add(new Station(item.optString("id"), item.optString("name"), url));
      }
      return out;
    } finally {
      // Runs on every path, including when a check above throws.
      connection.disconnect();
    }
  }
}
