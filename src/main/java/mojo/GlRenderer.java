/*
 * Wraps a fixed-function OpenGL ES 1.1 context and caches its state so redundant GL calls are
 * skipped. init must run first, because it stores the GL11 handle in a static field that every
 * other method uses. It also sets the viewport, builds a projection over the target size and
 * enables blending. bindArrayBuffer and bindIndexBuffer only record the buffer and raise dirty
 * flags, and drawArrays or drawElements issue the pointer and bind calls just before drawing.
 * Matrices are 16.16 fixed point, where 65536 is 1.0, and are loaded through glLoadMatrixx.
 */
package mojo;

import android.os.Build;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public final class GlRenderer
{
  /**
   * Running total in bytes of storage requested by createTexture; each texture adds
   * width*height*bits/8.
   */
  static int textureMemory;
  public static GlRenderer instance;
  
  private static boolean useBufferObjects;

  /**
   * Direction pairs. init reads only the first pair, which gives cos 1 and sin 0, so the rotation
   * it sets turns nothing.
   */
  private static final int[] DIRECTIONS = { 1, 0, 0, 1, -1, 0, 0, -1 };

  /**
   * Scratch arrays in the column-major order glLoadMatrixx expects. The constructor sets the
   * diagonals of the two model arrays to fixed-point identity, and later calls overwrite only some
   * entries.
   */
  private static final int[] matrixBuffer = new int[16];
  private static final int[] modelMatrix = new int[16];
  private static final int[] translationMatrix = new int[16];
  
  private static final float[] floatIdentity = new float[16];
  private static final float[] floatIdentityAlt = new float[16];

  /**
   * One-slot scratch array for glGen and glDelete calls, shared with GlBufferHandle.
   */
  static int[] nameBuffer = new int[1];
  
  static GL11 gl;
  
  private static boolean initialized = false;

  /**
   * Indexed by VertexAttribute.type: 0 byte, 1 unsigned byte, 2 short, 3 unsigned short, 4 fixed,
   * 5 float. These match the 1, 1, 2, 2, 4, 4 byte sizes that VertexLayout assigns to the same
   * codes.
   */
  private static int[] glDataTypes = {
      GL10.GL_BYTE,
      GL10.GL_UNSIGNED_BYTE,
      GL10.GL_SHORT,
      GL10.GL_UNSIGNED_SHORT,
      GL10.GL_FIXED,
      GL10.GL_FLOAT
  };
  
  private int indexOffset;
  private GlBuffer indexBuffer;

  private int indexType;
  
  private int baseOffset;
  private VertexLayout layout;
  private GlBuffer arrayBuffer;

  private Bounds viewport = new Bounds();
  /**
   * Starts at -1, which is opaque white in ARGB and matches GL's default current color, so an
   * early setColor(-1) issues no call.
   */
  private int currentColor = -1;
  
  /**
   * Only slot 0 is read or written; it holds what setTexture and setTexEnv last applied to texture
   * unit 0.
   */
  private Texture[] boundTextures = new Texture[2];
  private TexEnvMode[] boundModes = new TexEnvMode[2];

  private final FixedMatrix modelView = new FixedMatrix();
  private final FixedMatrix projection = new FixedMatrix();

  private int[] attributeOffsets = new int[8];
  
  /**
   * The dirty flags defer binding and attribute setup until the next draw call.
   */
  private boolean indexBufferDirty;
  private boolean identityLoaded;
  private boolean arrayDirty;

  private boolean depthMaskPending;

  private boolean blendEnabled;
  private int blendSrc;
  private int blendDst;
  
  private int clearColor;

  public GlRenderer()
  {
    instance = this;

    depthMaskPending = true;

    new Bounds();

    blendEnabled = false;

    blendSrc = GL10.GL_ONE;
    blendDst = GL10.GL_ZERO;

    // 1 << 16 is 1.0 in 16.16 fixed point, so these diagonals make identity matrices.
    modelMatrix[0] = 1 << 16;
    modelMatrix[5] = 1 << 16;
    modelMatrix[10] = 1 << 16;
    modelMatrix[15] = 1 << 16;

    translationMatrix[0] = 1 << 16;
    translationMatrix[5] = 1 << 16;
    translationMatrix[10] = 1 << 16;
    translationMatrix[15] = 1 << 16;

    floatIdentity[0] = 1;
    floatIdentity[5] = 1;
    floatIdentity[10] = 1;
    floatIdentity[15] = 1;
    
    floatIdentityAlt[0] = 1;
    floatIdentityAlt[5] = 1;
    floatIdentityAlt[10] = 1;
    floatIdentityAlt[15] = 1;
  }

  static void deleteTexture(int name)
  {
    nameBuffer[0] = name;
    gl.glDeleteTextures(1, nameBuffer, 0);
  }
  
  public static Texture createTexture(int width, int height, int pixelFormat)
  {
    // The texture is bound on unit 1, which leaves the unit 0 binding cached in boundTextures
    // unchanged.
    gl.glGenTextures(1, nameBuffer, 0);
    int name = nameBuffer[0];
    
    TextureFormats.setActiveUnit(GL10.GL_TEXTURE1);
    gl.glBindTexture(GL10.GL_TEXTURE_2D, name);
    
    gl.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
    gl.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
    
    int type = TextureFormats.getType(pixelFormat);
    int format = TextureFormats.getFormat(pixelFormat);
    int internalFormat = TextureFormats.getInternalFormat(pixelFormat);

    // A null pixel pointer allocates the level without filling it.
    gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, null);
    
    // Converts bits to bytes. E.g. 256 by 256 at 16 bits is 1048576 bits, or 131072 bytes, which
    // is added to textureMemory and stored on the handle.
    int size = width * height * TextureFormats.getBits(pixelFormat);
    textureMemory += (size /= 8);
    
    Texture texture = new Texture();
    texture.handle.id = name;
    texture.handle.size = size;
    texture.target = GL10.GL_TEXTURE_2D;
    texture.textureWidth = width;
    texture.textureHeight = height;
    texture.format = format;
    
    return texture;
  }
  
  public static void loadProjection(FixedMatrix matrix)
  {
    GL10 gl = GlRenderer.gl;
    
    // Switches back to modelview afterwards, because the other matrix methods load into the
    // current mode.
    gl.glMatrixMode(GL10.GL_PROJECTION);
    
    uploadMatrix(matrix);
    
    gl.glMatrixMode(GL10.GL_MODELVIEW);
  }
  
  static void checkGlError()
  {
    int error = gl.glGetError();
    if (error == GL10.GL_NO_ERROR)
      return;
    
    String message;
    
    StringBuilder sb = new StringBuilder();
    sb.append("GLERROR: ");
    
    // glGetError reports one flag per call, so this loops until it returns no error and logs all
    // the messages together, one per line.
    for (;;)
    {
      switch (error)
      {
        case GL10.GL_NO_ERROR:
          message = "No error has been recorded.";
          break;
        
        case GL10.GL_INVALID_ENUM:
          message = "An unacceptable value is specified for an enumerated argument.";
          break;
          
        case GL10.GL_INVALID_VALUE:
          message = "A numeric argument is out of range.";
          break;
          
        case GL10.GL_INVALID_OPERATION:
          message = "The specified operation is not allowed in the current state.";
          break;
          
        case GL10.GL_STACK_OVERFLOW:
          message = "This command would cause a stack overflow.";
          break;
          
        case GL10.GL_STACK_UNDERFLOW:
          message = "This command would cause a stack underflow.";
          break;
          
        case GL10.GL_OUT_OF_MEMORY:
          message = "There is not enough memory left to execute the command.";
          break;
          
        default:
          message = "Unknown GL error.";
          break;
      }
      
      sb.append(message);
      error = gl.glGetError();
      if (error != GL10.GL_NO_ERROR)
      {
        sb.append("\n");
      }
      else
        break;
    }
    
    Platform.log(sb.toString());
  }
  
  private static void uploadMatrix(FixedMatrix matrix)
  {
    int[] storage = matrixBuffer;
    
    // FixedMatrix fields are named row then column, and storing mRC at index C*4+R transposes them
    // into GL's column-major order; e.g. m03 lands at 12.
    storage[0 ] = matrix.m00;
    storage[4 ] = matrix.m01;
    storage[8 ] = matrix.m02;
    storage[12] = matrix.m03;
    storage[1 ] = matrix.m10;
    storage[5 ] = matrix.m11;
    storage[9 ] = matrix.m12;
    storage[13] = matrix.m13;
    storage[2 ] = matrix.m20;
    storage[6 ] = matrix.m21;
    storage[10] = matrix.m22;
    storage[14] = matrix.m23;
    storage[3 ] = matrix.m30;
    storage[7 ] = matrix.m31;
    storage[11] = matrix.m32;
    storage[15] = matrix.m33;
    
    gl.glLoadMatrixx(storage, 0);
  }
  
  private void flushArrays()
  {
    arrayBuffer.bind(gl);
    // Texture coordinates are disabled first and re-enabled only when the layout has an attribute
    // of kind 4 or 5, so a position-only layout never reads a stale coordinate pointer.
    gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
    
    int stride = layout.getStride();
    int[] offsets = layout.getOffsets();
    VertexAttribute[] attributes = layout.getAttributes();
    int size = attributes.length;
    
    for (int i = 0; i < size; ++i)
    {
      VertexAttribute attribute = attributes[i];
      
      int type = glDataTypes[attribute.type];
      int count = attribute.count;
      // Byte offset from the bound buffer's start: baseOffset from bindArrayBuffer plus the
      // attribute's offset within a vertex.
      int offset = baseOffset + offsets[i];
      
      // Kind 0 feeds the vertex pointer. Any kind other than 0, 4 or 5 is skipped.
      switch (attribute.kind)
      {
        case 0:
          arrayBuffer.vertexPointer(gl, count, type, stride, offset);
          break;
          
        case 4:
        case 5:
          arrayBuffer.texCoordPointer(gl, count, type, stride, offset);
          gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
          break;
          
        default:
          break;
      }
    }
  }
  
  private static GlBuffer createBuffer(int target, int size, int usage)
  {
    GlBuffer result;
    
    // useBufferObjects, set in init, chooses which GlBuffer implementation backs the new buffer.
    if (useBufferObjects)
      result = new GlVertexBuffer();
    else
      result = new BufferedVertexData();
    
    result.create(gl, target, size, usage);
    return result;
  }
  
  public final void applyBlend()
  {
    // Reissues the cached factors without the change check that setBlend applies.
    gl.glBlendFunc(blendSrc, blendDst);
  }
  
  public final void clear(int flags)
  {
    // The GL call is skipped when the cached clear color is already 0, the only value this method
    // sets.
    if (clearColor != 0)
    {
      clearColor = 0;
      gl.glClearColorx(0, 0, 0, 0);
    }
    
    gl.glClear(flags);
  }
  
  public final void setBlend(int source, int dest)
  {
    // Skips the GL call when both factors match the cached pair.
    if (blendSrc != source || blendDst != dest)
    {
      blendSrc = source;
      blendDst = dest;
      gl.glBlendFunc(source, dest);
    }
  }
  
  /**
   * Writes x, y and z into the translation column of the shared matrix. The identity cache is
   * cleared because the loaded matrix is no longer identity.
   */
  public final void setTranslation(int x, int y, int z)
  {
    identityLoaded = false;
    
    int[] storage = translationMatrix;

    storage[12] = x;
    storage[13] = y;
    storage[14] = z;
    
    gl.glLoadMatrixx(storage, 0);
  }
  
  /**
   * The first argument is ignored. Only unit 0 is configured, and only when the mode differs from
   * the cached one.
   */
  public final void setTexEnv(int unused, TexEnvMode mode)
  {
    if (mode != boundModes[0])
    {
      boundModes[0] = mode;
      
      TextureFormats.setActiveUnit(GL10.GL_TEXTURE0);
      gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, mode.getValue());
    }
  }
  
  public final void setTexture(int unused, Texture texture)
  {
    Texture previous = boundTextures[0];
    if (previous != texture)
    {
      boundTextures[0] = texture;

      TextureFormats.setActiveUnit(GL10.GL_TEXTURE0);
      
      // GL_TEXTURE_2D is toggled only on a change between no texture and some texture; switching
      // between two textures just rebinds.
      boolean prevValid = previous != null;
      
      boolean currValid;
      if (texture != null)
      {
        gl.glBindTexture(texture.target, texture.handle.id);
        currValid = true;
      }
      else
        currValid = false;
      
      if (prevValid != currValid)
      {
        if (currValid)
          gl.glEnable(GL10.GL_TEXTURE_2D);
        else
          gl.glDisable(GL10.GL_TEXTURE_2D);
      }
    }
  }
  
  final void init(GL10 gl)
  {
    // The cast needs a GL11 context. Every static helper reads this field, so nothing else may run
    // before init.
    GlRenderer.gl = (GL11)gl;

    String model = Build.MODEL;
    String product = Build.PRODUCT;

    // Buffer objects are on by default and are turned off for the listed model and product
    // strings, in which case createBuffer returns BufferedVertexData.
    useBufferObjects = true;
    if (
      "MB200".equals(model)
      || "Behold II".equals(model)
      || "SGH-T939".equals(product)
      || "X10i".equals(model)
    )
    {
      useBufferObjects = false;
    }

    int width = Platform.getDisplayWidth();
    int height = Platform.getDisplayHeight();
    
    viewport.set(0, 0, width, height);
    gl.glViewport(0, 0, width, height);

    // Half the target size in 16.16 fixed point; e.g. a target width of 480 gives 240 << 16.
    int halfWidth = (Platform.getTargetWidth() << 16) / 2;
    int halfHeight = (Platform.getTargetHeight() << 16) / 2;

    projection.setProjection(-halfWidth, halfWidth, -halfHeight, halfHeight, -65536, 65536);

    int cosInt = DIRECTIONS[0] << 16;
    int sinInt = DIRECTIONS[1] << 16;

    // modelView serves as a temporary here. It gets a y scale of -1 and a shift of minus half the
    // target size, is folded into projection, and is then reset to identity.
    modelView.reset();
    modelView.setRotationScale(cosInt, -sinInt);
    modelView.applyFixedScale(65536, -65536, 65536);
    modelView.translate(-halfWidth, -halfHeight, 0);
    projection.multiply(projection, modelView);
    modelView.reset();

    gl.glMatrixMode(GL10.GL_PROJECTION);
    uploadMatrix(projection);
    gl.glMatrixMode(GL10.GL_MODELVIEW);

    // Cleared so the next loadIdentity reaches GL instead of trusting a stale cache.
    identityLoaded = false;
    if (depthMaskPending)
    {
      depthMaskPending = false;
      gl.glDepthMask(false);
    }

    if (blendEnabled == false)
    {
      blendEnabled = true;
      gl.glEnable(GL10.GL_BLEND);
    }

    setBlend(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
    gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
    gl.glShadeModel(GL10.GL_FLAT);
    gl.glDisable(GL10.GL_LIGHTING);
    // The vertex array stays enabled for every draw; flushArrays toggles only the texture
    // coordinate array.
    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
  }
  
  public final void bindIndexBuffer(GlBuffer buffer, int offset, int type)
  {
    indexType = type;

    // ORed so a rebind still pending survives a later call with the same buffer. The offset and
    // type are stored either way.
    indexBufferDirty |= this.indexBuffer != buffer;

    this.indexBuffer = buffer;
    this.indexOffset = offset;
  }

  public final void bindArrayBuffer(GlBuffer buffer, int offset, VertexLayout layout)
  {
    this.arrayBuffer = buffer;
    this.baseOffset = offset;
    this.layout = layout;
    // Always marked dirty, even for the same buffer, because the offset or layout may differ and
    // flushArrays must re-point the attributes.
    arrayDirty = true;
  }

  public final void loadMatrix(FixedMatrix matrix)
  {
    identityLoaded = false;
    
    uploadMatrix(matrix);
  }

  public final void loadModelMatrix(Matrix matrix)
  {
    identityLoaded = false;
    
    // Maps the 2D affine Matrix into the 4x4 array: entries 0, 4, 12 take row 0 (m00, m01, tx) and
    // 1, 5, 13 take row 1. Entries 10 and 15 keep 1.0 from the constructor.
    int[] storage = modelMatrix;

    storage[0] = matrix.m00;
    storage[4] = matrix.m01;
    storage[12] = matrix.tx;
    storage[1] = matrix.m10;
    storage[5] = matrix.m11;
    storage[13] = matrix.ty;
    
    gl.glLoadMatrixx(storage, 0);
  }
  
  public final GlBuffer createIndexBuffer(int size, int usage)
  {
    return createBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, size, usage);
  }

  public final void loadIdentity()
  {
    // Every method that loads another matrix clears identityLoaded, so the call is skipped only
    // while identity is still current.
    if (identityLoaded == false)
    {
      identityLoaded = true;
      
      gl.glLoadIdentity();
    }
  }
  
  public final void setColor(int argb)
  {
    if (currentColor != argb)
    {
      currentColor = argb;
      
      // Each shift moves one byte into bits 16-23, giving byte*65536, and dividing by 255 yields
      // 16.16 fixed point. E.g. alpha 0xFF becomes 65536 (1.0) and red 0x80 becomes 32896 (about
      // 0.5).
      int alpha = ((argb >>  8) & 0xff0000) / 255;
      int red   = ((argb      ) & 0xff0000) / 255;
      int green = ((argb <<  8) & 0xff0000) / 255;
      int blue  = ((argb << 16) & 0xff0000) / 255;
      
      gl.glColor4x(red, green, blue, alpha);
    }
  }

  public final GlBuffer createVertexBuffer(int size, int usage)
  {
    return createBuffer(GL11.GL_ARRAY_BUFFER, size, usage);
  }

  public final void drawArrays(int mode, int offset, int count)
  {
    // Attribute pointers are set only when a buffer was bound with bindArrayBuffer since the last
    // draw.
    if (arrayDirty)
    {
      arrayDirty = false;
      flushArrays();
    }

    gl.glDrawArrays(mode, offset, count);
  }

  public final void drawElements(int mode, int offset, int count)
  {
    if (indexBufferDirty)
    {
      indexBufferDirty = false;
      // Binds the index buffer only if a different one was recorded since the last draw.
      indexBuffer.bind(gl);
    }
    
    if (arrayDirty)
    {
      arrayDirty = false;
      flushArrays();
    }
    
    // Turns the element offset into bytes using the low bits of the GL type. Unsigned byte 0x1401
    // gives shift 0, unsigned short 0x1403 gives 1 and unsigned int 0x1405 gives 2. E.g. offset 10
    // with shorts is 20 bytes, to which indexOffset is added.
    int elementShift = (indexType & 7) >> 1;
    offset <<= elementShift;
    offset += indexOffset;
    
    indexBuffer.drawElements(gl, mode, count, indexType, offset);
  }
}
