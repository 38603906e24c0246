/*
 * Drives one new game across level 1 with the robot helpers in Play, each step starting where the
 * last left the player. Tiles are checked in wMap as (column, row), from the start tile (2, 19),
 * and walking forward with W or Up lowers z.
 */
package gotk;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.lwjgl.opengl.Display;

/**
 * A new game played through level 1, from the start marker to its exit, in this order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Level1Test {
	
	@BeforeClass
	public static void start() throws Exception { Play.start(false); }
	
	@Test
	public void step1NewGameStartsLevel1WithTheSword() throws Exception
	{
		// The first Enter, on row 0, opens the story; the second goes on to the level.
		Play.press(VK_ENTER);
		assertEquals(GotK.STATE_STARTGAME, GotK.gameState);
		assertEquals(GotK.MUS_STORY, GotK.musicPlaying);
		Play.press(VK_ENTER);
		Play.waitFor(() -> GotK.gameState == GotK.STATE_SWITCHLEVEL, 3000);
		assertEquals(1, Player.level);
		// With no click, the level starts on its own.
		Play.waitFor(() -> GotK.gameState == GotK.STATE_GAME, 4000);
		assertEquals(GotK.MUS_LEVEL, GotK.musicPlaying);
		
		// On the start marker at tile (2, 19), facing away from the marker below it.
		assertEquals(2 * 32 + 16, Player.x, 0);
		assertEquals(19 * 32 + 16, Player.z, 0);
		assertEquals(0, Player.ay, 0);
		assertArrayEquals(new byte[] {1, 0, 0, 0}, java.util.Arrays.copyOf(Player.items, 4));
		assertEquals(100, Player.health, 0);
		// The bat sleeps as AI_STATIC until step6 waits for it to turn AI_AGRO.
		assertEquals(GotK.AI_STATIC, GotK.ents[0].ai);
	}
	
	@Test
	public void step2WalkRunLookAndWallsBlock() throws Exception
	{
		// Walls stop the player short of the tile edge: backing down from z 624 stops below 637
		// (20 * 32 - 3), and sideways moves keep x between 68 and 92 inside column 2.
		Play.holdToWall(VK_S);
		assertTrue(Player.z > 624 && Player.z < 20 * 32 - 3);
		Play.holdToWall(VK_LEFT);
		assertTrue(Player.x < 80 && Player.x >= 2 * 32 + 4);
		Play.holdToWall(VK_D);
		assertTrue(Player.x > 80 && Player.x <= 3 * 32 - 4);
		float z = Player.z;
		Play.hold(VK_UP, () -> Player.z < z - 10, 2000);
		// Shift raises runSpeed from 1.5 to 2 only while held.
		Play.robot.keyPress(VK_SHIFT);
		Play.waitFor(() -> Player.runSpeed == 2, 1000);
		Play.robot.keyRelease(VK_SHIFT);
		Play.waitFor(() -> Player.runSpeed == 1.5f, 1000);
		
		// The mouse turns and pitches, pitch held at 90.
		int midX = Display.getX() + 400, midY = Display.getY() + 300;
		// Moving 40 pixels right of the centre of the 800 x 600 window turns ay by between 5 and
		// 90 degrees.
		Play.robot.mouseMove(midX + 40, midY);
		Play.waitFor(() -> Player.ay > 5 && Player.ay < 90, 1000);
		// Repeated upward moves drive ax to its limit of -90; both angles are then reset so later
		// walking goes straight along z.
		for (int i = 0; i < 5; i++) { Play.robot.mouseMove(midX, midY - 200); Thread.sleep(50); }
		Play.waitFor(() -> Player.ax == -90, 1000);
		Player.ax = 0; Player.ay = 0;
	}
	
	@Test
	public void step3PicksUpKeyWandAndPotionBelow40() throws Exception
	{
		Player.items[2] = 40;
		// Holding W clears the tiles (2, 17) and (2, 15) where the key and wand lay, and stops
		// once the wand is held.
		Play.hold(VK_W, () -> Player.checkItem(3) > 0, 5000);
		assertEquals(1, Player.checkItem(1));
		assertTrue(GotK.pickupFade > 0);
		assertEquals(GotK.TILE_NOTHING, GotK.wMap[2][17]);
		assertEquals(GotK.TILE_NOTHING, GotK.wMap[2][15]);
		// At 40 potions the potion stays; below, walking back onto it takes it.
		assertEquals(40, Player.checkItem(2));
		assertEquals(GotK.TILE_POTION, GotK.wMap[2][16]);
		Player.items[2] = 0;
		// Walking back with S onto (2, 16) now takes the potion, as the count is below 40.
		Play.hold(VK_S, () -> Player.checkItem(2) == 1, 3000);
		assertEquals(GotK.TILE_NOTHING, GotK.wMap[2][16]);
	}
	
	@Test
	public void step4KeyOpensTheDoorPotionHealsWandFires() throws Exception
	{
		Play.holdToWall(VK_W);
		assertEquals(GotK.TILE_DOOR, GotK.wMap[2][13]);
		// Key 2 selects the key, and a click facing the door at (2, 13) opens it and spends the
		// key.
		Play.press(VK_2);
		assertEquals(Player.KEY, Player.item);
		Play.click();
		assertEquals(GotK.TILE_NOTHING, GotK.wMap[2][13]);
		assertEquals(0, Player.checkItem(1));
		
		// Key 3 selects the potion; it is refused at full health, and at 95 one potion brings
		// health to 100.
		Play.press(VK_3);
		use();
		assertEquals("refused at full health", 1, Player.checkItem(2));
		Player.health = 95;
		use();
		assertEquals(100, Player.health, 0);
		assertEquals(0, Player.checkItem(2));
		
		// One wheel notch from the potion moves to the wand.
		Play.wheel(1);
		assertEquals(Player.WAND, Player.item);
		use();
		// The shot starts ahead of the player, between z 0 and the player's z, and reads -1024
		// once it has stopped.
		assertTrue(GotK.projectileZ < Player.z && GotK.projectileZ > 0);
		// It stops at the switch ahead.
		Play.waitFor(() -> GotK.projectileZ == -1024, 2000);
		Play.press(VK_1);
		assertEquals(Player.FIST, Player.item);
	}
	
	@Test
	public void step5SwitchesRemoveTheirBlocks() throws Exception
	{
		// Each switch, used from the wall in front of it, turns to its down tile and clears a
		// block off to the right: first (4, 11), then (7, 6), letting the player walk east to
		// columns 5 and 8.
		Play.holdToWall(VK_W);
		use();
		assertEquals(GotK.TILE_SWITCHDOWN1, GotK.wMap[2][10]);
		assertEquals(GotK.TILE_NOTHING, GotK.wMap[4][11]);
		Play.holdToWall(VK_D);
		assertEquals(5, (int) (Player.x / 32));
		Play.holdToWall(VK_W);
		use();
		assertEquals(GotK.TILE_SWITCHDOWN2, GotK.wMap[5][5]);
		assertEquals(GotK.TILE_NOTHING, GotK.wMap[7][6]);
		Play.holdToWall(VK_D);
		assertEquals(8, (int) (Player.x / 32));
	}
	
	@Test
	public void step6TheBatWakesHitsAndDiesToTheSword() throws Exception
	{
		Entity bat = GotK.ents[0];
		// The bat hits for 5; two sword blows kill it, the first leaving it at 1 health.
		Play.waitFor(() -> bat.ai == GotK.AI_AGRO, 2000);
		Play.waitFor(() -> Player.health < 100, 15000);
		assertEquals(95, Player.health, 0);
		assertTrue(GotK.hurtFade > 0);
		use();
		assertEquals(1, bat.health);
		use();
		assertTrue(bat.health <= 0);
		Thread.sleep(1000);
		assertSame("the corpse stays", bat, GotK.ents[0]);
		// Health at or above 90 means at most one more hit of 5 landed before the kill.
		assertTrue(Player.health >= 90);
	}
	
	@Test
	public void step7TheExitLoadsLevel2AndSavesProgress() throws Exception
	{
		// Walking into the exit shows exitPrompt; a click loads level 2 and writes the save.
		Play.holdToWall(VK_W);
		assertTrue(GotK.exitPrompt);
		Play.click();
		assertEquals(2, Player.level);
		assertEquals(GotK.STATE_SWITCHLEVEL, GotK.gameState);
		Play.clickIntoLevel();
		assertEquals(GotK.MUS_LEVEL, GotK.musicPlaying);
		
		// Level is zeroed so loadProgress must read 2 from the file; the save holds the sword and
		// the wand, as key and potion were used.
		Player.level = 0;
		GotK.loadProgress();
		assertEquals(2, Player.level);
		assertArrayEquals(new byte[] {1, 0, 0, 1}, java.util.Arrays.copyOf(Player.items, 4));
	}
	
	// Clicks with the item held once its cooldown has run out.
	static void use() throws InterruptedException
	{
		// A click while firing is above 0 would be lost, so this wait keeps one click to one use;
		// it fails after 2 s.
		Play.waitFor(() -> Player.firing <= 0, 2000);
		Play.click();
	}
}
