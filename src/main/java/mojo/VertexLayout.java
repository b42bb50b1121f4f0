package mojo;

/**
 * One vertex attribute. size indexes the renderer's GL data type table (4 selects fixed point),
 * and count is the number of components.
 */
public final class VertexLayout
{
  public static final VertexLayout DEFAULT = new VertexLayout(0, 4, 2);
  public static final VertexLayout ALT;
  
  static
  {
    new VertexLayout(0, 4, 3);
    new VertexLayout(0, 4, 4);
    new VertexLayout(1, 4, 3);
    new VertexLayout(2, 4, 3);
    new VertexLayout(2, 4, 4);
    ALT = new VertexLayout(4, 4, 2);
  }
  
  int kind;
  int size;
  int count;
  
  public VertexLayout() { }
  
  @Override
  public boolean equals(Object rhs)
  {
    VertexLayout other;
    
    other = (VertexLayout)rhs;
    
    // Equal only when kind, size and count all match.
    return (this.size  == other.size)
      &&   (this.count == other.count)
      &&   (this.kind  == other.kind);
  }
  
  private VertexLayout(int kind, int size, int count)
  {
    this.kind = kind;
    this.size = 4;
    this.count = count;
  }
}
