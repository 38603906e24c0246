/*
 * Calls GotK's save, load and collision checks directly, with no game started, through
 * user/progress and the static Player fields.
 */
package gotk;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/**
 * The save file and the collision rule, which need no window.
 */
public class RulesTest {
	
	@Test
	public void progressRoundTripsItemsAndLevelAndDropsCountsPast40() throws Exception
	{
		// Keys at 40 and wands at 41 show the limit: 40 comes back, 41 comes back as 0, and slot
		// 0, the sword, comes back as 1 though every slot was set to 7.
		Player.level = 15; Player.items[1] = 40; Player.items[2] = 1; Player.items[3] = 41;
		GotK.saveProgress();
		// Health 5 before loading shows that loadProgress also restores it to 100.
		Player.level = 3; Arrays.fill(Player.items, (byte) 7); Player.health = 5;
		GotK.loadProgress();
		assertEquals(15, Player.level);
		assertEquals(100, Player.health, 0);
		assertArrayEquals(new byte[] {1, 40, 1, 0}, Arrays.copyOf(Player.items, 4));
	}
	
	@Test
	public void loadProgressWithNoFileGivesLevel1AndTheSword() throws Exception
	{
		// With no progress file, loadProgress falls back to level 1 and the sword alone.
		new File("user/progress").delete();
		Player.level = 9; Arrays.fill(Player.items, (byte) 3);
		GotK.loadProgress();
		assertEquals(1, Player.level);
		assertArrayEquals(new byte[] {1, 0, 0, 0}, Arrays.copyOf(Player.items, 4));
	}
	
	@Test
	public void wallsAndSolidBillboardsBlockWhilePickupsDoNot() throws Exception
	{
		// Walls, doors, blocks, the exit and solid billboards block movement; pickups, paint and
		// hidden tiles let the player through.
		for (int tile : new int[] {GotK.TILE_WALL, GotK.TILE_DOOR, GotK.TILE_BLOCK1, GotK.TILE_NEXTLEVEL, GotK.TILE_SLIME, GotK.TILE_ORNAMENT, GotK.TILE_ORNAMENT2, GotK.TILE_RINA})
			assertTrue("tile " + tile, GotK.isCollidable(tile));
		for (int tile : new int[] {GotK.TILE_NOTHING, GotK.TILE_KEY, GotK.TILE_POTION, GotK.TILE_WAND, GotK.TILE_PAINT, GotK.TILE_HIDDEN})
			assertFalse("tile " + tile, GotK.isCollidable(tile));
	}
}
