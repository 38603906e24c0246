/*
 * Draws textured quads in OpenGL immediate mode for a sprite of fixed on-screen size. Its many
 * overloads add a light tint, alpha, horizontal mirroring, scaling, a clipped segment or a source
 * rectangle. Every draw method resets the modelview to identity, pushes it, binds the given
 * texture, translates to the position plus the sprite's offset, emits one quad and pops. The
 * sprite holds no texture, so callers pass one on each call and one Sprite can draw any texture at
 * its size. The frame column in drawX picks the part of the texture shown, and step advances it
 * between draws.
 */
package gotk;

import org.lwjgl.opengl.GL11;
import org.newdawn.slick.opengl.Texture;

public class Sprite {
    /**
     * When false, the lit draws ignore their light or colour arguments and draw at full white,
     * though any alpha argument still applies.
     */
    private boolean handlesLight;
    /**
     * Pixel size of the last texture drawn through the source-rectangle draw; only that method
     * reads or writes them.
     */
    private int imageWidth, imageHeight;
    /**
     * Pixel shift added to every draw position, so the quad can sit away from the caller's point.
     */
    private int offsetX, offsetY;
    /**
     * drawX is a frame column index, not a pixel: texture u runs from drawX * textureWidth to one
     * textureWidth further. maxDrawX is where step wraps it back to 0.
     */
    private float drawX, maxDrawX;
    /**
     * On-screen quad size in pixels, set by the constructor.
     */
    private float drawWidth, drawHeight;
    /**
     * Span of one frame in texture coordinates, where 0 to 1 covers the whole texture; both are 1
     * here, so a frame is the full texture.
     */
    private float textureWidth, textureHeight;
    
    /**
     * Square sprite with no offset that responds to light.
     */
    public Sprite(int size) { this(size, size, 0, 0, true); }
    public Sprite(int width, int height) { this(width, height, 0, 0, true); }
    
    public Sprite(int width, int height, int x, int y, boolean lightHandle) {
        drawWidth = width;
        drawHeight = height;
        offsetX = x;
        offsetY = y;
        handlesLight = lightHandle;
        textureWidth = 1;
        textureHeight = 1;
        // As many frame columns as textureWidth fits across the texture.
        maxDrawX = 1 / textureWidth;
    }
    
    /**
     * Truncates to whole pixels before drawing, so 10.7 becomes 10 and -0.5 becomes 0; the
     * float-position overloads keep the exact value instead.
     */
    public void draw(Texture texture, float x, float y) { draw(texture, (int)x, (int)y); }
    
    /**
     * Sets no colour, so the quad takes whatever colour an earlier call left in the OpenGL state,
     * such as a dim tint from a lit draw.
     */
    public void draw(Texture texture, int x, int y) {
        // Loading identity before the push discards any transform left on the current matrix, so x
        // and y are absolute in the projection's space. The push and pop keep this call's
        // translation from reaching later draws.
        GL11.glLoadIdentity();
        GL11.glPushMatrix();
        
        texture.bind();
        GL11.glTranslatef(x + offsetX, y + offsetY, 0);
        
        // Corners run top-left, bottom-left, bottom-right, top-right, and each is paired with the
        // matching corner of the current frame in the texture.
        GL11.glBegin(GL11.GL_QUADS);
            GL11.glTexCoord2f(drawX * textureWidth, 0);
            GL11.glVertex2f(0, 0);
            
            GL11.glTexCoord2f(drawX * textureWidth, textureHeight);
            GL11.glVertex2f(0, drawHeight);
            
            GL11.glTexCoord2f(drawX * textureWidth + textureWidth, textureHeight);
            GL11.glVertex2f(drawWidth, drawHeight);
            
            GL11.glTexCoord2f(drawX * textureWidth + textureWidth, 0);
            GL11.glVertex2f(drawWidth, 0);
        GL11.glEnd();
        
        GL11.glPopMatrix();
    }
    
