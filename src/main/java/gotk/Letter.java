/*
 * Builds one 10x10 quad textured with a 20-unit cell of a 1024-unit sheet, and draws it from
 * client-side vertex and texture arrays set up once per letter.
 */
package gotk;

import static org.lwjgl.opengl.GL11.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

class Letter {
	
	private static float DRAW_SIZE = 10, LETTER_SIZE = 20, SHEET_SIZE = 1024;
	
	private float[] vertices = { 0, 0, 0, 0, DRAW_SIZE, 0, DRAW_SIZE, 0, 0, DRAW_SIZE, DRAW_SIZE, 0 };
	private float[] texes;
	private FloatBuffer vertexBuffer;
	private FloatBuffer textureBuffer;
	
	public Letter(float index, float row)
	{
		// index and row are cell positions; scaling by 20 gives sheet units, so cell 3 of row 1
		// starts at 60,20 and maps to texture coordinates 60/1024, 20/1024.
		index *= LETTER_SIZE; row *= LETTER_SIZE;
		texes = new float[] { index/SHEET_SIZE, row/SHEET_SIZE, index/SHEET_SIZE, (row+LETTER_SIZE)/SHEET_SIZE, (index+LETTER_SIZE)/SHEET_SIZE, row/SHEET_SIZE, (index+LETTER_SIZE)/SHEET_SIZE, (row+LETTER_SIZE)/SHEET_SIZE };
		
		// LWJGL array pointers need direct buffers in native byte order; position 0 makes GL read
		// from the start.
		ByteBuffer bb=ByteBuffer.allocateDirect(vertices.length * 4); bb.order(ByteOrder.nativeOrder());
		vertexBuffer = bb.asFloatBuffer(); vertexBuffer.put(vertices); vertexBuffer.position(0);
		bb=ByteBuffer.allocateDirect(texes.length * 4); bb.order(ByteOrder.nativeOrder());
		textureBuffer = bb.asFloatBuffer(); textureBuffer.put(texes); textureBuffer.position(0);
		
	}
	
	public void draw(float x, float y)
	{
		// The caller must have bound the texture and enabled both client states; the later reverse
		// translate restores the matrix for the next letter.
		glTranslatef(x, y, 0);
		glVertexPointer(3, 0, vertexBuffer); glTexCoordPointer(2, 0, textureBuffer);
		// 12 floats / 3 gives 4 vertices, drawn as a two-triangle strip.
		glDrawArrays(GL_TRIANGLE_STRIP, 0, vertices.length / 3);
		glTranslatef(-x, -y, 0);
	}
}
