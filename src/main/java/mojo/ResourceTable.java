/*
 * Loads from a ByteReader a list of accepted names and a table of id-key pairs, and then answers
 * lookups. findByKey returns the TextWrapper for the id of the first pair whose key matches.
 * accepts reports whether a name is in the list, treating an empty list as accepting everything.
 */
package mojo;

public final class ResourceTable extends BaseLoader
{
  private String[] names;
  private int[] ids;
  private int[] keys;

  public final TextWrapper findByKey(int key)
  {
    int count = ids.length;
    for (int i = 0; i < count; i++)
    {
      if (keys[i] == key)
      {
        return TextWrapper.getWrapper(ids[i]);
      }
    }

    // Returns null when no key matches.
    return null;
  }

  @Override
  public final void load(ByteReader reader)
  {
    names = reader.readStrings();

    // This count and every id and key are read as signed 16-bit values, in the order count, then
    // id and key for each pair.
    int count = reader.readShort();
    ids = new int[count];
    keys = new int[count];

    for (int i = 0; i < count; i++)
    {
      ids[i] = reader.readShort();
      keys[i] = reader.readShort();
    }
  }

  public final boolean accepts(String name)
  {
    // An empty name list accepts every name.
    if (names.length == 0)
    {
      return true;
    }

    for (int i = 0; i < names.length; i++)
    {
      if (name.equals(names[i]))
      {
        return true;
      }
    }

    return false;
  }
}
