/*
 * Writes its own user/settings.cfg, starts the game with files kept, and checks the window, the
 * icon the window manager got, textures and audio, the settings read and the menu backdrop moving.
 * field reads GotK's private audio arrays by reflection.
 */
package gotk;

import static org.junit.Assert.*;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.lwjgl.opengl.Display;
import org.newdawn.slick.openal.Audio;

public class StartTest {
	
	@Test
	public void startShowsTheMainMenuWithItsMusicAndBackdrop() throws Exception
	{
		Files.createDirectories(Paths.get("user"));
		// One value per line in the order the game writes them: HUD position -4, music 80, sound
		// 60, stereo off, invert mouse on, sensitivity 7.
		try (FileOutputStream out = new FileOutputStream("user/settings.cfg")) { out.write("-4\r\n80\r\n60\r\n0\r\n1\r\n7\r\n".getBytes()); }
		Play.start(true);
		
		assertEquals("Gauntlet of the King", Display.getTitle());
		assertEquals(800, Display.getDisplayMode().getWidth());
		assertEquals(600, Display.getDisplayMode().getHeight());
		// The window manager sees res/img/icon.png: 32 x 32, then its first pixel as ARGB.
		Process xprop = new ProcessBuilder("xprop", "-name", "Gauntlet of the King", "-notype", "32c", "_NET_WM_ICON").start();
		String icon = new String(xprop.getInputStream().readAllBytes());
		assertTrue(icon, icon.startsWith("_NET_WM_ICON = 32, 32, " + 0xFFB02020L + ","));
		
		for (int slot : new int[] {Textures.TEXW, Textures.FONT, Textures.FADE, Textures.LOGO, Textures.SELECTOR, Textures.WEAPON3F}) assertNotNull(Textures.matTex[slot]);
		Audio[] sounds = (Audio[]) field("soundIds").get(null), music = (Audio[]) field("mPlay").get(null);
		assertNotNull(sounds[GotK.SND_SWITCH]);
		for (Audio track : music) assertNotNull(track);
		// No chat line may hold the audio loading error.
		for (String line : GotK.chat) assertFalse(line.contains("Error loading audio"));
		
		// user/settings.cfg was read.
		assertEquals(-4, GotK.hudPosition);
		assertEquals(80, GotK.musicVolume);
		assertEquals(60, GotK.soundVolume);
		assertTrue(GotK.invertMouse);
		assertEquals(7, GotK.mouseSens);
		
		assertEquals(GotK.STATE_MENU, GotK.gameState);
		assertEquals(GotK.MENU_MAIN, GotK.menuState);
		assertEquals(GotK.MUS_MENU, GotK.musicPlaying);
		Play.waitFor(() -> music[GotK.MUS_MENU].isPlaying(), 2000);
		// The backdrop flies down the menu corridor, between its walls.
		int x = (int) (Player.x / GotK.tileSize);
		assertEquals(GotK.TILE_WALL, GotK.wMap[x - 1][41]);
		assertEquals(GotK.TILE_NOTHING, GotK.wMap[x][41]);
		float z = Player.z;
		// z changing within a second shows the backdrop moving.
		Play.waitFor(() -> Player.z != z, 1000);
	}
	
	static Field field(String name) throws Exception
	{
		// setAccessible lets a private field be read, and get(null) works as the field is static.
		Field field = GotK.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