    /**
     * Draws a pixel rectangle of the source image stretched to w by h. imageWidth and imageHeight
     * take the texture's pixel size, padding included, for the conversion to texture space.
     */
    public void draw(Texture texture, float x, float y, float w, float h, float srcx, float srcy, float srcw, float srch) {
        GL11.glLoadIdentity();
        GL11.glPushMatrix();
        
        texture.bind();
        GL11.glTranslatef(x + offsetX, y + offsetY, 0);
        
        // Resets the colour so a tint from a previous lit draw does not carry over.
        GL11.glColor4f(1, 1, 1, 1);
        
        imageWidth = texture.getTextureWidth();
        imageHeight = texture.getTextureHeight();
        
        // These locals hide the fields of the same names, so the sprite's frame and size play no
        // part here and the pixel rectangle maps straight to texture coordinates. For example,
        // with a 64-pixel-wide texture, srcx 16 and srcw 16 give u from 0.25 to 0.5.
        float drawX = (srcx / imageWidth) * textureWidth;
        float drawY = (srcy / imageHeight) * textureHeight;
        float drawWidth = (srcw / imageWidth) * textureWidth;
        float drawHeight = (srch / imageHeight) * textureHeight;
        
        GL11.glBegin(GL11.GL_QUADS);
            GL11.glTexCoord2f(drawX, drawY);
            GL11.glVertex2f(0, 0);
            
            GL11.glTexCoord2f(drawX, drawY + drawHeight);
            // The quad is w by h pixels whatever srcw and srch are, so the source area is
            // stretched or shrunk to fit.
            GL11.glVertex2f(0, h);
            
            GL11.glTexCoord2f(drawX + drawWidth, drawY + drawHeight);
            GL11.glVertex2f(w, h);
            
            GL11.glTexCoord2f(drawX + drawWidth, drawY);
            GL11.glVertex2f(w, 0);
        GL11.glEnd();
        
        GL11.glPopMatrix();
    }
    
    /**
     * w and h are fractions of the sprite. Texture coordinates run from 0 to w and 0 to h, and the
     * quad is drawWidth * w by drawHeight * h. With a 32-pixel sprite, a w of 0.5 draws a 16-pixel
     * quad showing the left half of the texture, so the image is cut off rather than squashed. The
     * animation frame is ignored.
     */
    public void drawSegment(Texture texture, int x, int y, float w, float h) {
        GL11.glLoadIdentity();
        GL11.glPushMatrix();
        
        texture.bind();
        GL11.glTranslatef(x + offsetX, y + offsetY, 0);
        
        GL11.glColor4f(1, 1, 1, 1);
        
        GL11.glBegin(GL11.GL_QUADS);
            GL11.glTexCoord2f(0, 0);
            GL11.glVertex2f(0, 0);
            
            GL11.glTexCoord2f(0, h);
            GL11.glVertex2f(0, drawHeight * h);
            
            GL11.glTexCoord2f(w, h);
            GL11.glVertex2f(drawWidth * w, drawHeight * h);
            
            GL11.glTexCoord2f(w, 0);
            GL11.glVertex2f(drawWidth * w, 0);
        GL11.glEnd();
        
        GL11.glPopMatrix();
    }
    
    /**
     * Mirroring swaps the x of the left and right vertices but keeps their texture coordinates, so
     * the frame's right edge lands on the left. The quad still spans 0 to drawWidth, so a flipped
     * sprite stays in place.
     */
    public void draw(Texture texture, float x, float y, boolean flip) {
        GL11.glLoadIdentity();
        GL11.glPushMatrix();
        
        texture.bind();
        GL11.glTranslatef(x + offsetX, y + offsetY, 0);
        
        GL11.glColor4f(1, 1, 1, 1);
        
        GL11.glBegin(GL11.GL_QUADS);
            GL11.glTexCoord2f(drawX * textureWidth, 0);
            GL11.glVertex2f(flip ? drawWidth : 0, 0);
            
            GL11.glTexCoord2f(drawX * textureWidth, textureHeight);
            GL11.glVertex2f(flip ? drawWidth : 0, drawHeight);
            
            GL11.glTexCoord2f(drawX * textureWidth + textureWidth, textureHeight);
            GL11.glVertex2f(flip ? 0 : drawWidth, drawHeight);
            
            GL11.glTexCoord2f(drawX * textureWidth + textureWidth, 0);
            GL11.glVertex2f(flip ? 0 : drawWidth, 0);
        GL11.glEnd();
        
        GL11.glPopMatrix();
    }
    
