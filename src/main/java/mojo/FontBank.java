package mojo;

public final class FontBank extends BaseLoader
{
  private static ResourceTable current;
  
  private ResourceTable[] fonts;
  
  /**
   * Looks up in the table chosen by the last load.
   */
  public static TextWrapper fontAt(int index)
  {
    return current.findByKey(index);
  }
  
  @Override
  public void load(ByteReader stream)
  {
    int count = stream.readShort();
    fonts = new ResourceTable[count];
    
    for (int i = 0; i < count; ++i)
    {
      ResourceTable table = new ResourceTable();
      table.load(stream);
      fonts[i] = table;
    }
    
    // The first table accepting the device language wins. With no match, the first table is used.
    String language = Platform.getLanguage();
    FontBank.current = count > 0 ? fonts[0] : null;
    for (int i = 0; i < fonts.length; ++i)
    {
      ResourceTable table = fonts[i];
      if (table.accepts(language))
      {
        FontBank.current = table;
        break;
      }
    }
  }
}
