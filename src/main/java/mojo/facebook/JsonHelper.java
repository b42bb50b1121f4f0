/*
 * Reads typed values from a parsed JSON map with a fallback default, and parses JSON text while
 * turning any exception into a result the caller chooses.
 */
package mojo.facebook;

import mojo.util.ObjectMap;

public final class JsonHelper {

    public static String getStringParam(ObjectMap source, String name, String defaultValue) {
        Object value = source.get(name);
        return value == null ? defaultValue : value.toString();
    }

    /**
     * Integer values are used directly and anything else is parsed from its toString; e.g. "42"
     * gives 42, while a Double 4.0 reads as "4.0" and yields the default.
     */
    public static int getIntParam(ObjectMap source, String name, int defaultValue) {
        Object value = source.get(name);

        if (value != null) {
            if (value instanceof Integer) {
                defaultValue = (Integer)value;
            } else {
                try {
                    defaultValue = Integer.parseInt(value.toString());
                } catch (NumberFormatException e) {
                }
            }
        }
        return defaultValue;
    }


    public static Object parseJson(String text, Object errorResult) {
        try {
            return new JsonParser(text).nextValue();
        } catch (Exception e) {
            return errorResult;
        }
    }

}
