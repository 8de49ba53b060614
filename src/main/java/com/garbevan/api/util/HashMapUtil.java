/*
 * Converts a list of hash-exportable objects into a JSON array of each element's toHashMap()
 * result, in list order.
 */
package com.garbevan.api.util;

import com.garbevan.HashExportical;

import java.util.List;

import org.json.JSONArray;

public class HashMapUtil {
    public static JSONArray toHashMapList(List<? extends HashExportical> list) {
        JSONArray ret = new JSONArray();
        for (HashExportical e : list) {
            ret.put(e.toHashMap());
        }
        return ret;
    }
}
