/*
 * Checks that HashMapUtil.toHashMapList turns a list of HashExportical objects into a JSONArray
 * holding one element per object, each equal to that object's map, in list order.
 */
package com.garbevan.api.util;

import static org.junit.Assert.assertEquals;

import com.garbevan.HashExportical;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.junit.Test;

public class HashMapUtilTest {
	private static HashExportical user(String name) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("name", name);
		// The lambda returns the same map on each call, so first.toHashMap() and
		// second.toHashMap() below are the very maps that were built here.
		return () -> map;
	}

	@Test
	public void givesEachObjectsMapInTheListsOrder() throws Exception {
		HashExportical first = user("first"), second = user("second");
		JSONArray list = HashMapUtil.toHashMapList(Arrays.asList(first, second));
		assertEquals(2, list.length());
		assertEquals(first.toHashMap(), list.get(0));
		assertEquals(second.toHashMap(), list.get(1));
	}
}
