package mojo;

/**
 * The default readFrom consumes nothing from the stream.
 */
public class BaseLoader extends Element
{
  public void readFrom(ByteReader stream)
  {
  }
}
