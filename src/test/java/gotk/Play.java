package gotk;

import static org.junit.Assert.assertTrue;

import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.File;
import java.util.function.BooleanSupplier;

import org.lwjgl.opengl.Display;

/**
 * Starts the real game as main does, on a thread of its own, and plays it with key presses and
 * clicks. One game per JVM, so each test class starts its own.
 */
class Play {
	
	static Thread game;
	static Robot robot;
	
	// Starts the game from the repository root, with or without the player's files in user/.
	static void start(boolean keepUserFiles) throws Exception
	{
		if (!keepUserFiles) { new File("user/progress").delete(); new File("user/settings.cfg").delete(); }
		game = new Thread(() -> { try { GotK.main(new String[0]); } catch (Exception e) { throw new RuntimeException(e); } });
		game.start();
		waitFor(() -> GotK.startTime > 0, 30000);
		robot = new Robot();
		robot.mouseMove(Display.getX() + 400, Display.getY() + 300);
		Thread.sleep(1000);
	}
	
	// Holds the keys about 100 ms, as the game samples input every 10 ms and acts on fresh presses.
	static void press(int... keys) throws InterruptedException
	{
		for (int key : keys) robot.keyPress(key);
		Thread.sleep(120);
		for (int key : keys) robot.keyRelease(key);
		Thread.sleep(120);
	}
	
	// Holds a key until the condition holds, failing after the time given.
	static void hold(int key, BooleanSupplier until, long ms) throws InterruptedException
	{
		robot.keyPress(key);
		try { waitFor(until, ms); } finally { robot.keyRelease(key); Thread.sleep(120); }
	}
	
	// Holds a key until the player stops moving, as against a wall.
	static void holdToWall(int key) throws InterruptedException
	{
		robot.keyPress(key);
		float x, z;
		do { x = Player.x; z = Player.z; Thread.sleep(300); } while (x != Player.x || z != Player.z);
		robot.keyRelease(key);
		Thread.sleep(120);
	}
	
	static void click() throws InterruptedException { button(InputEvent.BUTTON1_DOWN_MASK); }
	
	// Clicks through a level's title screen and waits until the level is playing.
	static void clickIntoLevel() throws InterruptedException
	{
		click();
		waitFor(() -> GotK.gameState == GotK.STATE_GAME, 2000);
	}
	static void rightClick() throws InterruptedException { button(InputEvent.BUTTON3_DOWN_MASK); }
	
	static void button(int mask) throws InterruptedException
	{
		robot.mousePress(mask);
		Thread.sleep(120);
		robot.mouseRelease(mask);
		Thread.sleep(120);
	}
	
	static void wheel(int notches) throws InterruptedException
	{
		robot.mouseWheel(notches);
		Thread.sleep(150);
	}
	
	static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(10);
		assertTrue("timed out after " + ms + " ms", condition.getAsBoolean());
	}
}
