/*
 * Starts one game from a save, then fights with the wand through helpers shared with other tests:
 * Level1Test.use fires once the cooldown runs out, and ContinueTest.load moves to level 14 through
 * the pause menu.
 */
package gotk;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The wand against a ghostie on level 3 and a snake on level 14, in this order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemyTest {
	
	@BeforeClass
	public static void start() throws Exception
	{
		// Written before the game starts with files kept, so Continue on the menu loads level 3
		// holding one wand.
		Player.level = 3; Player.items[3] = 1;
		GotK.saveProgress();
		Play.start(true);
	}
	
	@Test
	public void step1TheWandHitsForFiveAndADeadGhostieVanishes() throws Exception
	{
		Play.press(VK_DOWN);
		Play.press(VK_ENTER);
		Play.clickIntoLevel();
		Entity ghostie = GotK.ents[0];
		assertEquals(Entity.GHOSTIE, ghostie.type);
		Play.press(VK_4);
		Level1Test.use();
		// Health 5 after one hit of five means this ghostie started at 10.
		Play.waitFor(() -> ghostie.health == 5, 2000);
		Level1Test.use();
		Play.waitFor(() -> ghostie.health <= 0, 2000);
		Play.waitFor(() -> GotK.ents[0] == null, 10000);
	}
	
	@Test
	public void step2ADeadSnakeLeavesAKeyAndItsCorpse() throws Exception
	{
		ContinueTest.load(14);
		Play.clickIntoLevel();
		Entity snake = GotK.ents[0];
		assertEquals(Entity.SNAKE, snake.type);
		Level1Test.use();
		Play.waitFor(() -> snake.health == 45, 2000);
		// Health 45 after one hit means the snake started at 50; cutting it to 5 lets the next hit
		// kill at once.
		snake.health = 5;
		Level1Test.use();
		Play.waitFor(() -> Player.checkItem(Player.KEY) == 1, 2000);
		// Unlike the ghostie, the snake is still in slot 0 after 1.5 s.
		Thread.sleep(1500);
		assertSame(snake, GotK.ents[0]);
	}
}
