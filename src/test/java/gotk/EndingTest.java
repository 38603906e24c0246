/*
 * Plays the last level from a save: level 15 is written before the game starts with user files
 * kept, then walking forward reaches the ending, and a click returns to the main menu with the
 * player reset.
 */
package gotk;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class EndingTest {
	
	@Test
	public void facingRinaShowsTheEndingThenTheMainMenu() throws Exception
	{
		Player.level = 15;
		GotK.saveProgress();
		// Level goes back to 1 so that Continue below must read 15 from the file rather than find
		// it already set.
		Player.level = 1;
		Play.start(true);
		Play.press(VK_DOWN);
		Play.press(VK_ENTER);
		assertEquals(15, Player.level);
		Play.clickIntoLevel();
		Play.hold(VK_W, () -> GotK.gameState == GotK.STATE_ENDGAME, 10000);
		assertEquals(GotK.MUS_STORY, GotK.musicPlaying);
		
		Play.click();
		Play.waitFor(() -> GotK.gameState == GotK.STATE_MENU, 3000);
		assertEquals(GotK.MUS_MENU, GotK.musicPlaying);
		assertEquals(0, Player.ay, 0);
		assertEquals(100, Player.health, 0);
		// Back on the menu corridor's start marker, flying down it.
		Play.waitFor(() -> Player.z > 512 && Player.z < 2047 && (int) Player.x / 32 == 2, 1000);
	}
}
