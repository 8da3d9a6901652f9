/*
 * Small helpers for batch percentages, scale-model lists parsed from a JSON string and keyed by
 * id, and thumbnail file names.
 */
package com.bmob.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import m.t_2;

import org.json.JSONArray;

public class This {
	/**
	 * Integer percent. For example, file 1 of 3 gives 33 and 2 of 3 gives 66; a total of 0 throws
	 * ArithmeticException.
	 */
	public static int Code(int curIndex, int total) {
		return curIndex * 100 / total;
	}

	public static List<t_2> aj(String models) {
		List<t_2> list = new ArrayList<t_2>();
		// Entries are added one by one and any exception is swallowed, so malformed input yields
		// the models parsed before the failure, or an empty list.
		try {
			JSONArray array = new JSONArray(models);
			for (int i = 0; i < array.length(); i++) {
				list.add(new t_2(array.getJSONObject(i)));
			}
		} catch (Exception e) {
		}
		return list;
	}

	public static Map<Integer, t_2> Code(List<t_2> models) {
		Map<Integer, t_2> map = new HashMap<Integer, t_2>();
		for (t_2 model : models) {
			// A later model with a duplicate id replaces the earlier one.
			map.put(model.getId(), model);
		}
		return map;
	}

	/** One name per image path, model, size and quality. */
	public static String Code(String path, int modelId, int width, int height, int quality) {
		// Gives the path's hash in hex, then the model, size and quality, for example
		// "<hex>_1_120x60_80.jpg". Different paths can share a hash.
		return Integer.toHexString(path.hashCode()) + "_" + modelId + "_" + width + "x" + height + "_" + quality + ".jpg";
	}
}
