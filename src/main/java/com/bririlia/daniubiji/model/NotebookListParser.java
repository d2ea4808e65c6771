/*
 * Turns a response stream into a NotebookList. readStream reads the whole stream, and the
 * resources array goes to NotebookParser.parseNotebooks.
 */
package com.bririlia.daniubiji.model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotebookListParser{
	
	public static NotebookList parseNotebookList(InputStream inputStream){

		NotebookList notebookList = new NotebookList();
		String jsonString = readStream(inputStream);

		JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject = new JSONObject(jsonString);
			// Invalid JSON or a missing resources array is caught and logged. The NotebookList is
			// still returned, never null, with notebooks left null.
			JSONArray jsArray = jsonObject.getJSONArray("resources");
			notebookList.setNotebooks(NotebookParser.parseNotebooks(jsArray));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		return notebookList;
	}
	
	public static String readStream(InputStream in) {
		// Decodes with the platform default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// Puts back the newline that readLine removes.
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// Closes the caller's stream in every case, including a failed read.
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}


}