    public void draw(Texture texture, int x, int y, float light) {
        GL11.glLoadIdentity();
        GL11.glPushMatrix();
        
        texture.bind();
        GL11.glTranslatef(x + offsetX, y + offsetY, 0);
        
        // light scales all three colour channels alike, so 0.5 draws at half brightness.
        if (handlesLight) GL11.glColor4f(light, light, light, 1);
        else GL11.glColor4f(1, 1, 1, 1);
        
        GL11.glBegin(GL11.GL_QUADS);
            GL11.glTexCoord2f(drawX * textureWidth, 0);
            GL11.glVertex2f(0, 0);
            
            GL11.glTexCoord2f(drawX * textureWidth, textureHeight);
            GL11.glVertex2f(0, drawHeight);
            
            GL11.glTexCoord2f(drawX * textureWidth + textureWidth, textureHeight);
            GL11.glVertex2f(drawWidth, drawHeight);
            
            GL11.glTexCoord2f(drawX * textureWidth + textureWidth, 0);
            GL11.glVertex2f(drawWidth, 0);
        GL11.glEnd();
        
        GL11.glPopMatrix();
    }
    
    public void draw(Texture texture, int x, int y, float light, boolean flip) {
        GL11.glLoadIdentity();
        GL11.glPushMatrix();
        
        texture.bind();
        GL11.glTranslatef(x + offsetX, y + offsetY, 0);
        
        // Same tint rule as the unflipped lit draw, combined with the vertex swap used for
        // mirroring.
        if (handlesLight) GL11.glColor4f(light, light, light, 1);
        else GL11.glColor4f(1, 1, 1, 1);
        
        GL11.glBegin(GL11.GL_QUADS);
            GL11.glTexCoord2f(drawX * textureWidth, 0);
            GL11.glVertex2f(flip ? drawWidth : 0, 0);
            
            GL11.glTexCoord2f(drawX * textureWidth, textureHeight);
            GL11.glVertex2f(flip ? drawWidth : 0, drawHeight);
            
            GL11.glTexCoord2f(drawX * textureWidth + textureWidth, textureHeight);
            GL11.glVertex2f(flip ? 0 : drawWidth, drawHeight);
            
            GL11.glTexCoord2f(drawX * textureWidth + textureWidth, 0);
            GL11.glVertex2f(flip ? 0 : drawWidth, 0);
        GL11.glEnd();
        
        GL11.glPopMatrix();
    }
    
    public void draw(Texture texture, int x, int y, float light, float alpha) {
        GL11.glLoadIdentity();
        GL11.glPushMatrix();
        
        texture.bind();
        GL11.glTranslatef(x + offsetX, y + offsetY, 0);
        
        // alpha is applied in both branches, so a sprite that ignores light can still fade; it
        // shows only while OpenGL blending is enabled.
        if (handlesLight) GL11.glColor4f(light, light, light, alpha);
        else GL11.glColor4f(1, 1, 1, alpha);
        
        GL11.glBegin(GL11.GL_QUADS);
            GL11.glTexCoord2f(drawX * textureWidth, 0);
            GL11.glVertex2f(0, 0);
            
            GL11.glTexCoord2f(drawX * textureWidth, textureHeight);
            GL11.glVertex2f(0, drawHeight);
            
            GL11.glTexCoord2f(drawX * textureWidth + textureWidth, textureHeight);
            GL11.glVertex2f(drawWidth, drawHeight);
            
            GL11.glTexCoord2f(drawX * textureWidth + textureWidth, 0);
            GL11.glVertex2f(drawWidth, 0);
        GL11.glEnd();
        
        GL11.glPopMatrix();
    }
    
    public void drawScaled(Texture texture, float x, float y, float light, float alpha, float scale) {
        GL11.glLoadIdentity();
        GL11.glPushMatrix();
        
        // The quad is drawn 0.025 larger than asked, so a scale of 1 becomes 1.025 and a 32-pixel
        // sprite covers 32.8 pixels. Java passes scale by value, so the caller's variable is not
        // changed.
        scale += 0.025f;
        
        texture.bind();
        GL11.glTranslatef(x + offsetX, y + offsetY, 0);
        
        if (handlesLight) GL11.glColor4f(light, light, light, alpha);
        else GL11.glColor4f(1, 1, 1, alpha);
        
        GL11.glBegin(GL11.GL_QUADS);
            GL11.glTexCoord2f(drawX * textureWidth, 0);
            GL11.glVertex2f(0, 0);
            
            GL11.glTexCoord2f(drawX * textureWidth, textureHeight);
            // The quad grows from its top-left corner at the translated position; only the right
            // and bottom edges move out.
            GL11.glVertex2f(0, drawHeight * scale);
            
            GL11.glTexCoord2f(drawX * textureWidth + textureWidth, textureHeight);
            GL11.glVertex2f(drawWidth * scale, drawHeight * scale);
            
            GL11.glTexCoord2f(drawX * textureWidth + textureWidth, 0);
            GL11.glVertex2f(drawWidth * scale, 0);
        GL11.glEnd();
        
        GL11.glPopMatrix();
    }
    
