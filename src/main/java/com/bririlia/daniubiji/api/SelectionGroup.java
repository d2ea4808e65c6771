/*
 * Groups named KeyNamePair options, built from a JSON array of objects that carry key and name
 * fields.
 */
package com.bririlia.daniubiji.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectionGroup {
    public String groupKey;
    public String groupName;
    private ArrayList options;

    /**
     * An object missing key or name makes getString throw JSONException, so that entry is skipped
     * and the rest still load; a null array leaves options null.
     */
    public SelectionGroup(String aGroupKey, String aGroupName, JSONArray objects) {
        groupKey = aGroupKey;
        groupName = aGroupName;

        if (objects != null) {
            options = new ArrayList(objects.length());
            for (int i = 0, size = objects.length(); i < size; ++i) {
                try {
                    JSONObject object = objects.optJSONObject(i);
                    options.add(new KeyNamePair(object.getString("key"), object.getString("name")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Leaves options null, so getOptions returns null for groups built this way.
     */
    public SelectionGroup(String aGroupKey, String aGroupName) {
        groupKey = aGroupKey;
        groupName = aGroupName;
    }

    public ArrayList getOptions() {
        return options;
    }

    /**
     * True only for two or more options; a null or single-entry list gives false.
     */
    public boolean hasMultipleOptions() {
        return options != null && options.size() > 1;
    }
}
