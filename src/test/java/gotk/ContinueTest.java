package gotk;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Continue with no save, death on level 1, the pause menu, Load game, death on a later level and the
 * boss levels, in this order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContinueTest {
	
	@BeforeClass
	public static void start() throws Exception { Play.start(false); }
	
	@Test
	public void step1ContinueWithNoSaveStartsLevel1() throws Exception
	{
		Play.press(VK_DOWN);
		Play.press(VK_ENTER);
		assertEquals(GotK.STATE_SWITCHLEVEL, GotK.gameState);
		assertEquals(1, Player.level);
		Play.clickIntoLevel();
		assertArrayEquals(new byte[] {1, 0, 0, 0}, Arrays.copyOf(Player.items, 4));
	}
	
	@Test
	public void step2DeathOnLevel1ResetsTheItemsToTheSword() throws Exception
	{
		Play.hold(VK_W, () -> Player.z < 600, 3000);
		Player.items[1] = 3;
		Player.health = 0;
		Play.waitFor(() -> GotK.gameState == GotK.STATE_SWITCHLEVEL && Player.health == 100, 2000);
		assertEquals(624, Player.z, 0);
		assertArrayEquals(new byte[] {1, 0, 0, 0}, Arrays.copyOf(Player.items, 4));
	}
	
	@Test
	public void step3PauseMenuRowsWrapAndContinueThisGame() throws Exception
	{
		Play.clickIntoLevel();
		Play.press(VK_ESCAPE);
		assertEquals(GotK.STATE_MENUGAME, GotK.gameState);
		GotK.cursorPos = 0;
		Play.press(VK_UP);
		assertEquals(5, GotK.cursorPos);
		Play.press(VK_DOWN);
		Play.press(VK_DOWN);
		assertEquals(1, GotK.cursorPos);
		Play.press(VK_ENTER);
		assertEquals(GotK.STATE_GAME, GotK.gameState);
		Play.press(VK_ESCAPE);
	}
	
	@Test
	public void step4LoadGameStartsTheSavedLevelWithTheSavedItems() throws Exception
	{
		save(2, 2, 3, 1);
		Play.press(VK_DOWN);
		assertEquals(2, GotK.cursorPos);
		Play.press(VK_ENTER);
		assertEquals(GotK.STATE_SWITCHLEVEL, GotK.gameState);
		assertEquals(2, Player.level);
		assertArrayEquals(new byte[] {1, 2, 3, 1}, Arrays.copyOf(Player.items, 4));
	}
	
	@Test
	public void step5DeathOnALaterLevelReloadsTheSave() throws Exception
	{
		Play.clickIntoLevel();
		int ents = Entity.lastEnt;
		assertEquals(1, ents);
		// The ogre wakes, comes and hits for 10.
		Play.waitFor(() -> Player.health < 100, 20000);
		assertEquals(90, Player.health, 0);
		Player.items[1] = 9;
		Player.health = 0;
		Play.waitFor(() -> GotK.gameState == GotK.STATE_SWITCHLEVEL && Player.health == 100, 2000);
		// loadProgress sets health before loadLevel runs.
		Thread.sleep(500);
		assertEquals(2, Player.level);
		assertArrayEquals(new byte[] {1, 2, 3, 1}, Arrays.copyOf(Player.items, 4));
		assertEquals("the same enemies as the first time", ents, Entity.lastEnt);
	}
	
	@Test
	public void step6BossLevelsHaveBossMusicAndFloor() throws Exception
	{
		for (int level : new int[] {5, 10}) {
			load(level);
			assertEquals(2, GotK.fMap[(int) Player.x / 32][(int) Player.z / 32]);
			Play.clickIntoLevel();
			assertEquals(level == 5 ? GotK.MUS_BOSS1 : GotK.MUS_BOSS2, GotK.musicPlaying);
		}
	}
	
	@Test
	public void step7ThePlayerFacesAwayFromTheFacingMarker() throws Exception
	{
		// Level 6 has the marker left of the start, 11 right of it and 13 above it.
		int[][] levelsAndHeadings = {{6, 90}, {11, 270}, {13, 180}};
		for (int[] levelAndHeading : levelsAndHeadings) {
			load(levelAndHeading[0]);
			assertEquals(levelAndHeading[1], Player.ay, 0);
			Play.clickIntoLevel();
		}
	}
	
	@Test
	public void step8EscapeOnThePauseMenuQuits() throws Exception
	{
		Play.press(VK_ESCAPE);
		assertEquals(GotK.STATE_MENUGAME, GotK.gameState);
		Play.press(VK_ESCAPE);
		Play.game.join(5000);
		assertFalse(Play.game.isAlive());
	}
	
	// From a level, saves the level given with the items held and loads it through the pause menu.
	static void load(int level) throws InterruptedException
	{
		if (GotK.gameState != GotK.STATE_GAME) {
			Play.clickIntoLevel();
		}
		Play.press(VK_ESCAPE);
		save(level, Player.checkItem(1), Player.checkItem(2), Player.checkItem(3));
		GotK.cursorPos = 2;
		Play.press(VK_ENTER);
		assertEquals(level, Player.level);
	}
	
	// Saves progress through the game's own file while the pause menu holds the game still.
	static void save(int level, int keys, int potions, int wands)
	{
		assertEquals(GotK.STATE_MENUGAME, GotK.gameState);
		Player.level = level; Player.items[1] = (byte) keys; Player.items[2] = (byte) potions; Player.items[3] = (byte) wands;
		GotK.saveProgress();
		Player.level = 1; Player.items[1] = Player.items[2] = Player.items[3] = 0;
	}
}
