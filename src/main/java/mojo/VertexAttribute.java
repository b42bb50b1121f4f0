/*
 * Describes one vertex attribute by kind, type and component count, and equals compares all three
 * by value. POSITION has two components of kind 0, and TEX_COORD has two components of kind 4.
 */
package mojo;

/**
 * One vertex attribute. type indexes the renderer's GL data type table (4 selects fixed point),
 * and count is the number of components.
 */
public final class VertexAttribute
{
  public static final VertexAttribute POSITION = new VertexAttribute(0, 4, 2);
  public static final VertexAttribute TEX_COORD;
  
  static
  {
    new VertexAttribute(0, 4, 3);
    new VertexAttribute(0, 4, 4);
    new VertexAttribute(1, 4, 3);
    new VertexAttribute(2, 4, 3);
    new VertexAttribute(2, 4, 4);
    TEX_COORD = new VertexAttribute(4, 4, 2);
  }
  
  int kind;
  int type;
  int count;
  
  public VertexAttribute() { }
  
  @Override
  public boolean equals(Object rhs)
  {
    VertexAttribute other;
    
    other = (VertexAttribute)rhs;
    
    // Equal only when kind, type and count all match.
    return (this.type  == other.type)
      &&   (this.count == other.count)
      &&   (this.kind  == other.kind);
  }
  
  private VertexAttribute(int kind, int type, int count)
  {
    this.kind = kind;
    this.type = 4;
    this.count = count;
  }
}
