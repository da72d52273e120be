package com.melnetor.m333346a90;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the station's API: the API base URL setting followed by the name asked for.
 */
public class APIManager {

    /**
     * Blocking; returns null when the server can't be reached or its answer isn't JSON.
     */
    public static JSONObject getDataFromServer(String name) {
        try {
            String apiUrl = ConfigSingleton.getInstance().parentContext.getString(R.string.api_url);
            HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl + name).openConnection();
            try (InputStream input = connection.getInputStream()) {
                return new JSONObject(new Scanner(input, "UTF-8").useDelimiter("\\A").next());
            } finally {
                connection.disconnect();
            }
        } catch (IOException | JSONException | NoSuchElementException e) {
            e.printStackTrace();
            return null;
        }
    }
}
