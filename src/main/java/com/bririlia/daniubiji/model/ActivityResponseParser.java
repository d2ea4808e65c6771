/*
 * Turns a JSON response stream into an ActivityResponse: the whole stream is read into text,
 * parsed as one object, and its resources array is handed to ActivityParser. readStreamToString is
 * also reused by the follow, rankings and summaries parsers in this package.
 */
package com.bririlia.daniubiji.model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityResponseParser {
    public static ActivityResponse parse(InputStream is) {	
	ActivityResponse activityResponse = new ActivityResponse();
	String result = readStreamToString(is);
	JSONObject json = new JSONObject();
	try {
	    json = new JSONObject(result);
	    // If the text is not a JSON object or has no resources array, the exception is printed and
	    // the returned response keeps a null list.
	    activityResponse.setActivities(ActivityParser.parseActivityList(json.getJSONArray("resources")));
	} catch (JSONException e) {
	    e.printStackTrace();
	}
	return activityResponse;
    }
    
    public static String readStreamToString(InputStream is)
	{
		// Reads line by line with the platform default charset; every line gets a trailing
		// newline, so the text "a\nb" comes back as "a\nb\n".
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder result = new StringBuilder();
		String line;
		try
		{
			while( (line = reader.readLine()) != null )
			{
				result.append( line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			try {
			is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result.toString();
	}
}
