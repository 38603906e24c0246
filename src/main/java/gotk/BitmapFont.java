package gotk;

import static org.lwjgl.opengl.GL11.*;

import org.newdawn.slick.opengl.Texture;

/**
 * Draws text from a sprite sheet laid out as a grid of glyph cells. Row 0 holds A-Z, row 1 a-z,
 * row 2 0-9 and row 3 punctuation and arrows. setup must run before any draw call, because every
 * draw reads the static arrays.
 */
public class BitmapFont {
	
	/**
	 * Advance per character in pixels. It is narrower than the drawn glyph size in Letter, so
	 * neighbouring glyphs overlap slightly.
	 */
	private static final int SPACING = 8;
	private static final int HALF_SPACING = 4;
	
	private static Letter[] upperCase;
	private static Letter[] lowerCase;
	private static Letter[] numbers;
	private static Letter[] punc;
	private static Texture texture;
	
	//Set up the font array for a given bitmap
	public static void setup(Texture sheet)
	{
		texture = sheet;
		// punc has room for 26 cells, but drawString only ever uses indices 0 to 15.
		upperCase = new Letter[26]; lowerCase = new Letter[26]; numbers = new Letter[10]; punc = new Letter[26];
		for (int i=0; i< 26; i++) upperCase[i] = new Letter(i, 0);
		for (int i=0; i< 26; i++) lowerCase[i] = new Letter(i, 1);
		for (int i=0; i< 10; i++) numbers[i] = new Letter(i, 2);
		for (int i=0; i< 26; i++) punc[i] = new Letter(i, 3);
	}
	
	//Draw a string within the application
	//Embedded image characters are possible by sending the string as <UP>, <DOWN>, <LEFT> or <RIGHT> for the arrows
	public static void drawString(String string, int x, int y, float r, float g, float b)
	{
		// Resets the current matrix, so any transform set before the call is discarded.
		// Letter.draw then positions each glyph relative to this identity.
		glLoadIdentity();
		texture.bind();
		glEnableClientState(GL_VERTEX_ARRAY);
		glEnableClientState(GL_TEXTURE_COORD_ARRAY);
		glFrontFace(GL_CCW);
		glColor4f(r, g, b, 1);
		// An empty string still sets up and restores GL state but draws nothing.
		if (string.length() > 0)
		{
			// Tags only match when they are the whole string, so "<UP>" inside a longer string
			// prints as separate characters. A single arrow is shifted left by HALF_SPACING.
			if (string.equals("<UP>")) punc[12].draw(x-HALF_SPACING, y);
			else if (string.equals("<DOWN>")) punc[13].draw(x-HALF_SPACING, y);
			else if (string.equals("<LEFT>")) punc[14].draw(x-HALF_SPACING, y);
			else if (string.equals("<RIGHT>")) punc[15].draw(x-HALF_SPACING, y);
			else {
				for(int c=0; c<string.length(); c++)
				{
					// Glyph lookup by ASCII code. 65-90 maps to upperCase[0-25], 97-122 to
					// lowerCase[0-25] and 48-57 to numbers[0-9]. Any character not listed falls
					// through to punc[11], the same cell used for '-'.
					int ascii = string.charAt(c);
					if (ascii > 64 && ascii < 91) upperCase[ascii-65].draw(x+(c*SPACING), y);
					else if (ascii > 96 && ascii < 123) lowerCase[ascii-97].draw(x+(c*SPACING), y);
					else if (ascii > 47 && ascii < 58) numbers[ascii-48].draw(x+(c*SPACING), y);
					else if (ascii == 32) punc[0].draw(x+(c*SPACING), y);
					else if (ascii == 46) punc[1].draw(x+(c*SPACING), y);
					else if (ascii == 44) punc[2].draw(x+(c*SPACING), y);
					else if (ascii == 33) punc[3].draw(x+(c*SPACING), y);
					else if (ascii == 63) punc[4].draw(x+(c*SPACING), y);
					else if (ascii == 34) punc[5].draw(x+(c*SPACING), y);
					else if (ascii == 40) punc[6].draw(x+(c*SPACING), y);
					else if (ascii == 41) punc[7].draw(x+(c*SPACING), y);
					else if (ascii == 58) punc[8].draw(x+(c*SPACING), y);
					else if (ascii == 59) punc[9].draw(x+(c*SPACING), y);
					else if (ascii == 39) punc[10].draw(x+(c*SPACING), y);
					else if (ascii == 45) punc[11].draw(x+(c*SPACING), y);
					else punc[11].draw(x+(c*SPACING), y);
				}
			}
		}
		// Restores white and turns the client arrays off so later drawing is not tinted by this
		// text colour.
		glColor4f(1,1,1,1);
		glDisableClientState(GL_VERTEX_ARRAY);
		glDisableClientState(GL_TEXTURE_COORD_ARRAY);
	}
	
	//As drawString(string, x, y, r, g, b) drawn in full white.
	public static void drawString(String string, int x, int y) { drawString(string, x, y, 1f, 1f, 1f); }
	
