/*
 * Wraps one GL texture name held in a TextureRef, which is registered with Platform for cleanup
 * together with this object. The four sampler setters cache the last value and only bind and call
 * glTexParameteri when it changes, so repeated calls issue no GL work. Every bind goes through
 * unit GL_TEXTURE1 with the target field, and all GL calls read GlRenderer.gl, so these methods
 * need that context to be current.
 */
package mojo;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public final class Texture {

    /**
     * Binding target passed to every glBindTexture and glTexParameteri call in this class.
     */
    int target;
    int format;

    final TextureRef handle;
    int textureWidth;
    int textureHeight;

    private int wrapS;
    private int wrapT;
    private int minFilter;
    private int magFilter;

    /**
     * Cached sampler state starts at REPEAT and NEAREST, and a setter given the value already
     * cached makes no GL call.
     */
    Texture() {
        this.handle = new TextureRef();
        Platform.registerCleanup(this, handle);

        wrapS = GL10.GL_REPEAT;
        wrapT = GL10.GL_REPEAT;
        minFilter = GL10.GL_NEAREST;
        magFilter = GL10.GL_NEAREST;
    }

    /**
     * Leaves unit GL_TEXTURE1 active with this texture bound when it returns.
     */
    private void bindTexture() {
        GL10 gl = GlRenderer.gl;
        TextureFormats.setActiveUnit(GL10.GL_TEXTURE1);
        gl.glBindTexture(target, handle.id);
    }

    public final void release() {
        handle.execute();
    }

    public final void setMinFilter(int minFilter) {
        if (this.minFilter != minFilter) {
            this.minFilter = minFilter;
            bindTexture();
            GlRenderer.gl.glTexParameteri(target, GL11.GL_TEXTURE_MIN_FILTER, minFilter);
        }
    }

    public final void setMagFilter(int magFilter) {
        if (this.magFilter != magFilter) {
            this.magFilter = magFilter;
            bindTexture();
            GlRenderer.gl.glTexParameteri(target, GL11.GL_TEXTURE_MAG_FILTER, magFilter);
        }
    }

    public final void setWrapS(int wrapS) {
        if (this.wrapS != wrapS) {
            this.wrapS = wrapS;
            bindTexture();
            GlRenderer.gl.glTexParameteri(target, GL11.GL_TEXTURE_WRAP_S, wrapS);
        }
    }

    public final void setWrapT(int wrapT) {
        if (this.wrapT != wrapT) {
            this.wrapT = wrapT;
            bindTexture();
            GlRenderer.gl.glTexParameteri(target, GL11.GL_TEXTURE_WRAP_T, wrapT);
        }
    }

    /**
     * texSubImage2D only replaces texels, so level 0 must already be allocated at least as large
     * as the bitmap, which is written at offset 0,0.
     */
    final void uploadBitmap(Bitmap bitmap) {
        
        bindTexture();
        GLUtils.texSubImage2D(target, 0, 0, 0, bitmap);
    }

    @Override
    public final int hashCode() {
        // The GL name doubles as the hash, and a name of 0 is what isEmpty treats as no texture.
        return handle.id;
    }
    
    public final boolean isEmpty() {
        return handle.id == 0;
    }

    public final int getTextureWidth() {
        return textureWidth;
    }

    public final int getTextureHeight() {
        return textureHeight;
    }

}
