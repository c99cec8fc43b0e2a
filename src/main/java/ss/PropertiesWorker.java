package ss;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Settings and script data, kept in a properties file of the data folder. Each value is kept with
 * its type: "S:" String, "I:" Integer, "F:" Float, "B:" Boolean; a map is "M:" with its entries
 * under key.entryKey, a list "L:size" with its items under key.index. A value without a known
 * type, such as a setting written by hand, is a String.
 */
public class PropertiesWorker {
	private final File file;
	private final Properties properties = new Properties();

	public PropertiesWorker(MainWindow main, String fileName) {
		file = new File(main.getDataFolder(), fileName);
		if (file.exists())
			try (InputStream is = new FileInputStream(file)) {
				properties.load(is);
			} catch (IOException e) {
				System.out.println(e);
			}
	}

	/** Copies the kept properties whose key starts with "system." into the system properties, without that prefix */
	public void updateSystemProperties() {
		for (String key : properties.stringPropertyNames())
			if (key.startsWith("system."))
				System.setProperty(key.substring("system.".length()), loadString(key));
	}

	public synchronized Object load(String key) {
		return getObjectFromPropertiesListRec(key, properties);
	}

	public String loadString(String key) {
		Object value = load(key);
		return value == null ? null : String.valueOf(value);
	}

	public Integer loadInteger(String key) {
		return (Integer) load(key);
	}

	public Float loadFloat(String key) {
		return (Float) load(key);
	}

	public Boolean loadBoolean(String key) {
		return (Boolean) load(key);
	}

	/** @return the first key whose value is true, or null */
	public String loadFirstTrue(String... keys) {
		for (String key : keys)
			if (Boolean.TRUE.equals(load(key)))
				return key;
		return null;
	}

	/** Keeps the value under the key, in place of what was kept there, and writes the file */
	public synchronized void save(String key, Object value) {
		for (String oldKey : properties.stringPropertyNames())
			if (oldKey.equals(key) || oldKey.startsWith(key + "."))
				properties.remove(oldKey);
		if (value != null)
			properties.putAll(getPropertiesListFromObjectRec(key, value));
		try (OutputStream os = new FileOutputStream(file)) {
			properties.store(os, null);
		} catch (IOException e) {
			System.out.println(e);
		}
	}

	/** Flattens the value under the key into plain properties */
	public static Map<String, String> getPropertiesListFromObjectRec(String key, Object value) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (value instanceof Map) {
			result.put(key, "M:");
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
				result.putAll(getPropertiesListFromObjectRec(key + "." + entry.getKey(), entry.getValue()));
		} else if (value instanceof List) {
			List<?> list = (List<?>) value;
			result.put(key, "L:" + list.size());
			for (int i = 0; i < list.size(); i++)
				result.putAll(getPropertiesListFromObjectRec(key + "." + i, list.get(i)));
		} else if (value instanceof Integer)
			result.put(key, "I:" + value);
		else if (value instanceof Float)
			result.put(key, "F:" + value);
		else if (value instanceof Boolean)
			result.put(key, "B:" + value);
		else if (value != null)
			result.put(key, "S:" + value);
		return result;
	}

	/** Rebuilds the value kept under the key; null when there is none */
	public static Object getObjectFromPropertiesListRec(String key, Map<?, ?> properties) {
		String value = (String) properties.get(key);
		if (value == null || value.length() < 2 || value.charAt(1) != ':')
			return value;
		String content = value.substring(2);
		switch (value.charAt(0)) {
		case 'S':
			return content;
		case 'I':
			return Integer.valueOf(content);
		case 'F':
			return Float.valueOf(content);
		case 'B':
			return Boolean.valueOf(content);
		case 'L':
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < Integer.parseInt(content); i++)
				list.add(getObjectFromPropertiesListRec(key + "." + i, properties));
			return list;
		case 'M':
			TreeSet<String> entryKeys = new TreeSet<String>();
			for (Object propertyKey : properties.keySet())
				if (String.valueOf(propertyKey).startsWith(key + "."))
					entryKeys.add(String.valueOf(propertyKey).substring(key.length() + 1).split("\\.")[0]);
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (String entryKey : entryKeys)
				map.put(entryKey, getObjectFromPropertiesListRec(key + "." + entryKey, properties));
			return map;
		default:
			return value;
		}
	}
}