	//As drawString(String string, x, y, r, g, b) except it's centred.
	public static void drawCenteredString(String string, int x, int y, float r, float g, float b) {
		// For example, "ABC" is 3*8 = 24 px wide, so drawing starts 12 px left of x. It also
		// starts 4 px above y.
		int lengthOfString = string.length() * SPACING;
		drawString(string, x - (lengthOfString / 2), y - HALF_SPACING, r, g, b);
	}
	
	//As drawCenteredString(string, x, y, r, g, b) drawn in full white.
	public static void drawCenteredString(String string, int x, int y) {
		int lengthOfString = string.length() * SPACING;
		drawString(string, x - (lengthOfString / 2), y - HALF_SPACING);
	}
	
	//As drawString(String string, x, y, r, g, b) except the string is right aligned to x.
	public static void drawRightString(String string, int x, int y, float r, float g, float b) {
		// For example, "ABC" starts 24 px left of x, so the last advance ends at x.
		int lengthOfString = string.length() * SPACING;
		drawString(string, x - lengthOfString, y, r, g, b);
	}
	
	//As drawRightString(string, x, y, r, g, b) drawn in full white.
	public static void drawRightString(String string, int x, int y) {
		int lengthOfString = string.length() * SPACING;
		drawString(string, x - lengthOfString, y);
	}
	
	//Draw a string binding the given texture instead of the one passed to setup.
	public static void drawString(Texture texture, String string, int x, int y, float r, float g, float b)
	{
		glLoadIdentity();
		texture.bind();
		glEnableClientState(GL_VERTEX_ARRAY);
		glEnableClientState(GL_TEXTURE_COORD_ARRAY);
		glFrontFace(GL_CCW);
		glColor4f(r, g, b, 1);
		if (string.length() > 0)
		{
			if (string.equals("<UP>")) punc[12].draw(x-HALF_SPACING, y);
			else if (string.equals("<DOWN>")) punc[13].draw(x-HALF_SPACING, y);
			else if (string.equals("<LEFT>")) punc[14].draw(x-HALF_SPACING, y);
			else if (string.equals("<RIGHT>")) punc[15].draw(x-HALF_SPACING, y);
			else {
				for(int c=0; c<string.length(); c++)
				{
					int ascii = string.charAt(c);
					if (ascii > 64 && ascii < 91) upperCase[ascii-65].draw(x+(c*SPACING), y);
					else if (ascii > 96 && ascii < 123) lowerCase[ascii-97].draw(x+(c*SPACING), y);
					else if (ascii > 47 && ascii < 58) numbers[ascii-48].draw(x+(c*SPACING), y);
					else if (ascii == 32) punc[0].draw(x+(c*SPACING), y);
					else if (ascii == 46) punc[1].draw(x+(c*SPACING), y);
					else if (ascii == 44) punc[2].draw(x+(c*SPACING), y);
					else if (ascii == 33) punc[3].draw(x+(c*SPACING), y);
					else if (ascii == 63) punc[4].draw(x+(c*SPACING), y);
					else if (ascii == 34) punc[5].draw(x+(c*SPACING), y);
					else if (ascii == 40) punc[6].draw(x+(c*SPACING), y);
					else if (ascii == 41) punc[7].draw(x+(c*SPACING), y);
					else if (ascii == 58) punc[8].draw(x+(c*SPACING), y);
					else if (ascii == 59) punc[9].draw(x+(c*SPACING), y);
					else if (ascii == 39) punc[10].draw(x+(c*SPACING), y);
					else if (ascii == 45) punc[11].draw(x+(c*SPACING), y);
					else punc[11].draw(x+(c*SPACING), y);
				}
			}
		}
		glColor4f(1,1,1,1);
		glDisableClientState(GL_VERTEX_ARRAY);
		glDisableClientState(GL_TEXTURE_COORD_ARRAY);
	}
	
	//As drawString(texture, string, x, y, r, g, b) drawn in full white.
	public static void drawString(Texture texture, String string, int x, int y) { drawString(texture, string, x, y, 1f, 1f, 1f); }
	
	//As drawString(Texture texture, String string, x, y, r, g, b) except it's centred.
	public static void drawCenteredString(Texture texture, String string, int x, int y, float r, float g, float b) {
		int lengthOfString = string.length() * SPACING;
		drawString(texture, string, x - (lengthOfString / 2), y - HALF_SPACING, r, g, b);
	}
	
	//As drawCenteredString(texture, string, x, y, r, g, b) drawn in full white.
	public static void drawCenteredString(Texture texture, String string, int x, int y) {
		int lengthOfString = string.length() * SPACING;
		drawString(texture, string, x - (lengthOfString / 2), y - HALF_SPACING);
	}
	
	//As drawString(Texture texture, String string, x, y, r, g, b) except the string is right aligned to x.
	public static void drawRightString(Texture texture, String string, int x, int y, float r, float g, float b) {
		int lengthOfString = string.length() * SPACING;
		drawString(texture, string, x - lengthOfString, y, r, g, b);
	}
	
	//As drawRightString(texture, string, x, y, r, g, b) drawn in full white.
	public static void drawRightString(Texture texture, String string, int x, int y) {
		int lengthOfString = string.length() * SPACING;
		drawString(texture, string, x - lengthOfString, y);
	}
}
