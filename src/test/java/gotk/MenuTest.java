/*
 * Plays one game's main menu from its first frame, so each step relies on the row and menu the
 * last one left. press wraps Play.press for the Runnable lambdas in step2, which cannot throw
 * InterruptedException.
 */
package gotk;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.lwjgl.input.Mouse;

/**
 * The main menu, Help, the debug overlay, mouse release and Quit, played in this order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	
	@BeforeClass
	public static void start() throws Exception { Play.start(false); }
	
	@Test
	public void step1MarkerMovesWrapsAndChooses() throws Exception
	{
		// The menu has rows 0 to 4, S and W move like Down and Up, and the marker wraps: 0, Down
		// 1, S 2, W 1, Up 0, Up 4, Down 0.
		assertEquals(0, GotK.cursorPos);
		Play.press(VK_DOWN);
		assertEquals(1, GotK.cursorPos);
		Play.press(VK_S);
		assertEquals(2, GotK.cursorPos);
		Play.press(VK_W);
		Play.press(VK_UP);
		Play.press(VK_UP);
		assertEquals(4, GotK.cursorPos);
		Play.press(VK_DOWN);
		assertEquals(0, GotK.cursorPos);
		// The wheel moves one row per notch, positive notches down.
		Play.wheel(1);
		assertEquals(1, GotK.cursorPos);
		Play.wheel(-1);
		assertEquals(0, GotK.cursorPos);
		
		// Two rows up from 0 is row 3, Help, which Enter and a click both open.
		Play.press(VK_UP);
		Play.press(VK_UP);
		Play.press(VK_ENTER);
		assertEquals(GotK.MENU_HELP, GotK.menuState);
		Play.press(VK_ESCAPE);
		assertEquals(GotK.MENU_MAIN, GotK.menuState);
		Play.click();
		assertEquals(GotK.MENU_HELP, GotK.menuState);
	}
	
	@Test
	public void step2HelpReturnsOnEscapeEnterOrClick() throws Exception
	{
		// Each way out is tried in turn; Enter reopens Help from row 3 so the next one starts
		// inside it, and the final Escape leaves Help for the steps after.
		for (Runnable leave : new Runnable[] {() -> press(VK_ESCAPE), () -> press(VK_ENTER), () -> { try { Play.click(); } catch (InterruptedException e) {} }}) {
			assertEquals(GotK.MENU_HELP, GotK.menuState);
			leave.run();
			assertEquals(GotK.MENU_MAIN, GotK.menuState);
			assertEquals(GotK.STATE_MENU, GotK.gameState);
			Play.press(VK_ENTER);
		}
		Play.press(VK_ESCAPE);
	}
	
	@Test
	public void step3GraveTogglesTheDebugOverlay() throws Exception
	{
		assertFalse(GotK.debugMode);
		Play.press(VK_BACK_QUOTE);
		assertTrue(GotK.debugMode);
		Play.press(VK_BACK_QUOTE);
		assertFalse(GotK.debugMode);
	}
	
	@Test
	public void step4XFreesAndGrabsTheMouse() throws Exception
	{
		// The mouse is grabbed on the menu, and X toggles the grab.
		assertTrue(Mouse.isGrabbed());
		Play.press(VK_X);
		assertFalse(Mouse.isGrabbed());
		Play.press(VK_X);
		assertTrue(Mouse.isGrabbed());
	}
	
	@Test
	public void step5QuitRowEndsTheProgram() throws Exception
	{
		// The marker is still on row 3 from Help, so one Down reaches Quit on row 4; the game
		// thread must end within 5 s.
		Play.press(VK_DOWN);
		assertEquals(4, GotK.cursorPos);
		Play.press(VK_ENTER);
		Play.game.join(5000);
		assertFalse(Play.game.isAlive());
	}
	
	static void press(int key)
	{
		// The interrupt is rethrown unchecked so the test fails rather than carrying on.
		try { Play.press(key); } catch (InterruptedException e) { throw new RuntimeException(e); }
	}
}
