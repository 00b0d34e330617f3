/*
 * Parses server JSON into plain objects by reflection. text normalizes each JSON value to a
 * string. fill creates an instance with the no-argument constructor and assigns non-static,
 * non-final declared fields whose names match keys. Only String and int fields are filled; other
 * types, missing keys and JSON null keep their defaults.
 */
package com.car.carhelp.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * 服务器应答的解析。不抛出异常：无法解析时返回null(对象)或空列表(列表)
 */
public class JsonUtil {

	/**
	 * 取出一个键的值：字符串原样，整数不带小数，嵌套的对象或数组为其JSON文本；没有时返回null
	 */
	public static String getJsonValueByKey(String json, String key) {
		try {
			return text(new JSONObject(json).opt(key));
		} catch (Exception e) {
			return null;
		}
	}

	public static <T> T toObject(String json, Class<T> cls) {
		try {
			return fill(new JSONObject(json), cls);
		} catch (Exception e) {
			return null;
		}
	}

	public static <T> List<T> toObjectList(String json, Class<T> cls) {
		List<T> list = new ArrayList<T>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				// Elements that aren't objects are skipped; an exception midway ends the loop but
				// keeps the items already added.
				JSONObject object = array.optJSONObject(i);
				if (object != null) {
					list.add(fill(object, cls));
				}
			}
		} catch (Exception e) {
		}
		return list;
	}

	private static String text(Object value) {
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		// Whole-number doubles such as 12.0 become "12", so neither string nor int fields see
		// ".0". Infinity is excluded because it equals its own rint.
		if (value instanceof Double && (Double) value == Math.rint((Double) value)
				&& !Double.isInfinite((Double) value)) {
			return String.valueOf(((Double) value).longValue());
		}
		return value.toString();
	}

	private static <T> T fill(JSONObject object, Class<T> cls) throws Exception {
		Constructor<T> constructor = cls.getDeclaredConstructor();
		constructor.setAccessible(true);
		T bean = constructor.newInstance();
		// getDeclaredFields covers only cls itself, so inherited fields are never filled.
		for (Field field : cls.getDeclaredFields()) {
			int modifiers = field.getModifiers();
			if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
				continue;
			}
			String value = text(object.opt(field.getName()));
			if (value == null) {
				continue;
			}
			field.setAccessible(true);
			Class<?> type = field.getType();
			try {
				if (type == String.class) {
					field.set(bean, value);
				} else if (type == int.class) {
					// Parsing as double first accepts "3.7" for an int field and truncates it to
					// 3. Non-numeric text throws NumberFormatException, which is caught so the
					// field keeps 0.
					field.set(bean, (int) Double.parseDouble(value));
				}
			} catch (NumberFormatException e) {
			}
		}
		return bean;
	}
}
