package gotk;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;
import org.newdawn.slick.opengl.Texture;
import org.newdawn.slick.util.BufferedImageUtil;

/**
 * Sprite's draws that take a source rectangle or a scale, on a window of its own laid out as the
 * game lays out its 2D screens.
 */
public class SpriteTest {
	
	static final int RED = 0xFF0000, GREEN = 0x00FF00, BLACK = 0;
	
	@Test
	public void sourceRectangleAndFlippedScaledDrawsCoverTheirPixels() throws Exception
	{
		Display.setDisplayMode(new DisplayMode(64, 64));
		Display.create();
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glOrtho(0, 64, 64, 0, -1, 1);
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		// A row of four pixels, the second green and the others red.
		BufferedImage image = new BufferedImage(4, 1, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 4; x++) image.setRGB(x, 0, 0xFF000000 | (x == 1 ? GREEN : RED));
		Texture texture = BufferedImageUtil.getTexture("sprite", image, GL11.GL_NEAREST);
		
		// The green pixel alone, stretched over 32 x 32.
		GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
		new Sprite(32).draw(texture, 0, 0, 32, 32, 1, 0, 1, 1);
		assertEquals(GREEN, pixel(16, 16));
		assertEquals(BLACK, pixel(40, 16));
		
		// Twice as wide and mirrored: each pixel 8 wide, the green one third from the left.
		GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
		new Sprite(16).drawScaled(texture, 0, 0, 1, 1, 2, true);
		assertEquals(GREEN, pixel(20, 8));
		assertEquals(RED, pixel(28, 8));
		assertEquals(BLACK, pixel(36, 8));
		Display.destroy();
	}
	
	// The colour at x, y from the top left, as the ortho projection counts.
	static int pixel(int x, int y)
	{
		ByteBuffer rgb = BufferUtils.createByteBuffer(3);
		GL11.glReadPixels(x, 63 - y, 1, 1, GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, rgb);
		return (rgb.get(0) & 0xFF) << 16 | (rgb.get(1) & 0xFF) << 8 | rgb.get(2) & 0xFF;
	}
}
