/*
 * Holds a static string-translation table that is built once by loadStrings. That method reads a
 * key list from asset "nls" and a value list from "nls_" plus the platform language. translate
 * returns the matching value, or the input unchanged when no table or entry exists.
 */
package mojo;

import mojo.util.ObjectMap;

final class Localizer
{
  private static ObjectMap table;

  static String translate(String s)
  {
    if (table == null)
    {
      // Until loadStrings has built a table, every string passes through untranslated.
      return s;
    }

    Object t = table.get(s);
    if (t == null)
    {
      return s;
    }

    return (String)t;
  }

  static void loadStrings()
  {
    ByteReader keyReader = Platform.readAsset("nls");
    if (keyReader != null)
    {
      ByteReader valueReader = Platform.readAsset("nls_" + Platform.getLanguage());
      if (valueReader != null)
      {
        String[] names = keyReader.readStrings();
        String[] values = valueReader.readStrings();

        keyReader.release();
        valueReader.release();

        // Keys and values pair by index, so the table is built only when both lists have the same
        // length. Empty or null values are skipped, which makes translate fall back to the key.
        if (names.length == values.length)
        {
          table = new ObjectMap(names.length);
          for (int i = 0; i < names.length; i++)
          {
            String s = values[i];
            if (s != null && s.length() > 0)
            {
              table.put(names[i], s);
            }
          }
        }
      }
    }
  }
}
