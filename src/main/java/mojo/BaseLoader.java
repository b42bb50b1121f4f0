package mojo;

/**
 * The default load consumes nothing from the stream.
 */
public class BaseLoader extends Element
{
  public void load(ByteReader stream)
  {
  }
}
