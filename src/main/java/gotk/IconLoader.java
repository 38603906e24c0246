package gotk;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/**
 * Reads the window icon for Display.setIcon, which takes RGBA bytes in direct buffers.
 */
public class IconLoader {
	
	public static ByteBuffer[] load(String file) throws IOException
	{
		BufferedImage image = ImageIO.read(new File(file));
		
		// getRGB gives packed ARGB row by row, so each pixel is reordered to R, G, B, A.
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(0, 0, image.getWidth(), image.getHeight(), pixels, 0, image.getWidth());
		
		ByteBuffer buffer = ByteBuffer.allocateDirect(pixels.length * 4);
		for (int colour : pixels) buffer.put((byte)Maths.getRed(colour)).put((byte)Maths.getGreen(colour)).put((byte)Maths.getBlue(colour)).put((byte)Maths.getAlpha(colour));
		buffer.flip();
		return(new ByteBuffer[] { buffer });
	}
}
