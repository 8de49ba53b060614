package com.garbevan;

import java.util.HashMap;

/**
 * An object that can give its fields as a map, as HashMapUtil.toHashMapList collects them.
 */
public interface HashExportical {
    HashMap<String, Object> toHashMap();
}