    public void drawScaled(Texture texture, float x, float y, float light, float alpha, float scale, boolean flip) {
        GL11.glLoadIdentity();
        GL11.glPushMatrix();
        
        scale += 0.025f;
        
        texture.bind();
        GL11.glTranslatef(x + offsetX, y + offsetY, 0);
        
        if (handlesLight) GL11.glColor4f(light, light, light, alpha);
        else GL11.glColor4f(1, 1, 1, alpha);
        
        GL11.glBegin(GL11.GL_QUADS);
            GL11.glTexCoord2f(drawX * textureWidth, 0);
            // Both mirrored x values are multiplied by scale, so the flipped quad covers the same
            // 0 to drawWidth * scale span as the unflipped one.
            GL11.glVertex2f((flip ? drawWidth : 0) * scale, 0);
            
            GL11.glTexCoord2f(drawX * textureWidth, textureHeight);
            GL11.glVertex2f((flip ? drawWidth : 0) * scale, drawHeight * scale);
            
            GL11.glTexCoord2f(drawX * textureWidth + textureWidth, textureHeight);
            GL11.glVertex2f((flip ? 0 : drawWidth) * scale, drawHeight * scale);
            
            GL11.glTexCoord2f(drawX * textureWidth + textureWidth, 0);
            GL11.glVertex2f((flip ? 0 : drawWidth) * scale, 0);
        GL11.glEnd();
        
        GL11.glPopMatrix();
    }
    
    public void draw(Texture texture, int x, int y, float light, float alpha, boolean flip) {
        GL11.glLoadIdentity();
        GL11.glPushMatrix();
        
        texture.bind();
        GL11.glTranslatef(x + offsetX, y + offsetY, 0);
        
        // Combines the alpha draw's tint with the mirroring vertex swap, at unscaled size.
        if (handlesLight) GL11.glColor4f(light, light, light, alpha);
        else GL11.glColor4f(1, 1, 1, alpha);
        
        GL11.glBegin(GL11.GL_QUADS);
            GL11.glTexCoord2f(drawX * textureWidth, 0);
            GL11.glVertex2f(flip ? drawWidth : 0, 0);
            
            GL11.glTexCoord2f(drawX * textureWidth, textureHeight);
            GL11.glVertex2f(flip ? drawWidth : 0, drawHeight);
            
            GL11.glTexCoord2f(drawX * textureWidth + textureWidth, textureHeight);
            GL11.glVertex2f(flip ? 0 : drawWidth, drawHeight);
            
            GL11.glTexCoord2f(drawX * textureWidth + textureWidth, 0);
            GL11.glVertex2f(flip ? 0 : drawWidth, 0);
        GL11.glEnd();
        
        GL11.glPopMatrix();
    }
    
    public void draw(Texture texture, int x, int y, float r, float g, float b) {
        GL11.glLoadIdentity();
        GL11.glPushMatrix();
        
        texture.bind();
        GL11.glTranslatef(x + offsetX, y + offsetY, 0);
        
        // r, g and b tint each channel separately with alpha fixed at 1; a sprite that ignores
        // light drops the tint entirely.
        if (handlesLight) GL11.glColor4f(r, g, b, 1);
        else GL11.glColor4f(1, 1, 1, 1);
        
        GL11.glBegin(GL11.GL_QUADS);
            GL11.glTexCoord2f(drawX * textureWidth, 0);
            GL11.glVertex2f(0, 0);
            
            GL11.glTexCoord2f(drawX * textureWidth, textureHeight);
            GL11.glVertex2f(0, drawHeight);
            
            GL11.glTexCoord2f(drawX * textureWidth + textureWidth, textureHeight);
            GL11.glVertex2f(drawWidth, drawHeight);
            
            GL11.glTexCoord2f(drawX * textureWidth + textureWidth, 0);
            GL11.glVertex2f(drawWidth, 0);
        GL11.glEnd();
        
        GL11.glPopMatrix();
    }
    
    /**
     * Advances one frame column and wraps at maxDrawX. With textureWidth at 1, maxDrawX is 1, so
     * drawX goes from 0 to 1 and straight back to 0, and the first frame stays shown.
     */
    public void step() {
        drawX++;
        if (drawX >= maxDrawX) drawX = 0;
    }
}
