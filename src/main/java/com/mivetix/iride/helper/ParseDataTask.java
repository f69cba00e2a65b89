package com.mivetix.iride.helper;

import android.os.AsyncTask;

import com.mivetix.iride.map.DirectionsJSONParser;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the travel time from a Google Directions response (the text DownloadTimeDataTask fetched)
 * and hands it in whole minutes to a ParseDataResponse. The response is parsed by
 * DirectionsJSONParser; the durations of the first route's legs are added up. Nothing is handed on
 * when the text holds no route.
 */
public class ParseDataTask extends AsyncTask<String, Void, Integer> {

    private static final String TAG = "ParseDataTask";
    private static final String DURATION = "duration";

    /** A number and its unit in a duration text such as "1 hour 5 mins" or "2 days 3 hours". */
    private static final Pattern DURATION_PART = Pattern.compile("(\\d+)\\s*(day|hour|min)");

    private ParseDataResponse mResponse;

    public ParseDataTask(ParseDataResponse response) {
        mResponse = response;
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {
            List<List<HashMap<String, String>>> routes =
                    new DirectionsJSONParser().parse(new JSONObject(params[0]));
            if (routes.isEmpty()) {
                return null;
            }
            int minutes = 0;
            // Only the first route counts; items without a duration key add nothing.
            for (HashMap<String, String> item : routes.get(0)) {
                if (item.containsKey(DURATION)) {
                    minutes += toMinutes(item.get(DURATION));
                }
            }
            return minutes;
        } catch (Exception e) {
            // Bad JSON, a missing argument and a parser failure all end here, and the listener is
            // not called.
            Console.e(TAG, "can't read directions " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Integer minutes) {
        // A null listener is allowed; the result is then dropped.
        if (minutes != null && mResponse != null) {
            mResponse.processFinish(minutes);
        }
    }

    private static int toMinutes(String durationText) {
        int minutes = 0;
        Matcher matcher = DURATION_PART.matcher(durationText);
        // Each number-unit pair is added. "min" also matches "mins", and "hour" matches "hours".
        // Example: "2 days 3 hours" is 2880 + 180 = 3060. Text with no pair gives 0.
        while (matcher.find()) {
            int value = Integer.parseInt(matcher.group(1));
            String unit = matcher.group(2);
            if (unit.equals("day")) {
                minutes += value * 24 * 60;
            } else if (unit.equals("hour")) {
                minutes += value * 60;
            } else {
                minutes += value;
            }
        }
        return minutes;
    }
}
