/*
 * Loads the game's PNG images into OpenGL textures with Slick's TextureLoader and keeps them in a
 * shared static array indexed by the slot constants. init must run once, with an OpenGL context
 * current, before any slot is read. Slots with no constant stay null, and so does any slot whose
 * load failed. A separate path reads an image from a URL with ImageIO and resamples it into the
 * picture grid as packed ARGB ints.
 */
package gotk;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.newdawn.slick.opengl.Texture;
import org.newdawn.slick.opengl.TextureLoader;
import org.newdawn.slick.util.ResourceLoader;

public class Textures {
    /**
     * Length of matTex; the constants below are indices into it, and init leaves slots 0 and 19 to
     * 23 empty.
     */
    public static final int MAX_TEXTURE = 32;
    public static final int TEXW = 1;
    public static final int TEXF = 2;
    public static final int ENTS = 3;
    public static final int FONT = 4;
    public static final int FONT2 = 5;
    public static final int FADE = 6;
    public static final int HEALTH = 7;
    public static final int HURT = 8;
    public static final int PICKUP = 9;
    public static final int BAR = 10;
    public static final int TITLE = 11;
    public static final int CROSSHAIR = 12;
    public static final int FISTICON = 13;
    public static final int KEYICON = 14;
    public static final int POTICON = 15;
    public static final int WANDICON = 16;
    public static final int SELECTOR = 17;
    public static final int LOGO = 18;
    public static final int WEAPON0 = 24;
    public static final int WEAPON0F = 25;
    public static final int WEAPON1 = 26;
    public static final int WEAPON1F = 27;
    public static final int WEAPON2 = 28;
    public static final int WEAPON2F = 29;
    public static final int WEAPON3 = 30;
    public static final int WEAPON3F = 31;
    
    public static String dir = "res/img/";
    public static Texture progress;
    public static Texture advert;
    public static Texture people;
    
    public static Texture[] matTex;
    
    public static ByteBuffer buffer;
    
    /**
     * Pixel grid indexed as picture[x][y] and filled by the URL loader; it must already be
     * allocated large enough to hold the target block before that loader runs.
     */
    public static int[][] picture;
    
    public static void init() {
        matTex = new Texture[MAX_TEXTURE];
        // Every image but the logo uses nearest filtering, which keeps pixel art sharp when
        // scaled. The logo goes through the one-argument overload and gets linear filtering.
        matTex[TEXW] = loadTex("texw.png", false);
        matTex[TEXF] = loadTex("texf.png", false);
        matTex[ENTS] = loadTex("texents.png", false);
        matTex[FONT] = loadTex("font.png", false);
        matTex[FONT2] = loadTex("font2.png", false);
        matTex[FADE] = loadTex("fade.png", false);
        matTex[HEALTH] = loadTex("health.png", false);
        matTex[HURT] = loadTex("hurt.png", false);
        matTex[PICKUP] = loadTex("pickup.png", false);
        matTex[BAR] = loadTex("bar.png", false);
        matTex[TITLE] = loadTex("title.png", false);
        matTex[CROSSHAIR] = loadTex("crosshair.png", false);
        matTex[FISTICON] = loadTex("fisticon.png", false);
        matTex[KEYICON] = loadTex("keyicon.png", false);
        matTex[POTICON] = loadTex("potionicon.png", false);
        matTex[WANDICON] = loadTex("wandicon.png", false);
        matTex[SELECTOR] = loadTex("selector.png", false);
        matTex[LOGO] = loadTex("rogodigilogo.png");
        matTex[WEAPON0] = loadTex("weapon0.png", false);
        matTex[WEAPON0F] = loadTex("weapon0f.png", false);
        matTex[WEAPON1] = loadTex("weapon1.png", false);
        matTex[WEAPON1F] = loadTex("weapon1f.png", false);
        matTex[WEAPON2] = loadTex("weapon2.png", false);
        matTex[WEAPON2F] = loadTex("weapon2f.png", false);
        matTex[WEAPON3] = loadTex("weapon3.png", false);
        matTex[WEAPON3F] = loadTex("weapon3f.png", false);
    }
    
    /**
     * Defaults to linear filtering.
     */
    public static Texture loadTex(String file) { return loadTex(file, true); }
    
    public static Texture loadTex(String file, boolean smooth) {
        Texture texture;
        try {
            // Files resolve under dir, so "texw.png" is read from res/img/texw.png.
            if (smooth) texture = TextureLoader.getTexture("PNG", ResourceLoader.getResourceAsStream(dir + file), GL11.GL_LINEAR);
            else texture = TextureLoader.getTexture("PNG", ResourceLoader.getResourceAsStream(dir + file), GL11.GL_NEAREST);
            // glTexParameteri acts on whichever texture is bound to GL_TEXTURE_2D, so these calls
            // must follow the load directly. Clamping stops edge texels from sampling the opposite
            // edge.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            return texture;
        } catch (Exception e) {
            // Any failure, including a missing file, is printed and returns null, so that slot
            // ends up null and the game keeps running.
            System.err.println("Failed to load texture"); System.err.println(e); return null;
        }
    }
    
    /**
     * Nearest-neighbour resamples the whole image into a textureWidth by textureHeight block of
     * picture starting at startx, starty. Errors are printed and ignored, and any pixels written
     * before the failure stay in picture.
     */
    public static void loadTex(String url, int startx, int starty, int textureWidth, int textureHeight) {
        try {
            BufferedImage image = ImageIO.read(new URL(url));
            
            int[] pixels = new int[image.getWidth() * image.getHeight()];
            image.getRGB(0, 0, image.getWidth(), image.getHeight(), pixels, 0, image.getWidth());
            
            // Source pixels per target pixel. A 64 by 64 image into a 32 by 32 block gives 2, so
            // target offset 3, 5 reads source pixel 6, 10.
            float scaleWidth = (float)image.getWidth() / textureWidth;
            float scaleHeight = (float)image.getHeight() / textureHeight;
            
            for (int iy = starty; iy < starty + textureHeight; iy++) {
                for (int ix = startx; ix < startx + textureWidth; ix++) {
                    int fx = (int)((ix - startx) * scaleWidth);
                    int fy = (int)((iy - starty) * scaleHeight);
                    
                    // getRGB filled the array row by row, so a source pixel sits at y times the
                    // image width plus x.
                    picture[ix][iy] = pixels[fy * image.getWidth() + fx];
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }
}
