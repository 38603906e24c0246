/*
 * Starts with no settings file, changes each row of the options screen with keys, clicks and a
 * right click, checks the file written on leaving, then plays a new game with those settings to
 * compare the two stereo halves on screen and the pitch under inverted mouse.
 */
package gotk;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.lwjgl.opengl.Display;

/**
 * The options screen, then a game played with the options it set: stereo vision and inverted mouse.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
	
	@BeforeClass
	public static void start() throws Exception { Play.start(false); }
	
	@Test
	public void step1OptionsChangeTheirRowsAndAreSavedOnLeaving() throws Exception
	{
		// Play.start(false) deleted the file, so it can only appear once options are left.
		assertFalse(Files.exists(Paths.get("user/settings.cfg")));
		// Row 2 of the main menu opens Options.
		GotK.cursorPos = 2;
		Play.press(VK_ENTER);
		assertEquals(GotK.MENU_OPTIONS, GotK.menuState);
		// The marker stays on row 2, sound volume.
		Play.press(VK_LEFT);
		// Volumes move 5 a press: two Lefts take sound from 100 to 90, and Enter adds 5, giving
		// 95.
		Play.press(VK_LEFT);
		assertEquals(90, GotK.soundVolume);
		Play.press(VK_ENTER);
		assertEquals(95, GotK.soundVolume);
		// Row 1 is music volume: it ends at 100 after Right and 95 after Left.
		Play.press(VK_UP);
		Play.press(VK_RIGHT);
		assertEquals(100, GotK.musicVolume);
		Play.press(VK_LEFT);
		assertEquals(95, GotK.musicVolume);
		// Row 0 is the HUD position, taken to 2 by Right then Enter.
		Play.press(VK_UP);
		Play.press(VK_RIGHT);
		Play.press(VK_ENTER);
		assertEquals(2, GotK.hudPosition);
		// Three Downs from 0 reach row 3, stereo, which Enter turns on; row 4, invert mouse, is
		// turned on by a click.
		Play.press(VK_DOWN);
		Play.press(VK_DOWN);
		Play.press(VK_DOWN);
		assertEquals(3, GotK.cursorPos);
		Play.press(VK_ENTER);
		assertTrue(GotK.stereoOn);
		Play.press(VK_DOWN);
		Play.click();
		assertTrue(GotK.invertMouse);
		Play.press(VK_DOWN);
		// Right and D alternate, showing both raise mouseSens; twenty presses end at 20, then Left
		// leaves 19.
		for (int i = 0; i < 20; i++) Play.press(i % 2 == 0 ? VK_RIGHT : VK_D);
		assertEquals(20, GotK.mouseSens);
		Play.press(VK_LEFT);
		// Down from the last row, 5, wraps to 0.
		Play.press(VK_DOWN);
		assertEquals(0, GotK.cursorPos);
		
		Play.press(VK_ESCAPE);
		assertEquals(GotK.MENU_MAIN, GotK.menuState);
		assertEquals(GotK.STATE_MENU, GotK.gameState);
		// One value per line with CRLF endings, hudPosition first and mouseSens last, and 1 for
		// each option turned on.
		assertEquals("2\r\n95\r\n95\r\n1\r\n1\r\n19\r\n", new String(Files.readAllBytes(Paths.get("user/settings.cfg"))));
		// mouseSensitivity is the reciprocal of mouseSens: 1 / 19.
		assertEquals(1f / 19, GotK.mouseSensitivity, 0);
		
		// A right click leaves too.
		GotK.cursorPos = 2;
		Play.press(VK_ENTER);
		assertEquals(GotK.MENU_OPTIONS, GotK.menuState);
		Play.rightClick();
		assertEquals(GotK.MENU_MAIN, GotK.menuState);
	}
	
	@Test
	public void step2StereoDrawsTheViewTwiceSideBySide() throws Exception
	{
		// New game from row 0, then Enter through the story.
		GotK.cursorPos = 0;
		Play.press(VK_ENTER);
		Play.press(VK_ENTER);
		Play.waitFor(() -> GotK.gameState == GotK.STATE_GAME, 5000);
		Thread.sleep(500);
		// With stereo on, both halves show nearly the same view and differ by under 8 per channel
		// on average; with it off, one view spans the window and they differ by over 12.
		assertTrue(halvesDiffer() < 8);
		GotK.stereoOn = false;
		Thread.sleep(500);
		assertTrue(halvesDiffer() > 12);
	}
	
	@Test
	public void step3InvertedMouseYPitchesTheOtherWay() throws Exception
	{
		int midX = Display.getX() + 400, midY = Display.getY() + 300;
		Play.robot.mouseMove(midX, midY - 200);
		// Up turns the view down when inverted: 200 pixels at sensitivity 19 are about 10 degrees.
		Play.waitFor(() -> Player.ax > 5, 1000);
	}
	
	// The mean difference per colour channel between the left and right halves of the view.
	static double halvesDiffer()
	{
		// A strip starting 100 pixels below the window top, 800 wide and 300 high, split into
		// halves at x 400.
		BufferedImage shot = Play.robot.createScreenCapture(new Rectangle(Display.getX(), Display.getY() + 100, 800, 300));
		long sum = 0;
		for (int y = 0; y < 300; y++) {
			for (int x = 0; x < 400; x++) {
				int a = shot.getRGB(x, y), b = shot.getRGB(x + 400, y);
				// Shifts 0, 8 and 16 take blue, green and red; alpha is left out.
				for (int shift = 0; shift < 24; shift += 8) sum += Math.abs(((a >> shift) & 255) - ((b >> shift) & 255));
			}
		}
		// Dividing by pixels times three channels gives a mean from 0 to 255.
		return sum / (400.0 * 300 * 3);
	}
}
