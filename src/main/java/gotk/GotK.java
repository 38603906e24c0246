/*
 * Runs a first-person tile-maze game on LWJGL with Slick audio. The constructor calls init, which
 * opens the display, loads sounds and music, fills sine and cosine tables and builds
 * texture-coordinate buffers. It then loops: process runs the game logic once more than 10 ms have
 * passed, and render draws a frame on every pass. Nearly all state is static and shared, including
 * the map grids wMap, fMap and cMap, the entity slots in ents, the Player and Camera fields, and
 * gameState. gameState selects both how process handles input and what drawEverything draws.
 * Levels come from image files whose pixel colours checkColour turns into tiles, and settings and
 * progress are kept as line files under user/.
 */
package gotk;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.imageio.ImageIO;

import org.lwjgl.BufferUtils;
import org.lwjgl.LWJGLException;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.glu.GLU;
import org.newdawn.slick.openal.Audio;
import org.newdawn.slick.openal.AudioLoader;
import org.newdawn.slick.opengl.Texture;
import org.newdawn.slick.util.ResourceLoader;

/**
 * An instance owns the GL vertex and texture buffers and the sprites used for drawing. Game rules
 * and world state sit in static fields, so static helpers such as takeHealth, isCollidable and the
 * save and load methods can reach them without an instance.
 */
public class GotK {

    // Game states
    public static final int STATE_QUIT = 0;
    public static final int STATE_MENU = 1;
    public static final int STATE_MENUGAME = 2;
    public static final int STATE_GAME = 3;
    public static final int STATE_SWITCHLEVEL = 4;
    public static final int STATE_STARTGAME = 5;
    public static final int STATE_ENDGAME = 6;
    /**
     * Sub-pages shown inside STATE_MENU and STATE_MENUGAME and held in menuState. Any value other
     * than options or help is handled as the main page, because both switches list MENU_MAIN
     * together with default.
     */
    public static final int MENU_MAIN = 0;
    public static final int MENU_OPTIONS = 1;
    public static final int MENU_HELP = 2;
    // Maximum number of entities allowed on a level
    public static final int MAX_ENTS = 512;
    /**
     * Width and depth of each map grid in tiles. With tileSize 32 the world spans 0 to 16384 units
     * on x and z, and process checks the player's next position against that limit before indexing
     * wMap.
     */
    public static final int MAP_SIZE = 512;
    /**
     * Capacity of soundIds. The SND_ constants below are indices into it, and init loads a file
     * into most of them.
     */
    public static final int MAX_SOUNDS = 40;

    // Tiles
    public static final int TILE_NOTHING = 0x00;
    /**
     * Positive codes are solid for isCollidable and are drawn as blocks. Drawing picks the atlas
     * cell as column code % 8 and row code / 8, so TILE_WARNWALL, 0x12 = 18, uses column 2, row 2.
     */
    public static final int TILE_WALL = 0x01;
    public static final int TILE_TORCHWALL = 0x02;
    public static final int TILE_DOOR = 0x03;
    public static final int TILE_BLOCK1 = 0x04;
    public static final int TILE_SWITCHUP1 = 0x05;
    public static final int TILE_SWITCHDOWN1 = 0x06;
    public static final int TILE_BLOCK2 = 0x07;
    public static final int TILE_SWITCHUP2 = 0x08;
    public static final int TILE_SWITCHDOWN2 = 0x09;
    public static final int TILE_OPENDOOR = 0x0A;
    public static final int TILE_WINDOW = 0x0B;
    public static final int TILE_SLIMEWALL = 0x0C;
    public static final int TILE_MYSTICWALL = 0x0D;
    public static final int TILE_NEXTLEVEL = 0x0E;
    public static final int TILE_PREVLEVEL = 0x0F;
    public static final int TILE_BLOODWALL = 0x10;
    public static final int TILE_ENDWALL = 0x11;
    public static final int TILE_WARNWALL = 0x12;
    public static final int TILE_KINGWALL = 0x13;
    public static final int TILE_RINAWALL = 0x14;
    /**
     * Negative codes are items and props standing on an open tile. They are drawn as camera-facing
     * sprites from atlas column -code % 8 and row -code / 8 + 4, so TILE_HIDDEN, -9, uses column
     * 1, row 5. Of these, only slime, both ornaments and TILE_RINA block movement.
     */
    public static final int TILE_KEY = -0x01;
    public static final int TILE_POTION = -0x02;
    public static final int TILE_WAND = -0x03;
    public static final int TILE_ORNAMENT = -0x04;
    public static final int TILE_ORNAMENT2 = -0x05;
    public static final int TILE_PAINT = -0x06;
    public static final int TILE_SLIME = -0x07;
    public static final int TILE_RINA = -0x08;
    public static final int TILE_HIDDEN = -0x09;
    // Ceilings
    public static final int CEIL_UNPOWERED = -0x02;
    public static final int CEIL_POWERED = -0x03;
    // Entity AI
    public static final int AI_STATIC = 0;
    public static final int AI_AGRO = 1;
    public static final int AI_PACE = 2;
    public static final int AI_WANDER = 3;
    // Sound effects
    public static final int SND_BATDIE = 0;
    public static final int SND_BATHIT = 1;
    public static final int SND_BATSEE = 2;
    public static final int SND_BATWALK = 3;
    public static final int SND_OGREDIE = 4;
    public static final int SND_OGREHIT = 5;
    public static final int SND_OGRESEE = 6;
    public static final int SND_OGREWALK = 7;
    public static final int SND_GHOSTIEDIE = 8;
    public static final int SND_GHOSTIEHIT = 9;
    public static final int SND_GHOSTIESEE = 10;
    public static final int SND_GHOSTIEWALK = 11;
    public static final int SND_SNAKEDIE = 12;
    public static final int SND_SNAKEHIT = 13;
    public static final int SND_SNAKESEE = 14;
    public static final int SND_SNAKEWALK = 15;
    public static final int SND_DEMONDIE = 16;
    public static final int SND_DEMONHIT = 17;
    public static final int SND_DEMONSEE = 18;
    public static final int SND_DEMONWALK = 19;
    public static final int SND_DIE = 20;
    public static final int SND_DOOR = 21;
    public static final int SND_EERIE = 22;
    public static final int SND_EXPLODE = 23;
    public static final int SND_FIRE = 24;
    public static final int SND_HURT = 25;
    public static final int SND_NONO = 26;
    public static final int SND_PAUNCH = 27;
    public static final int SND_PICKUP = 28;
    public static final int SND_POTION = 29;
    public static final int SND_SWING = 30;
    public static final int SND_SWITCH = 31;
    public static final int SND_WALK = 32;
    // Music tracks
    public static final int MUS_MENU = 0;
    public static final int MUS_STORY = 1;
    public static final int MUS_LEVEL = 2;
    public static final int MUS_BOSS1 = 3;
    public static final int MUS_BOSS2 = 4;
    /**
     * Level that a new game starts on, and the level loadProgress falls back to when no save
     * exists. Dying on this level resets the inventory instead of reloading the save.
     */
    public static final int START_LEVEL = 1;
    /**
     * Printed on the menus. The main and pause pages right-align it by allowing 10 pixels per
     * character.
     */
    public static final String VERSION = "1.30";
    // Keyboard lock variables 
    public static boolean buttonLock, keyLock, keyLock2,
            toggleMouse, endIt, exitPrompt, debugMode, stereoOn, invertMouse;
    /**
     * gameState selects the behaviour of both process and drawEverything, and the main loop ends
     * once it holds STATE_QUIT. fadeTimer counts ticks during transitions, and cursorPos is the
     * highlighted menu row. returnX, returnY and returnLength receive extra results from
     * rayCastPos. hudPosition is a pixel offset added to the HUD's y position. fps counts frames
     * until render copies the count into theFPS once a second.
     */
    public static int gameState, fps, theFPS, lowestFPS, highestFPS, quadCount,
            screenWidth, screenHeight, midScreenX, midScreenY, lastEnt,
            updateRequired, tileSize, halfTileSize, hudPosition, menuState,
            cursorPos, returnX, returnY, returnLength, fadeTimer, soundVolume,
            musicVolume, mouseSens, musicPlaying, stripLength, animFrame, entFrame;
    /**
     * Map grids indexed [x tile][z tile]. wMap holds wall and item codes, fMap holds the floor
     * atlas code and cMap holds the negated ceiling atlas code. A 0 in fMap or cMap means nothing
     * is drawn for that tile.
     */
    public static int[][] wMap, fMap, cMap;
    /**
     * mouseMoveX and mouseMoveY are this tick's look changes in degrees. hurtFade and pickupFade
     * are overlay alphas that fall by 0.05 per tick. projectileX and projectileZ place the single
     * wand bolt, which is parked at -1024 once it hits something. angTime and menuAngle drive the
     * menu camera sway.
     */
    public static float screenRatio, mouseX, mouseY, mouseMoveX, mouseMoveY,
            lastPointerX, lastPointerY, cursorX, cursorY, hurtFade,
            pickupFade, projectileX, projectileZ, projectileAngle, menuAngle,
            angTime, sndVol, musVol, mouseSensitivity;
    /**
     * Lookup tables indexed by whole degrees. init fills entries 0 to 359, and callers index
     * through Maths.wrapValue or a cast to int.
     */
    public static float[] sin = new float[361], cos = new float[361];
    /**
     * Initial four-vertex strip. setQuad replaces vertices and vertexBuffer before any 3D drawing.
     * texes holds full-texture coordinates that init places in textureBuffer.
     */
    private float[] vertices = {0f, 0f, 0f, 0f, 1f, 0f, 1f, 0f,
        0f, 1f, 1f, 0f},
            vertices2 = {0f, 0f, 0f, 0f, 1f, 0f, 1f, 0f,
                0f, 1f, 1f, 0f},
            texes = {0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f};
    /**
     * Texture coordinates for each 32-pixel cell of an 8 by 8 atlas, indexed [column][row].
     * textureBuffer2 holds a direct-buffer copy of each set, and that copy is what the draw calls
     * pass to OpenGL.
     */
    private float[][][] texes2;
    /**
     * Millisecond timestamps. Most act as rate gates: an action runs when the current time exceeds
     * the stamp plus an interval, and the stamp is then reset. chatTime instead holds the moment
     * the debug messages stop showing.
     */
    public static long lastUpdateTime, chatTime, lastOpTime, lastHurtTime,
            lastWalkTime, lastProjTime, startTime, lastMouseTime, lastFrameTimer,
            lastAnimTime;
    private FloatBuffer[][] textureBuffer2;
    private FloatBuffer vertexBuffer, vertexBuffer2, textureBuffer;
    /**
     * Scratch byte buffer reused for every direct-buffer allocation. Each use replaces it, and the
     * float views built from it are what the other fields keep.
     */
    private ByteBuffer bb;
    /**
     * Message lines for the debug overlay, oldest first. newMessage drops index 0 and writes the
     * new line at index 4.
     */
    public static String[] chat = {"", "", "", "", ""};
    private static Audio[] soundIds, mPlay;
    /**
     * Entity slots, filled from index 0 up to Entity.lastEnt while a level loads. A dead ghostie's
     * slot is set to null, so every loop over the slots checks for null first.
     */
    public static Entity[] ents;
    /**
     * Sprite sizes in pixels: smallSprite is 32 for icons and the crosshair, onScreenSprite is 256
     * for the title, logo and health bar, and fullScreenSprite matches the window for fades,
     * overlays and held items.
     */
    public Sprite smallSprite, skySprite, onScreenSprite, fullScreenSprite;

    /**
     * Constructing GotK runs the whole game. The constructor returns only after gameState becomes
     * STATE_QUIT, and closing the window exits the process from inside the loop.
     */
    public static void main(String[] args)
            throws LWJGLException {
        new GotK();
    }

    /**
     * Sets everything up through init, grabs the mouse, then runs the main loop on the calling
     * thread until gameState is STATE_QUIT.
     */
    public GotK() {
        init(800, 600);
        // Grabbing hides the cursor and holds it in the window. process moves it back to the
        // centre and reads its offset as look movement.
        Mouse.setGrabbed(true);
        toggleMouse = true;
        fps = 67;

        while (gameState != STATE_QUIT) {
            // process runs only when more than 10 ms have passed since its last run. Display.sync
            // caps the loop at 66 passes a second, so the logic normally advances once per frame.
            // The fade, stun and cooldown counters elsewhere count these ticks, not milliseconds.
            if (System.currentTimeMillis() > lastUpdateTime + 10) {
                process();
                lastUpdateTime = System.currentTimeMillis();
            }

            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            render();
            Display.update();
            Display.sync(66);

            // Closing the window ends the process at once, without saving preferences or progress.
            if (Display.isCloseRequested()) {
                Display.destroy();
                System.exit(0);
            }
        }
    }

    /**
     * Order matters here. Audio is loaded before the window exists, the display must be created
     * before any GL call, and Textures.init and the sprites need that context. loadPrefs runs
     * before the menu level, so saved sensitivity and volumes apply from the first tick.
     */
    public void init(int sw, int sh) {
        screenWidth = sw;
        screenHeight = sh;
        midScreenX = screenWidth / 2;
        midScreenY = screenHeight / 2;
        // Aspect ratio passed to gluPerspective; 800 by 600 gives 1.333.
        screenRatio = (float) screenWidth / screenHeight;

        gameState = STATE_MENU;

        // Look speed is the reciprocal of mouseSens. At 2, each pixel of mouse offset turns the
        // view half a degree, so a larger mouseSens turns more slowly. savePrefs and loadPrefs
        // recompute this value.
        mouseSens = 2;
        mouseSensitivity = 1f / mouseSens;
        musicVolume = 100;
        soundVolume = 100;

        // Entity slots are allocated once. Level loads set them to null rather than allocating a
        // new array.
        ents = new Entity[MAX_ENTS];

        // World units per tile. Tile (i, j) covers x from i*32 to i*32+32, and its centre at
        // i*32+16 is the position used for spawns and the player start.
        tileSize = 32;
        halfTileSize = tileSize / 2;
        // Radius in tiles of the square drawn around a point ahead of the camera. The fog end set
        // below is derived from it.
        Camera.drawRange = 6;

        wMap = new int[MAP_SIZE][MAP_SIZE];
        fMap = new int[MAP_SIZE][MAP_SIZE];
        cMap = new int[MAP_SIZE][MAP_SIZE];

        // Every file loads inside one try block, so a single failure skips the rest of the list.
        // The error is printed and also queued for the debug overlay.
        try {
            soundIds = new Audio[MAX_SOUNDS];
            soundIds[SND_BATDIE] = AudioLoader.getAudio("WAV", ResourceLoader.getResourceAsStream("res/snd/batdie.wav"));
            soundIds[SND_BATHIT] = AudioLoader.getAudio("WAV", ResourceLoader.getResourceAsStream("res/snd/bathit.wav"));
            soundIds[SND_BATSEE] = AudioLoader.getAudio("WAV", ResourceLoader.getResourceAsStream("res/snd/batsee.wav"));
            soundIds[SND_BATWALK] = AudioLoader.getAudio("WAV", ResourceLoader.getResourceAsStream("res/snd/batwalk.wav"));
            soundIds[SND_OGREDIE] = AudioLoader.getAudio("WAV", ResourceLoader.getResourceAsStream("res/snd/ogredie.wav"));
            soundIds[SND_OGREHIT] = AudioLoader.getAudio("WAV", ResourceLoader.getResourceAsStream("res/snd/ogrehit.wav"));
            soundIds[SND_OGRESEE] = AudioLoader.getAudio("WAV", ResourceLoader.getResourceAsStream("res/snd/ogresee.wav"));
            soundIds[SND_OGREWALK] = AudioLoader.getAudio("WAV", ResourceLoader.getResourceAsStream("res/snd/ogrewalk.wav"));
            soundIds[SND_GHOSTIEDIE] = AudioLoader.getAudio("WAV", ResourceLoader.getResourceAsStream("res/snd/ghostiedie.wav"));
            soundIds[SND_GHOSTIEHIT] = AudioLoader.getAudio("WAV", ResourceLoader.getResourceAsStream("res/snd/ghostiehit.wav"));
            soundIds[SND_GHOSTIESEE] = AudioLoader.getAudio("WAV", ResourceLoader.getResourceAsStream("res/snd/ghostiesee.wav"));
            soundIds[SND_SNAKEDIE] = AudioLoader.getAudio("WAV", ResourceLoader.getResourceAsStream("res/snd/snakedie.wav"));
            soundIds[SND_SNAKEHIT] = AudioLoader.getAudio("WAV", ResourceLoader.getResourceAsStream("res/snd/snakehit.wav"));
            soundIds[SND_SNAKESEE] = AudioLoader.getAudio("WAV", ResourceLoader.getResourceAsStream("res/snd/snakesee.wav"));
            soundIds[SND_SNAKEWALK] = AudioLoader.getAudio("WAV", ResourceLoader.getResourceAsStream("res/snd/snakewalk.wav"));
            soundIds[SND_DEMONDIE] = AudioLoader.getAudio("WAV", ResourceLoader.getResourceAsStream("res/snd/demondie.wav"));
            soundIds[SND_DEMONHIT] = AudioLoader.getAudio("WAV", ResourceLoader.getResourceAsStream("res/snd/demonhit.wav"));
            soundIds[SND_DEMONSEE] = AudioLoader.getAudio("WAV", ResourceLoader.getResourceAsStream("res/snd/demonsee.wav"));
            soundIds[SND_DEMONWALK] = AudioLoader.getAudio("WAV", ResourceLoader.getResourceAsStream("res/snd/demonwalk.wav"));
            soundIds[SND_DIE] = AudioLoader.getAudio("WAV", ResourceLoader.getResourceAsStream("res/snd/die.wav"));
            soundIds[SND_DOOR] = AudioLoader.getAudio("WAV", ResourceLoader.getResourceAsStream("res/snd/door.wav"));
            soundIds[SND_EERIE] = AudioLoader.getAudio("WAV", ResourceLoader.getResourceAsStream("res/snd/eerie.wav"));
            soundIds[SND_EXPLODE] = AudioLoader.getAudio("WAV", ResourceLoader.getResourceAsStream("res/snd/explode.wav"));
            soundIds[SND_FIRE] = AudioLoader.getAudio("WAV", ResourceLoader.getResourceAsStream("res/snd/fire.wav"));
            soundIds[SND_HURT] = AudioLoader.getAudio("WAV", ResourceLoader.getResourceAsStream("res/snd/hurt.wav"));
            soundIds[SND_NONO] = AudioLoader.getAudio("WAV", ResourceLoader.getResourceAsStream("res/snd/nono.wav"));
            soundIds[SND_PAUNCH] = AudioLoader.getAudio("WAV", ResourceLoader.getResourceAsStream("res/snd/paunch.wav"));
            soundIds[SND_PICKUP] = AudioLoader.getAudio("WAV", ResourceLoader.getResourceAsStream("res/snd/pickup.wav"));
            soundIds[SND_POTION] = AudioLoader.getAudio("WAV", ResourceLoader.getResourceAsStream("res/snd/potion.wav"));
            soundIds[SND_SWING] = AudioLoader.getAudio("WAV", ResourceLoader.getResourceAsStream("res/snd/swing.wav"));
            soundIds[SND_SWITCH] = AudioLoader.getAudio("WAV", ResourceLoader.getResourceAsStream("res/snd/click.wav"));
            // One entry per MUS_ constant. These OGG tracks play once, and process starts them
            // again when they end.
            mPlay = new Audio[5];
            mPlay[MUS_MENU] = AudioLoader.getAudio("OGG", ResourceLoader.getResourceAsStream("res/mus/menu.ogg"));
            mPlay[MUS_STORY] = AudioLoader.getAudio("OGG", ResourceLoader.getResourceAsStream("res/mus/story.ogg"));
            mPlay[MUS_LEVEL] = AudioLoader.getAudio("OGG", ResourceLoader.getResourceAsStream("res/mus/level.ogg"));
            mPlay[MUS_BOSS1] = AudioLoader.getAudio("OGG", ResourceLoader.getResourceAsStream("res/mus/boss1.ogg"));
            mPlay[MUS_BOSS2] = AudioLoader.getAudio("OGG", ResourceLoader.getResourceAsStream("res/mus/boss2.ogg"));
        } catch (Exception e) {
            System.err.println(e);
            newMessage("Error loading audio");
        }

        // Fills the tables for whole degrees 0 to 359, so later code can look up a sine by casting
        // an angle to int.
        for (double ang = 0; ang < 360; ang++) {
            sin[(int) ang] = (float) Math.sin(ang * Maths.radVald);
            cos[(int) ang] = (float) Math.cos(ang * Maths.radVald);
        }

        // If the 800 by 600 window cannot be opened the program exits, because nothing after this
        // point can draw.
        try {
            Display.setDisplayMode(new DisplayMode(screenWidth, screenHeight));
            Display.setTitle("Gauntlet of the King");
            Display.setIcon(IconLoader.load("res/img/icon.png"));
            Display.create();
        } catch (Exception e) {
            System.err.println(e);
            System.exit(0);
        }

        // The lowest-FPS tracker starts at 60 and can only move down. The highest starts at 0 and
        // can only move up.
        lowestFPS = 60;

        // Holds 8 by 8 cells of atlas texture coordinates, filled below together with their direct
        // buffers.
        texes2 = new float[8][8][8];
        textureBuffer2 = new FloatBuffer[8][8];

        // Cell size in texture space: a 32-pixel cell in a 256-pixel texture is 0.125 wide. Cell
        // (2, 1), for example, spans u 0.25 to 0.375 and v 0.125 to 0.25.
        float divSize = 32.0f;
        divSize /= 256.0f;
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                // Corners are stored in strip order (u max, v max), (u max, v min), (u min, v
                // max), (u min, v min), matching the vertex order of setQuad and setFlat. The
                // 0.001 offsets applied next move each corner toward the cell centre, so sampling
                // at the edges does not pick up the neighbouring cell.
                texes2[i][j] = new float[]{
                    i * divSize + divSize, j * divSize + divSize,
                    i * divSize + divSize, (j * divSize),
                    i * divSize, (j * divSize + divSize),
                    i * divSize, (j * divSize)};

                // reduce mapping issues
                texes2[i][j][0] -= 0.001f;
                texes2[i][j][1] -= 0.001f;
                texes2[i][j][2] -= 0.001f;
                texes2[i][j][3] += 0.001f;
                texes2[i][j][4] += 0.001f;
                texes2[i][j][5] -= 0.001f;
                texes2[i][j][6] += 0.001f;
                texes2[i][j][7] += 0.001f;

                // OpenGL pointer calls need direct buffers in native byte order. position(0) makes
                // GL read from the first float.
                bb = ByteBuffer.allocateDirect(texes2[i][j].length * 4);
                bb.order(ByteOrder.nativeOrder());
                textureBuffer2[i][j] = bb.asFloatBuffer();
                textureBuffer2[i][j].put(texes2[i][j]);
                textureBuffer2[i][j].position(0);
            }
        }

        GL11.glEnable(GL11.GL_DEPTH_TEST); // enables depth testing
        GL11.glDepthFunc(GL11.GL_GEQUAL); // The type of depth testing to do
        GL11.glDepthFunc(GL11.GL_LEQUAL); // The type of depth testing to do
        GL11.glDepthMask(true); // enables writing into the depth buffer
        GL11.glClearDepth(1.0); // Depth buffer clear value

        // The clear colour and the fog colour are the same dark grey, so geometry blends into the
        // background as it approaches the fog end.
        GL11.glClearColor(0.0625f, 0.0625f, 0.0625f, 1f); // set screen clear color
        GL11.glEnable(GL11.GL_FOG);
        GL11.glFogf(GL11.GL_FOG_MODE, GL11.GL_LINEAR);
        FloatBuffer fogColor = BufferUtils.createFloatBuffer(4);
        fogColor.put(0.0625f).put(0.0625f).put(0.0625f).put(1f).flip(); // G R A Y
        GL11.glFog(GL11.GL_FOG_COLOR, fogColor);
        GL11.glFogf(GL11.GL_FOG_START, 1f);
        // Fog is linear from 1 unit to (6 + 2) * 32 - 8 = 248 units. Anything beyond about 7.75
        // tiles is drawn in the fog colour, so the far edge of the drawn square cannot be seen.
        GL11.glFogf(GL11.GL_FOG_END, (Camera.drawRange + 2) * tileSize - (Camera.drawRange + 2));
        // With culling on, a quad shows only from its front side. For that reason walls are drawn
        // with faces chosen by the camera's side, and drawFlat flips ceilings.
        GL11.glEnable(GL11.GL_CULL_FACE); // Enables face culling
        GL11.glEnable(GL11.GL_TEXTURE_2D); // Enable texturing
        GL11.glShadeModel(GL11.GL_FLAT); // Flat colour shading

        GL11.glEnable(GL11.GL_BLEND); // Enables blending
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA); // Type of blending to use
        // Texels with alpha at or below 0.1 are discarded, so the transparent parts of sprites
        // write no depth and do not hide what lies behind them.
        GL11.glEnable(GL11.GL_ALPHA_TEST);
        GL11.glAlphaFunc(GL11.GL_GREATER, 0.1f);
        GL11.glDisable(GL11.GL_DITHER); // Disable dither
        GL11.glDisable(GL11.GL_LIGHTING); // Disable lighting
        GL11.glHint(GL11.GL_PERSPECTIVE_CORRECTION_HINT, GL11.GL_FASTEST); // Setup perspective corrections

        // vertexBuffer starts from the initial vertices. stripLength is 12 floats / 3 = 4
        // vertices, the count every draw call passes to glDrawArrays. setQuad and setFlat also
        // build 12 floats, so the count stays correct.
        bb = ByteBuffer.allocateDirect(vertices.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);
        bb = ByteBuffer.allocateDirect(texes.length * 4);
        bb.order(ByteOrder.nativeOrder());
        textureBuffer = bb.asFloatBuffer();
        textureBuffer.put(texes);
        textureBuffer.position(0);
        stripLength = vertices.length / 3;

        // Texture loading needs the GL context created above.
        Textures.init();

        skySprite = new Sprite(1024);
        smallSprite = new Sprite(32);
        onScreenSprite = new Sprite(256);
        // Full-screen sprite sized to the window, used for fades, overlays and held items.
        fullScreenSprite = new Sprite(screenWidth, screenHeight);
        BitmapFont.setup(Textures.matTex[Textures.FONT]);
        // Saved settings replace the defaults set above, and a missing file keeps those defaults.
        // The menu level supplies the scene shown behind the main menu.
        loadPrefs();
        loadMenuLevel();
        startTime = System.currentTimeMillis();
    }

    /**
     * Runs one logic tick: it samples keys and buttons, updates mouse look and music, runs the
     * branch for gameState, then records which keys were down. Actions meant to fire once per
     * press check keyLock or keyLock2, which hold the previous tick's state, so holding a key
     * triggers them only on the tick it was first pressed.
     */
    public void process() {
        boolean up = false, down = false, left = false, right = false,
                forward = false, shift = false, ctrl = false,
                grav = false, keyTab = false, keyEquals = false, keyMinus = false, keyX = false,
                enter = false, escape = false, mouse1, mouse2, mouse3,
                key1 = false, key2 = false, key3 = false, key4 = false;

        // General
        up = Keyboard.isKeyDown(Keyboard.KEY_UP) || Keyboard.isKeyDown(Keyboard.KEY_W);
        down = Keyboard.isKeyDown(Keyboard.KEY_DOWN) || Keyboard.isKeyDown(Keyboard.KEY_S);
        left = Keyboard.isKeyDown(Keyboard.KEY_LEFT) || Keyboard.isKeyDown(Keyboard.KEY_A);
        right = Keyboard.isKeyDown(Keyboard.KEY_RIGHT) || Keyboard.isKeyDown(Keyboard.KEY_D);
        shift = Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) || Keyboard.isKeyDown(Keyboard.KEY_RSHIFT);
        ctrl = Keyboard.isKeyDown(Keyboard.KEY_LCONTROL) || Keyboard.isKeyDown(Keyboard.KEY_RCONTROL);
        enter = Keyboard.isKeyDown(Keyboard.KEY_RETURN);
        forward = Keyboard.isKeyDown(Keyboard.KEY_SPACE);
        grav = Keyboard.isKeyDown(Keyboard.KEY_GRAVE);
        keyTab = Keyboard.isKeyDown(Keyboard.KEY_TAB);
        keyEquals = Keyboard.isKeyDown(Keyboard.KEY_EQUALS);
        keyMinus = Keyboard.isKeyDown(Keyboard.KEY_MINUS);
        escape = Keyboard.isKeyDown(Keyboard.KEY_ESCAPE);
        key1 = Keyboard.isKeyDown(Keyboard.KEY_1);
        key2 = Keyboard.isKeyDown(Keyboard.KEY_2);
        key3 = Keyboard.isKeyDown(Keyboard.KEY_3);
        key4 = Keyboard.isKeyDown(Keyboard.KEY_4);
        keyX = Keyboard.isKeyDown(Keyboard.KEY_X);
        mouse1 = Mouse.isButtonDown(0);
        mouse2 = Mouse.isButtonDown(1);
        mouse3 = Mouse.isButtonDown(2);

        // Mouse toggle
        if (!keyLock && keyX) {
            // The cursor is moved back to the centre before the grab changes, so the next look
            // change does not jump. X is part of keyLock, so holding it toggles only once.
            Mouse.setCursorPosition(screenWidth / 2, screenHeight / 2);
            toggleMouse = !toggleMouse;

            if (toggleMouse) {
                Mouse.setGrabbed(true);
            } else {
                Mouse.setGrabbed(false);
            }
        }

        mouseX = Mouse.getX();
        // LWJGL measures y from the bottom of the window. Flipping it gives a top-left origin,
        // like the 2D overlays use.
        mouseY = screenHeight - Mouse.getY();

        // The cursor is moved back to the centre after each tick, so its offset from the centre is
        // the movement since then. For example, x = 410 with midScreenX 400 and sensitivity 0.5
        // gives mouseMoveX = -5, which raises the yaw by 5 degrees.
        if (toggleMouse) {
            mouseMoveX = (midScreenX - mouseX) * mouseSensitivity;
            mouseMoveY = (midScreenY - mouseY) * mouseSensitivity;
        }

        // Volumes
        sndVol = soundVolume / 100f;
        musVol = musicVolume / 100f;

        // Volume settings run from 0 to 100 and become the 0 to 1 gain that playAsSoundEffect
        // takes. Tracks play without looping and are started again here when they end, which is
        // how music repeats. The gain is fixed when a track starts, so a new volume is heard only
        // after a restart, and at volume 0 no track is started.
        if (musicVolume > 0 && !mPlay[musicPlaying].isPlaying()) {
            mPlay[musicPlaying].playAsSoundEffect(1.0f, musVol, false);
        }

        cursorX = mouseX;
        cursorY = mouseY;

        // Main process
        switch (gameState) {
            case STATE_QUIT:
                break;
            // Main-menu backdrop: the player slides 0.75 units per tick toward smaller z through
            // the menu level and jumps back to 2047 after dropping below 512, so the view loops
            // over the same stretch.
            case STATE_MENU:
                Player.z -= .75f;
                if (Player.z < 512) {
                    Player.z = 2047;
                }
                // angTime advances half a degree per tick and wraps after 359, so one sway lasts
                // about 720 ticks. menuAngle swings between -15 and 15 degrees, and drawEverything
                // adds it to the camera yaw only.
                angTime += 0.5f;
                if (angTime > 359) {
                    angTime = 0;
                }
                menuAngle = sin[(int) Maths.wrapValue(angTime)] * 15;

                // Up and down move the highlight once per press, because keyLock2 holds whether
                // any arrow or WASD key was down on the previous tick.
                if (!keyLock2) {
                    if (up) {
                        cursorPos--;
                    }
                    if (down) {
                        cursorPos++;
                    }
                }

                // getDWheel returns the wheel movement since its last call. Dividing by 120 counts
                // notches and drops any remainder, and rolling the wheel forward moves the
                // highlight up.
                cursorPos -= Mouse.getDWheel() / 120;

                switch (menuState) {
                    case MENU_MAIN:
                    default:
                        // Five rows, 0 to 4, that wrap at both ends. They match the labels drawn
                        // in drawEverything at midScreenY - 80 + row * 40.
                        if (cursorPos < 0) {
                            cursorPos = 4;
                        }

                        if (cursorPos > 4) {
                            cursorPos = 0;
                        }

                        // Escape on this page quits the game.
                        if (!keyLock) {
                            if (escape) {
                                gameState = STATE_QUIT;
                            }
                            if (enter || mouse1) {
                                // Row 0 starts a new game through the story screen, 1 continues
                                // from the save file, 2 opens options, 3 opens help and 4 quits.
                                // The wrap above keeps cursorPos within 0 to 4, so the default
                                // branch handles row 0.
                                switch (cursorPos) {
                                    case 1:
                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                        // loadProgress sets Player.level and the inventory from
                                        // the file. loadLevel then builds that level and sets
                                        // STATE_SWITCHLEVEL itself.
                                        loadProgress();
                                        gameState = STATE_SWITCHLEVEL;
                                        loadLevel();
                                        break;
                                    case 2:
                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                        menuState = MENU_OPTIONS;
                                        break;
                                    case 3:
                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                        menuState = MENU_HELP;
                                        break;
                                    case 4:
                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                        gameState = STATE_QUIT;
                                        break;
                                    default:
                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);

                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                        gameState = STATE_STARTGAME;
                                        setMusic(MUS_STORY);
                                        break;
                                }
                            }
                        }
                        break;
                    // The options page has six rows, 0 to 5, one per setting. Enter or a click
                    // raises a value or flips a flag, while left and right, handled below, step
                    // rows 0, 1, 2 and 5 in either direction.
                    case MENU_OPTIONS:
                        if (cursorPos < 0) {
                            cursorPos = 5;
                        }

                        if (cursorPos > 5) {
                            cursorPos = 0;
                        }

                        if (!keyLock) {
                            if (enter || mouse1) {
                                switch (cursorPos) {
                                    case 0:
                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                        // hudPosition has no limit. Each step moves the HUD one
                                        // pixel down, and the page shows the value negated.
                                        hudPosition++;
                                        break;
                                    case 1:
                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                        // Volume moves in steps of 5 and is clamped at 100, so 20
                                        // presses take it from 0 to full.
                                        musicVolume += 5;
                                        if (musicVolume > 100) {
                                            musicVolume = 100;
                                        }
                                        break;
                                    case 2:
                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                        soundVolume += 5;
                                        if (soundVolume > 100) {
                                            soundVolume = 100;
                                        }
                                        break;
                                    case 3:
                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                        stereoOn = !stereoOn;
                                        break;
                                    case 4:
                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                        invertMouse = !invertMouse;
                                        break;
                                    case 5:
                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                        // mouseSens is capped at 20. Because look speed is 1 /
                                        // mouseSens, larger values turn more slowly.
                                        mouseSens++;
                                        if (mouseSens > 20) {
                                            mouseSens = 20;
                                        }
                                        break;
                                }
                            }
                            // Leaving options saves the settings. setMusic(musicPlaying) stops
                            // every track without changing the selection, so the restart check at
                            // the top of the next tick plays it again at the new volume. The
                            // cursor returns to row 0 of the main page.
                            if (escape || mouse2 || mouse3) {
                                setMusic(musicPlaying);
                                savePrefs();
                                cursorPos = 0;
                                menuState = MENU_MAIN;
                            }
                        }
                        // Left and right step the value once per press. Volumes are clamped to
                        // 0..100 and sensitivity to 1..20, while the HUD offset has no bound.
                        if (!keyLock2) {
                            switch (cursorPos) {
                                case 0:
                                    if (left) {
                                        hudPosition--;
                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                    }
                                    if (right) {
                                        hudPosition++;
                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                    }
                                    break;
                                case 1:
                                    if (left) {
                                        musicVolume -= 5;
                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                    }
                                    if (right) {
                                        musicVolume += 5;
                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                    }
                                    if (musicVolume < 0) {
                                        musicVolume = 0;
                                    }
                                    if (musicVolume > 100) {
                                        musicVolume = 100;
                                    }
                                    break;
                                case 2:
                                    if (left) {
                                        soundVolume -= 5;
                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                    }
                                    if (right) {
                                        soundVolume += 5;
                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                    }
                                    if (soundVolume < 0) {
                                        soundVolume = 0;
                                    }
                                    if (soundVolume > 100) {
                                        soundVolume = 100;
                                    }
                                    break;
                                case 5:
                                    if (left) {
                                        mouseSens--;
                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                    }
                                    if (right) {
                                        mouseSens++;
                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                    }
                                    if (mouseSens < 1) {
                                        mouseSens = 1;
                                    }
                                    if (mouseSens > 20) {
                                        mouseSens = 20;
                                    }
                                    break;
                            }
                        }
                        keyLock2 = (left || right);
                        break;
                    // Any listed key or button returns from help to the main page on the tick it
                    // is first pressed.
                    case MENU_HELP:
                        if (!keyLock) {
                            if (escape || enter || mouse1 || mouse2 || mouse3) {
                                soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                menuState = MENU_MAIN;
                            }
                        }
                        break;
                }
                break;
            // Pause menu over a level in progress; nothing in the level moves, because player and
            // entity updates exist only in the STATE_GAME branch. The rows are 0 new game, 1
            // resume, 2 load the saved game, 3 options, 4 help and 5 quit. Escape quits outright,
            // but keyLock still holds the escape press that opened this menu, so it takes a second
            // press.
            case STATE_MENUGAME:
                if (!keyLock2) {
                    if (up) {
                        cursorPos--;
                    }
                    if (down) {
                        cursorPos++;
                    }
                }

                cursorPos -= Mouse.getDWheel() / 120;

                switch (menuState) {
                    case MENU_MAIN:
                    default:
                        if (cursorPos < 0) {
                            cursorPos = 5;
                        }

                        if (cursorPos > 5) {
                            cursorPos = 0;
                        }

                        if (!keyLock) {
                            if (escape) {
                                gameState = STATE_QUIT;
                            }
                            if (enter || mouse1) {
                                switch (cursorPos) {
                                    case 1:
                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                        // Resuming returns to play with the level exactly as it
                                        // was, since nothing was reloaded.
                                        gameState = STATE_GAME;
                                        break;
                                    case 2:
                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                        // Loading discards the current level and rebuilds it from
                                        // the save file, as Continue does on the main menu.
                                        loadProgress();
                                        gameState = STATE_SWITCHLEVEL;
                                        loadLevel();
                                        break;
                                    case 3:
                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                        menuState = MENU_OPTIONS;
                                        break;
                                    case 4:
                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                        menuState = MENU_HELP;
                                        break;
                                    case 5:
                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                        gameState = STATE_QUIT;
                                        break;
                                    default:
                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                        gameState = STATE_STARTGAME;
                                        setMusic(MUS_STORY);
                                        break;
                                }
                            }
                        }
                        break;
                    // The same options page as on the main menu, with the same rows, steps and
                    // clamps.
                    case MENU_OPTIONS:
                        if (cursorPos < 0) {
                            cursorPos = 5;
                        }

                        if (cursorPos > 5) {
                            cursorPos = 0;
                        }

                        if (!keyLock) {
                            if (enter || mouse1) {
                                switch (cursorPos) {
                                    case 0:
                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                        hudPosition++;
                                        break;
                                    case 1:
                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                        musicVolume += 5;
                                        if (musicVolume > 100) {
                                            musicVolume = 100;
                                        }
                                        break;
                                    case 2:
                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                        soundVolume += 5;
                                        if (soundVolume > 100) {
                                            soundVolume = 100;
                                        }
                                        break;
                                    case 3:
                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                        stereoOn = !stereoOn;
                                        break;
                                    case 4:
                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                        invertMouse = !invertMouse;
                                        break;
                                    case 5:
                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                        mouseSens++;
                                        if (mouseSens > 20) {
                                            mouseSens = 20;
                                        }
                                        break;
                                }
                            }
                            if (escape || mouse2 || mouse3) {
                                setMusic(musicPlaying);
                                savePrefs();
                                cursorPos = 0;
                                menuState = MENU_MAIN;
                            }
                        }
                        if (!keyLock2) {
                            switch (cursorPos) {
                                case 0:
                                    if (left) {
                                        hudPosition--;
                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                    }
                                    if (right) {
                                        hudPosition++;
                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                    }
                                    break;
                                case 1:
                                    if (left) {
                                        musicVolume -= 5;
                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                    }
                                    if (right) {
                                        musicVolume += 5;
                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                    }
                                    if (musicVolume < 0) {
                                        musicVolume = 0;
                                    }
                                    if (musicVolume > 100) {
                                        musicVolume = 100;
                                    }
                                    break;
                                case 2:
                                    if (left) {
                                        soundVolume -= 5;
                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                    }
                                    if (right) {
                                        soundVolume += 5;
                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                    }
                                    if (soundVolume < 0) {
                                        soundVolume = 0;
                                    }
                                    if (soundVolume > 100) {
                                        soundVolume = 100;
                                    }
                                    break;
                                case 5:
                                    if (left) {
                                        mouseSens--;
                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                    }
                                    if (right) {
                                        mouseSens++;
                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                    }
                                    if (mouseSens < 1) {
                                        mouseSens = 1;
                                    }
                                    if (mouseSens > 20) {
                                        mouseSens = 20;
                                    }
                                    break;
                            }
                        }
                        break;
                    case MENU_HELP:
                        if (!keyLock) {
                            if (escape || enter || mouse1 || mouse2 || mouse3) {
                                soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                menuState = MENU_MAIN;
                            }
                        }
                        break;
                }
                break;
            // Play. Escape opens the pause menu and leaves the level untouched.
            case STATE_GAME:
                if (!keyLock) {
                    if (escape) {
                        gameState = STATE_MENUGAME;
                    }
                }

                // Item access
                Player.item -= Mouse.getDWheel() / 120;

                // The wheel moves through the four item slots and is clamped to 0..3 rather than
                // wrapping. The number keys below jump straight to a slot.
                Player.item = Player.item < 0 ? 0 : Player.item;
                Player.item = Player.item > 3 ? 3 : Player.item;

                // Quick item access with 1,2,3,4
                if (key1) {
                    Player.item = Player.FIST;
                }
                if (key2) {
                    Player.item = Player.KEY;
                }
                if (key3) {
                    Player.item = Player.POTION;
                }
                if (key4) {
                    Player.item = Player.WAND;
                }

                // Movement speed in units per tick: 2 while shift is held, otherwise 1.5.
                if (shift) {
                    Player.runSpeed = 2;
                } else {
                    Player.runSpeed = 1.5f;
                }

                // Walking and movement
                Player.vx = 0;
                Player.vz = 0;
                // Velocity is rebuilt from the keys every tick. Forward is (sin ay, -cos ay), so a
                // yaw of 0 walks toward smaller z and a yaw of 90 toward larger x, and strafing
                // uses ay - 90 and ay + 90. Keys add together, so forward plus strafe at speed 1.5
                // covers about 2.12 units per tick, and opposite keys cancel.
                if (up) {
                    Player.vx += Math.sin(Player.ay * Maths.radValf) * Player.runSpeed;
                    Player.vz -= Math.cos(Player.ay * Maths.radValf) * Player.runSpeed;
                }
                if (down) {
                    Player.vx -= Math.sin(Player.ay * Maths.radValf) * Player.runSpeed;
                    Player.vz += Math.cos(Player.ay * Maths.radValf) * Player.runSpeed;
                }
                if (left) {
                    Player.vx += Math.sin((Player.ay - 90) * Maths.radValf) * Player.runSpeed;
                    Player.vz -= Math.cos((Player.ay - 90) * Maths.radValf) * Player.runSpeed;
                }
                if (right) {
                    Player.vx += Math.sin((Player.ay + 90) * Maths.radValf) * Player.runSpeed;
                    Player.vz -= Math.cos((Player.ay + 90) * Maths.radValf) * Player.runSpeed;
                }

                // The view bob advances 10 degrees per tick while the player moves faster than 0.1
                // on either axis. The held-item sway reads it through the sine table.
                if (Player.vx > 0.1f || Player.vx < -0.1f || Player.vz > 0.1f || Player.vz < -0.1f) {
                    Player.bobAngle += 10;
                }

                if (Player.bobAngle > 360) {
                    Player.bobAngle = 0;
                }

                // Mouse y changes pitch, with invertMouse swapping the sign, and mouse x changes
                // yaw.
                if (invertMouse) {
                    Player.ax += mouseMoveY;
                } else {
                    Player.ax -= mouseMoveY;
                }
                Player.ay -= mouseMoveX;

                // Pitch is clamped to straight up or straight down. A yaw outside 0..360 is set to
                // the opposite end instead of being reduced by 360, so 361 becomes 0.
                if (Player.ax < -90) {
                    Player.ax = -90;
                }
                if (Player.ax > 90) {
                    Player.ax = 90;
                }
                if (Player.ay > 360) {
                    Player.ay = 0;
                }
                if (Player.ay < 0) {
                    Player.ay = 360;
                }
                Player.az = 0;

                // Collision detection
                if (Player.health > 0) {
                    // Movement is tested one axis at a time, so the player can slide along a wall.
                    // The player is an 8-unit square, and all four corners at ±4 around the new x
                    // and the current z must lie on non-collidable tiles. At x = 100, z = 100
                    // moving vx = 1.5, the corners sit at x 97.5 and 105.5 and z 96 and 104, all
                    // in tile (3, 3). The z test that follows uses the x just updated.
                    if ((int) Player.x + Player.vx >= 0
                            && (int) Player.x + Player.vx < MAP_SIZE * tileSize) {
                        if (!GotK.isCollidable(wMap[(int) ((Player.x + Player.vx - 4) / tileSize)][(int) ((Player.z - 4) / tileSize)])
                                && !GotK.isCollidable(wMap[(int) ((Player.x + Player.vx - 4) / tileSize)][(int) ((Player.z + 4) / tileSize)])
                                && !GotK.isCollidable(wMap[(int) ((Player.x + Player.vx + 4) / tileSize)][(int) ((Player.z - 4) / tileSize)])
                                && !GotK.isCollidable(wMap[(int) ((Player.x + Player.vx + 4) / tileSize)][(int) ((Player.z + 4) / tileSize)])) {
                            Player.x += Player.vx;
                        }
                    }
                    if ((int) Player.z + Player.vz >= 0
                            && (int) Player.z + Player.vz < MAP_SIZE * tileSize) {
                        if (!GotK.isCollidable(wMap[(int) ((Player.x - 4) / tileSize)][(int) ((Player.z + Player.vz - 4) / tileSize)])
                                && !GotK.isCollidable(wMap[(int) ((Player.x + 4) / tileSize)][(int) ((Player.z + Player.vz - 4) / tileSize)])
                                && !GotK.isCollidable(wMap[(int) ((Player.x - 4) / tileSize)][(int) ((Player.z + Player.vz + 4) / tileSize)])
                                && !GotK.isCollidable(wMap[(int) ((Player.x + 4) / tileSize)][(int) ((Player.z + Player.vz + 4) / tileSize)])) {
                            Player.z += Player.vz;
                        }
                    }

                    // Hit detection
                    double dirCompX = Math.sin(Player.ay * Maths.radVald);
                    double dirCompZ = -Math.cos(Player.ay * Maths.radVald);
                    // The probe point is 12 units ahead along the heading. The tile under it is
                    // the tile the player faces, and the melee hit box is centred on it. At (100,
                    // 100) with yaw 90 the probe lands at (112, 100), in tile (3, 3).
                    double testHitX = Player.x + (12 * dirCompX);
                    double testHitZ = Player.z + (12 * dirCompZ);
                    int tileX = (int) (testHitX / tileSize);
                    int tileZ = (int) (testHitZ / tileSize);

                    // Fade damage overlay
                    if (hurtFade > 0) {
                        // Overlay alphas fall by 0.05 per tick, so a full flash fades out in 20
                        // ticks.
                        hurtFade -= 0.05f;
                    }

                    // Fade pickup overlay
                    if (pickupFade > 0) {
                        pickupFade -= 0.05f;
                    }

                    // Between level handlers
                    switch (wMap[tileX][tileZ]) {
                        // Facing the next-level tile shows the exit prompt. Facing TILE_RINA
                        // switches to the story music and ends the game at once, without a click.
                        case TILE_NEXTLEVEL:
                            exitPrompt = true;
                            break;
                        case TILE_RINA:
                            setMusic(MUS_STORY);
                            gameState = STATE_ENDGAME;
                            break;
                        default:
                            exitPrompt = false;
                            break;
                    }

                    boolean hitSomething = false;
                    // Using an item needs a fresh left-button press and an expired cooldown in
                    // Player.firing. keyLock is set whenever the left button, among other keys,
                    // was down on the previous tick.
                    if (!keyLock && Mouse.isButtonDown(0) && Player.firing <= 0) {
                        switch (wMap[tileX][tileZ]) {
                            // Using the exit loads the next level and then saves, so the save
                            // holds the new level number along with the items carried into it.
                            case TILE_NEXTLEVEL:
                                Player.level++;
                                loadLevel();
                                saveProgress();
                                break;
                            // A raised switch becomes its lowered tile, so it works only once, and
                            // every TILE_BLOCK1 on the whole 512 by 512 map is cleared to open
                            // floor. The second switch type does the same for TILE_BLOCK2.
                            case TILE_SWITCHUP1:
                                soundIds[SND_SWITCH].playAsSoundEffect(1.0f, sndVol, false);
                                wMap[tileX][tileZ] = TILE_SWITCHDOWN1;
                                for (int i = 0; i < MAP_SIZE; i++) {
                                    for (int j = 0; j < MAP_SIZE; j++) {
                                        if (wMap[i][j] == TILE_BLOCK1) {
                                            wMap[i][j] = TILE_NOTHING;
                                        }
                                    }
                                }
                                break;
                            case TILE_SWITCHUP2:
                                soundIds[SND_SWITCH].playAsSoundEffect(1.0f, sndVol, false);
                                wMap[tileX][tileZ] = TILE_SWITCHDOWN2;
                                for (int i = 0; i < MAP_SIZE; i++) {
                                    for (int j = 0; j < MAP_SIZE; j++) {
                                        if (wMap[i][j] == TILE_BLOCK2) {
                                            wMap[i][j] = TILE_NOTHING;
                                        }
                                    }
                                }
                                break;
                        }
                        switch (Player.item) {
                            // Melee hits every live entity within halfTileSize (16 units) of the
                            // probe on both axes, so one swing can strike several. Each loses 1
                            // health, and hurt = 15 drives the hit frame and the stun. Snakes and
                            // demons give a key when they die.
                            case Player.FIST:
                                // Each use sets a cooldown in ticks. It falls by one per tick
                                // below, and the held-item drawing shows the use frame while it
                                // stays above zero.
                                Player.firing = 10;

                                for (int e = 0; e < Entity.lastEnt; e++) {
                                    if (ents[e] != null) {
                                        if (ents[e].x > testHitX - halfTileSize
                                                && ents[e].x < testHitX + halfTileSize
                                                && ents[e].z > testHitZ - halfTileSize
                                                && ents[e].z < testHitZ + halfTileSize && ents[e].health > 0) {
                                            ents[e].hurt = 15;
                                            ents[e].health--;
                                            hitSomething = true;
                                            if (ents[e].health <= 0) {
                                                switch (ents[e].type) {
                                                    case Entity.BAT:
                                                        soundIds[SND_BATDIE].playAsSoundEffect(1.0f, sndVol, false);
                                                        break;
                                                    case Entity.OGRE:
                                                        soundIds[SND_OGREDIE].playAsSoundEffect(1.0f, sndVol, false);
                                                        break;
                                                    case Entity.GHOSTIE:
                                                        soundIds[SND_GHOSTIEDIE].playAsSoundEffect(1.0f, sndVol, false);
                                                        // A ghostie's hurt is set to 100, so it shows the
                                                        // hit frame longer and stays stunned longer. A dead
                                                        // ghostie is removed once that count runs out.
                                                        ents[e].hurt = 100;
                                                        break;
                                                    case Entity.SNAKE:
                                                        soundIds[SND_SNAKEDIE].playAsSoundEffect(1.0f, sndVol, false);
                                                        // A snake or demon killed this way gives the player
                                                        // a key through giveItem, in addition to keys picked
                                                        // up from the floor.
                                                        Player.giveItem(Player.KEY);
                                                        break;
                                                    case Entity.DEMON:
                                                        soundIds[SND_DEMONDIE].playAsSoundEffect(1.0f, sndVol, false);
                                                        Player.giveItem(Player.KEY);
                                                        break;
                                                }
                                            } else {
                                                switch (ents[e].type) {
                                                    case Entity.BAT:
                                                        soundIds[SND_BATHIT].playAsSoundEffect(1.0f, sndVol, false);
                                                        break;
                                                    case Entity.OGRE:
                                                        soundIds[SND_OGREHIT].playAsSoundEffect(1.0f, sndVol, false);
                                                        break;
                                                    case Entity.GHOSTIE:
                                                        soundIds[SND_GHOSTIEHIT].playAsSoundEffect(1.0f, sndVol, false);
                                                        ents[e].hurt = 100;
                                                        break;
                                                    case Entity.SNAKE:
                                                        soundIds[SND_SNAKEHIT].playAsSoundEffect(1.0f, sndVol, false);
                                                        break;
                                                    case Entity.DEMON:
                                                        soundIds[SND_DEMONHIT].playAsSoundEffect(1.0f, sndVol, false);
                                                        break;
                                                }
                                            }
                                        }
                                    }
                                }

                                // The sound depends on the probe tile. On open floor it is a punch
                                // if something was hit and a swing otherwise. Facing any non-empty
                                // tile, it is the refusal sound even if an entity was hit.
                                if (wMap[tileX][tileZ] == TILE_NOTHING) {
                                    if (hitSomething) {
                                        soundIds[SND_PAUNCH].playAsSoundEffect(1.0f, sndVol, false);
                                    } else {
                                        soundIds[SND_SWING].playAsSoundEffect(1.0f, sndVol, false);
                                    }
                                } else {
                                    soundIds[SND_NONO].playAsSoundEffect(1.0f, sndVol, false);
                                }
                                break;
                            // The key works only while at least one is held. Facing a door removes
                            // it from wMap, plays the door sound and uses up one key; facing
                            // anything else only starts the cooldown.
                            case Player.KEY:
                                if (Player.checkItem(Player.KEY) > 0) {
                                    Player.firing = 10;

                                    switch (wMap[tileX][tileZ]) {
                                        case TILE_DOOR:
                                            if (Player.item == Player.KEY && Player.checkItem(Player.KEY) > 0) {
                                                wMap[tileX][tileZ] = TILE_NOTHING;
                                                soundIds[SND_DOOR].playAsSoundEffect(1.0f, sndVol, false);
                                                Player.takeItem(Player.KEY);
                                            }
                                            break;
                                    }
                                }
                                break;
                            // A potion heals 10, up to a cap of 100, and is used up, so health 95
                            // becomes 100. At full health the refusal sound plays, the potion is
                            // kept and no cooldown starts.
                            case Player.POTION:
                                if (Player.checkItem(Player.POTION) > 0) {
                                    if (Player.health < 100) {
                                        Player.firing = 10;
                                        Player.health += 10;
                                        soundIds[SND_POTION].playAsSoundEffect(1.0f, sndVol, false);
                                        Player.takeItem(Player.POTION);
                                    } else {
                                        soundIds[SND_NONO].playAsSoundEffect(1.0f, sndVol, false);
                                    }

                                    if (Player.health > 100) {
                                        Player.health = 100;
                                    }
                                }
                                break;
                            // The wand is not used up. It starts a 50-tick cooldown and launches
                            // the single projectile from the player's position along the current
                            // yaw, replacing any bolt still in flight.
                            case Player.WAND:
                                if (Player.checkItem(Player.WAND) > 0) {
                                    Player.firing = 50;
                                    soundIds[SND_FIRE].playAsSoundEffect(1.0f, sndVol, false);
                                    projectileX = Player.x;
                                    projectileZ = Player.z;
                                    projectileAngle = Player.ay;
                                }
                                break;
                        }
                    }
                    if (Player.firing > 0) {
                        Player.firing--;
                    }

                    // Pickups use the tile the player stands in, not the probe tile.
                    tileX = (int) (Player.x / tileSize);
                    tileZ = (int) (Player.z / tileSize);

                    // Pickups
                    switch (wMap[tileX][tileZ]) {
                        // Picking up an item plays the pickup sound, adds the item, flashes the
                        // pickup overlay and clears the tile.
                        case TILE_KEY:
                            soundIds[SND_PICKUP].playAsSoundEffect(1.0f, sndVol, false);
                            Player.giveItem(Player.KEY);
                            pickupFade = 1f;
                            wMap[tileX][tileZ] = TILE_NOTHING;
                            break;
                        case TILE_POTION:
                            // Potions are not collected at 40 or more and stay on the floor. 40 is
                            // also the largest count encode can save.
                            if (Player.checkItem(Player.POTION) < 40) {
                                soundIds[SND_PICKUP].playAsSoundEffect(1.0f, sndVol, false);
                                Player.giveItem(Player.POTION);
                                pickupFade = 1f;
                                wMap[tileX][tileZ] = TILE_NOTHING;
                            }
                            break;
                        case TILE_WAND:
                            soundIds[SND_PICKUP].playAsSoundEffect(1.0f, sndVol, false);
                            Player.giveItem(Player.WAND);
                            pickupFade = 1f;
                            wMap[tileX][tileZ] = TILE_NOTHING;
                            break;
                    }

                    // For each entity slot: count hurt down, test for a projectile hit, then run
                    // the AI for the living, or remove a dead ghostie once its hurt has run out.
                    for (int e = 0; e < Entity.lastEnt; e++) {
                        if (ents[e] != null) {
                            // Handle the hurt rate first
                            if (ents[e].hurt > 0) {
                                ents[e].hurt--;
                            }

                            // Check for collisions on entities if they're still alive
                            if (ents[e].health > 0) {
                                // Check for hitting an entity with a projectile
                                if (projectileX > ents[e].x - 10 && projectileX < ents[e].x + 10
                                        && projectileZ > ents[e].z - 10 && projectileZ < ents[e].z + 10) {
                                    // The projectile has come within 10 units on both axes. It
                                    // deals 5 damage and sets hurt to 100 for each of the five
                                    // types, alive or dead. It is then parked at -1024, outside
                                    // the map, where it cannot hit anything more and the movement
                                    // step leaves it in place.
                                    if (ents[e].health > 0) {
                                        ents[e].hurt = 15;
                                        ents[e].health -= 5;
                                        hitSomething = true;
                                        if (ents[e].health <= 0) {
                                            switch (ents[e].type) {
                                                case Entity.BAT:
                                                    soundIds[SND_BATDIE].playAsSoundEffect(1.0f, sndVol, false);
                                                    ents[e].hurt = 100;
                                                    break;
                                                case Entity.OGRE:
                                                    soundIds[SND_OGREDIE].playAsSoundEffect(1.0f, sndVol, false);
                                                    ents[e].hurt = 100;
                                                    break;
                                                case Entity.GHOSTIE:
                                                    soundIds[SND_GHOSTIEDIE].playAsSoundEffect(1.0f, sndVol, false);
                                                    ents[e].hurt = 100;
                                                    break;
                                                case Entity.SNAKE:
                                                    soundIds[SND_SNAKEDIE].playAsSoundEffect(1.0f, sndVol, false);
                                                    ents[e].hurt = 100;
                                                    Player.giveItem(Player.KEY);
                                                    break;
                                                case Entity.DEMON:
                                                    soundIds[SND_DEMONDIE].playAsSoundEffect(1.0f, sndVol, false);
                                                    ents[e].hurt = 100;
                                                    Player.giveItem(Player.KEY);
                                                    break;
                                            }
                                        } else {
                                            switch (ents[e].type) {
                                                case Entity.BAT:
                                                    soundIds[SND_BATHIT].playAsSoundEffect(1.0f, sndVol, false);
                                                    ents[e].hurt = 100;
                                                    break;
                                                case Entity.OGRE:
                                                    soundIds[SND_OGREHIT].playAsSoundEffect(1.0f, sndVol, false);
                                                    ents[e].hurt = 100;
                                                    break;
                                                case Entity.GHOSTIE:
                                                    soundIds[SND_GHOSTIEHIT].playAsSoundEffect(1.0f, sndVol, false);
                                                    ents[e].hurt = 100;
                                                    break;
                                                case Entity.SNAKE:
                                                    soundIds[SND_SNAKEHIT].playAsSoundEffect(1.0f, sndVol, false);
                                                    ents[e].hurt = 100;
                                                    break;
                                                case Entity.DEMON:
                                                    soundIds[SND_DEMONHIT].playAsSoundEffect(1.0f, sndVol, false);
                                                    ents[e].hurt = 100;
                                                    break;
                                            }
                                        }
                                    }
                                    projectileX = -1024;
                                    projectileZ = -1024;
                                }

                                // Check that entity is within range
                                if (ents[e].x > Player.x - (32 * tileSize) && ents[e].x < Player.x + (32 * tileSize)
                                        && ents[e].z > Player.z - (32 * tileSize) && ents[e].z < Player.z + (32 * tileSize)) {
                                    // The AI runs only for entities within 32 tiles, 1024 units,
                                    // of the player on both axes. Entities farther away keep their
                                    // position and state.
                                    switch (ents[e].ai) {
                                        case AI_AGRO:
                                            // Chase the player unless touching them
                                            if (ents[e].x < Player.x - halfTileSize
                                                    || ents[e].x > Player.x + halfTileSize
                                                    || ents[e].z < Player.z - halfTileSize
                                                    || ents[e].z > Player.z + halfTileSize) {
                                                // Each axis moves separately, by the type's
                                                // RUNSPEEDS step toward the player. A step is
                                                // blocked if the tile it lands in is collidable, and
                                                // that test uses the entity's tile on the other axis
                                                // as it was before the move.
                                                int entTileX = (int) (ents[e].x / tileSize);
                                                int entTileZ = (int) (ents[e].z / tileSize);

                                                float oldEntX = ents[e].x;
                                                float oldEntZ = ents[e].z;

                                                // The entity does not move while hurt is 5 or more.
                                                // A melee hit (hurt 15) therefore holds it for about
                                                // 10 ticks, and a hurt of 100 for about 95.
                                                if (ents[e].hurt < 5) {
                                                    if (ents[e].x < Player.x) {
                                                        if (!GotK.isCollidable(wMap[(int) ((ents[e].x + Entity.RUNSPEEDS[ents[e].type]) / tileSize)][entTileZ])) {
                                                            ents[e].x += Entity.RUNSPEEDS[ents[e].type];
                                                        }
                                                    } else if (ents[e].x > Player.x) {
                                                        if (!GotK.isCollidable(wMap[(int) ((ents[e].x - Entity.RUNSPEEDS[ents[e].type]) / tileSize)][entTileZ])) {
                                                            ents[e].x -= Entity.RUNSPEEDS[ents[e].type];
                                                        }
                                                    }
                                                    if (ents[e].z < Player.z) {
                                                        if (!GotK.isCollidable(wMap[entTileX][(int) ((ents[e].z + Entity.RUNSPEEDS[ents[e].type]) / tileSize)])) {
                                                            ents[e].z += Entity.RUNSPEEDS[ents[e].type];
                                                        }
                                                    } else if (ents[e].z > Player.z) {
                                                        if (!GotK.isCollidable(wMap[entTileX][(int) ((ents[e].z - Entity.RUNSPEEDS[ents[e].type]) / tileSize)])) {
                                                            ents[e].z -= Entity.RUNSPEEDS[ents[e].type];
                                                        }
                                                    }
                                                }

                                                // Handle walking sounds
                                                if (Math.abs(ents[e].x - oldEntX) > .1f && Math.abs(ents[e].z - oldEntZ) > .1f) {
                                                    if (System.currentTimeMillis() > lastWalkTime + 400L) {
                                                        switch (ents[e].type) {
                                                            case Entity.BAT:
                                                                soundIds[SND_BATWALK].playAsSoundEffect(1.0f, sndVol, false);
                                                                break;
                                                            case Entity.OGRE:
                                                                soundIds[SND_OGREWALK].playAsSoundEffect(1.0f, sndVol, false);
                                                                break;
                                                            case Entity.SNAKE:
                                                                soundIds[SND_SNAKEWALK].playAsSoundEffect(1.0f, sndVol, false);
                                                                break;
                                                            case Entity.DEMON:
                                                                soundIds[SND_DEMONWALK].playAsSoundEffect(1.0f, sndVol, false);
                                                                break;
                                                        }
                                                    }
                                                }
                                            } else {
                                                // When touching, an entity that is not stunned is
                                                // snapped onto the probe point in front of the
                                                // player. It deals its DAMAGES value once the shared
                                                // 500 ms gate has passed.
                                                if (ents[e].hurt < 5) {
                                                    ents[e].x = (float) testHitX;
                                                    ents[e].z = (float) testHitZ;

                                                    if (System.currentTimeMillis() > lastHurtTime + 500L) {
                                                        takeHealth(Entity.DAMAGES[ents[e].type]);
                                                    }
                                                }
                                            }
                                            break;
                                        // Idle entities only check whether they can see the player
                                        // while within 10 tiles, 320 units, on both axes.
                                        case AI_STATIC:
                                        default:
                                            // Aggro check
                                            if (ents[e].x > Player.x - (10 * tileSize) && ents[e].x < Player.x + (10 * tileSize)
                                                    && ents[e].z > Player.z - (10 * tileSize) && ents[e].z < Player.z + (10 * tileSize)) {
                                                // rayCastPos returns the first wall code on the line
                                                // from the player to the entity, or the last tile
                                                // sampled if it meets no wall. If that code is not
                                                // collidable, the entity switches to AI_AGRO, which
                                                // nothing in this class resets, and plays its see
                                                // sound.
                                                if (!isCollidable(rayCastPos(Player.x, Player.z, ents[e].x, ents[e].z))) {
                                                    ents[e].ai = AI_AGRO;
                                                    switch (ents[e].type) {
                                                        case Entity.BAT:
                                                            soundIds[SND_BATSEE].playAsSoundEffect(1.0f, sndVol, false);
                                                            break;
                                                        case Entity.OGRE:
                                                            soundIds[SND_OGRESEE].playAsSoundEffect(1.0f, sndVol, false);
                                                            break;
                                                        case Entity.GHOSTIE:
                                                            soundIds[SND_GHOSTIESEE].playAsSoundEffect(1.0f, sndVol, false);
                                                            break;
                                                        case Entity.SNAKE:
                                                            soundIds[SND_SNAKESEE].playAsSoundEffect(1.0f, sndVol, false);
                                                            break;
                                                        case Entity.DEMON:
                                                            soundIds[SND_DEMONSEE].playAsSoundEffect(1.0f, sndVol, false);
                                                            break;
                                                    }
                                                }
                                            }
                                            break;
                                    }
                                }
                            } else if (ents[e].hurt <= 0) {
                                // A dead ghostie is removed once its hurt has run out. Every other
                                // type stays in its slot and is drawn as a corpse.
                                switch (ents[e].type) {
                                    case Entity.GHOSTIE:
                                        ents[e] = null;
                                        break;
                                }
                            }
                        }
                    }
                } else {
                    // Death: clear the overlays, then restart. On the start level the yaw and
                    // inventory are reset to the sword alone. On other levels loadProgress
                    // restores the level and items from the save. loadLevel then rebuilds the map
                    // and entities and restores full health.
                    soundIds[SND_DIE].playAsSoundEffect(1.0f, sndVol, false);
                    hurtFade = 0f;
                    pickupFade = 0f;
                    if (Player.level == START_LEVEL) {
                        Player.ay = 0;
                        Player.items[Player.FIST] = 1;
                        Player.items[Player.KEY] = 0;
                        Player.items[Player.POTION] = 0;
                        Player.items[Player.WAND] = 0;
                    } else {
                        loadProgress();
                    }
                    loadLevel();
                }

                // The gates are refreshed after the entity loop, so every entity in this tick sees
                // the same decision.
                if (System.currentTimeMillis() > lastWalkTime + 400L) {
                    lastWalkTime = System.currentTimeMillis();
                }

                if (System.currentTimeMillis() > lastHurtTime + 500L) {
                    lastHurtTime = System.currentTimeMillis();
                }

                // The projectile moves 5 units every 25 ms along (sin a, -cos a), so at angle 90
                // it moves +5 on x. It keeps moving only while its next point lies inside 0..2048
                // on both axes and on an empty tile. Meeting any non-empty tile parks it at -1024,
                // and outside that box it stays where it is.
                if (System.currentTimeMillis() > lastProjTime + 25L) {
                    double mx = 5 * sin[(int) Maths.wrapValue(projectileAngle)];
                    double mz = -5 * cos[(int) Maths.wrapValue(projectileAngle)];

                    if (projectileX + mx > 0 && projectileX + mx < 2048 && projectileZ + mz > 0 && projectileZ + mz < 2048) {
                        if (wMap[(int) (projectileX + mx) / tileSize][(int) (projectileZ + mz) / tileSize] == TILE_NOTHING) {
                            projectileX += mx;
                            projectileZ += mz;
                        } else {
                            projectileX = -1024;
                            projectileZ = -1024;
                        }
                    }

                    lastProjTime = System.currentTimeMillis();
                }

                // Once a second there is a 1 in 25 chance of playing the ambient sound.
                if (System.currentTimeMillis() > lastOpTime + 1000L) {
                    if (Maths.rnd.nextInt(25) == 0) {
                        soundIds[SND_EERIE].playAsSoundEffect(1.0f, sndVol, false);
                    }

                    lastOpTime = System.currentTimeMillis();
                }

                // fadeTimer is held at 0 during play, so the next transition counts from zero.
                fadeTimer = 0;
                break;
            // Level title card. fadeTimer counts ticks, the fade-out is drawn from 50, and play
            // starts once the count passes 100. A click sets it to 100, so play starts on the
            // following tick. The level chooses the track: 5 uses the first boss track, 10 and 15
            // the second, and all others the level track.
            case STATE_SWITCHLEVEL:
                if (!keyLock) {
                    if (enter || mouse1 || escape) {
                        fadeTimer = 100;
                    }
                }

                if (fadeTimer > 100) {
                    if (Player.level == 5) {
                        setMusic(MUS_BOSS1);
                    } else if (Player.level == 10 || Player.level == 15) {
                        setMusic(MUS_BOSS2);
                    } else {
                        setMusic(MUS_LEVEL);
                    }

                    gameState = STATE_GAME;
                }

                fadeTimer++;
                break;
            // After a click the fade runs 50 steps, then a new game begins on level 1 holding only
            // the sword. loadLevel sets the state to STATE_SWITCHLEVEL again and resets fadeTimer.
            case STATE_STARTGAME:
                if (!keyLock) {
                    if (enter || mouse1 || escape) {
                        // endIt is shared with STATE_ENDGAME and is cleared when the transition
                        // completes.
                        endIt = true;
                    }
                }

                // The fade runs only after a click. fadeTimer counts up from the 0 left by
                // loadMenuLevel or by play.
                if (endIt) {
                    fadeTimer++;
                    if (fadeTimer > 50) {
                        gameState = STATE_SWITCHLEVEL;
                        Player.ay = 0;
                        Player.level = START_LEVEL;
                        Player.items[Player.FIST] = 1;
                        Player.items[Player.KEY] = 0;
                        Player.items[Player.POTION] = 0;
                        Player.items[Player.WAND] = 0;
                        loadLevel();

                        endIt = false;
                    }
                }
                break;
            // After a click the screen fades for 50 ticks, then the menu music, the menu level and
            // the main menu come back.
            case STATE_ENDGAME:
                if (!keyLock) {
                    if (enter || mouse1 || escape) {
                        endIt = true;
                    }
                }

                if (endIt) {
                    fadeTimer++;
                    // loadMenuLevel resets fadeTimer and rebuilds the backdrop. menuState keeps
                    // whatever value it had.
                    if (fadeTimer > 50) {
                        setMusic(MUS_MENU);
                        loadMenuLevel();
                        endIt = false;
                        gameState = STATE_MENU;
                    }
                }
                break;
            default:
                // An unknown state is reported at most once a second.
                if (System.currentTimeMillis() > lastOpTime + 1000L) {
                    newMessage("Invalid state: " + Integer.toString(gameState));
                    lastOpTime = System.currentTimeMillis();
                }
                break;
        }

        // Toggle debug
        if (!keyLock) {
            // The grave key toggles the debug overlay once per press.
            if (grav) {
                debugMode = !debugMode;
            }
        }

        // While the mouse is grabbed, it is moved back to the centre after the tick. That position
        // is the baseline for the next look change.
        if (System.currentTimeMillis() > lastMouseTime + 10L) {
            if (toggleMouse) {
                Mouse.setCursorPosition(midScreenX, midScreenY);
            }

            lastMouseTime = System.currentTimeMillis();
        }

        // Records the keys and buttons held this tick. Once-per-press actions ignore them on
        // following ticks until they are released.
        keyLock = (grav || enter || mouse1 || mouse2 || mouse3 || escape || keyX);
        keyLock2 = (up || down || left || right);
    }

    /**
     * Stops all five tracks and records the choice without playing anything. The check at the top
     * of process starts the recorded track on the next tick, if music volume is above 0.
     */
    private void setMusic(int musicNumber) {
        mPlay[MUS_MENU].stop();
        mPlay[MUS_STORY].stop();
        mPlay[MUS_LEVEL].stop();
        mPlay[MUS_BOSS1].stop();
        mPlay[MUS_BOSS2].stop();
        musicPlaying = musicNumber;
    }

    /**
     * Health has no lower bound here and can go below zero; the death branch in process handles
     * that on the next tick.
     */
    private static void takeHealth(int amount) {
        Player.health -= amount;
        soundIds[SND_HURT].playAsSoundEffect(1.0f, sndVol, false);
        hurtFade = 1f;
    }

    /**
     * Zero is open floor and can be crossed. Every positive code blocks, including doors, windows
     * and the exit. Of the negative codes, only slime, both ornaments and TILE_RINA block. Keys,
     * potions, wands, paint and hidden tiles can be walked onto, which is how pickups are reached.
     */
    public static boolean isCollidable(int test) {
        if (test > 0) {
            return true;
        } else {
            switch (test) {
                case GotK.TILE_SLIME:
                case GotK.TILE_ORNAMENT:
                case GotK.TILE_ORNAMENT2:
                case GotK.TILE_RINA:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Walks a line from (sx, sy) to (ex, ey) in steps of 1 unit, using the second coordinate as z.
     * It returns the first positive wall code met and stores that point and the step count in
     * returnX, returnY and returnLength. If it meets no wall, it returns the last code sampled,
     * which may be 0 or negative, with returnLength set to the truncated length. From (100, 100)
     * to (100, 200) it samples z 101 to 199. A zero-length line samples nothing and returns
     * TILE_NOTHING.
     */
    private int rayCastPos(double sx, double sy, double ex, double ey) {
        double lenx = ex - sx;
        double leny = ey - sy;
        double length = Math.sqrt((lenx * lenx) + (leny * leny));
        double tx = sx;
        double ty = sy;
        int testing = TILE_NOTHING;

        for (int tlength = 0; tlength < length - 1; tlength++) {
            tx += (lenx / length);
            ty += (leny / length);
            testing = wMap[(int) (tx / tileSize)][(int) (ty / tileSize)];
            if (testing > 0) {
                returnX = (int) tx;
                returnY = (int) ty;
                returnLength = tlength;
                return testing;
            }
        }

        returnX = (int) tx;
        returnY = (int) ty;
        returnLength = (int) length;

        return testing;
    }

    /**
     * Builds the level numbered Player.level. Entities and the floor and ceiling grids are reset,
     * then res/img/lvl<level>.lvl is read through ImageIO, so the file must be an image format
     * ImageIO can read. Each pixel becomes a wall code, an entity, the player start or a cell with
     * no floor. A second pass sets the starting yaw, which is snapped to a multiple of 90, and
     * health is set to 100.
     */
    private void loadLevel() {
        gameState = STATE_SWITCHLEVEL;
        fadeTimer = 0;
        for (int e = 0; e < MAX_ENTS; e++) {
            ents[e] = null;
        }
        Entity.lastEnt = 0;
        for (int i = 0; i < MAP_SIZE; i++) {
            for (int j = 0; j < MAP_SIZE; j++) {
                // Levels 5, 10 and 15 use floor cell 2, and all other levels cell 1. Every ceiling
                // starts as -1, which drawFlat draws from atlas column 1, row 4.
                if (Player.level != 5 && Player.level != 10 && Player.level != 15) {
                    fMap[i][j] = 1;
                } else {
                    fMap[i][j] = 2;
                }
                cMap[i][j] = -1;
            }
        }

        try {
            BufferedImage image = ImageIO.read(new File("res/img/lvl" + Player.level + ".lvl"));

            // Read the pixels into picture[x][y]
            int[] pixels = new int[image.getWidth() * image.getHeight()];
            // getRGB fills row by row, so pixel (x, y) sits at y * width + x. Copying into
            // picture[x][y] makes the first index the map x and the second the map z. In a 64-wide
            // image, x = 5, y = 3 comes from index 197.
            image.getRGB(0, 0, image.getWidth(), image.getHeight(), pixels, 0, image.getWidth());

            int[][] picture = new int[image.getWidth()][image.getHeight()];
            for (int j = 0; j < image.getHeight(); j++) {
                for (int i = 0; i < image.getWidth(); i++) {
                    picture[i][j] = pixels[(j * image.getWidth()) + i];
                }
            }

            int r, g, b, pi = 0, pj = 0;

            for (int i = 0; i < image.getWidth(); i++) {
                for (int j = 0; j < image.getHeight(); j++) {
                    int colour = picture[i][j];
                    // Pixels arrive as packed ARGB and alpha is dropped. For example, 0xFF808080
                    // gives r = g = b = 128. That spawns a bat and, being unlisted in
                    // checkColour, leaves an empty tile.
                    r = (colour & 0xffffff) >> 16;
                    g = (colour & 0xffff) >> 8;
                    b = (colour & 0xff);

                    wMap[i][j] = checkColour(r, g, b);

                    // Entity colours are not listed in checkColour, so the creature's tile stays
                    // empty. addEnt places each creature at the centre of its tile.
                    if (r == 128 && g == 128 && b == 128) {
                        addEnt(Entity.BAT, i, j);
                    }
                    if (r == 128 && g == 0 && b == 128) {
                        addEnt(Entity.OGRE, i, j);
                    }
                    if (r == 0 && g == 128 && b == 128) {
                        addEnt(Entity.GHOSTIE, i, j);
                    }
                    if (r == 255 && g == 128 && b == 128) {
                        addEnt(Entity.SNAKE, i, j);
                    }
                    if (r == 0 && g == 64 && b == 128) {
                        addEnt(Entity.DEMON, i, j);
                    }
                    // The yellow pixel marks the start: its tile is cleared and the player is
                    // placed at its centre. pi and pj keep that tile for the heading pass.
                    if (r == 255 && g == 255 && b == 0) {
                        wMap[i][j] = TILE_NOTHING;
                        Player.x = (i * tileSize) + halfTileSize;
                        Player.z = (j * tileSize) + halfTileSize;
                        pi = i;
                        pj = j;
                    }

                    // A (1, 1, 1) pixel, or a solid tile other than a door or block, gets no floor
                    // or ceiling. Doors and blocks keep both, because they can be removed later
                    // and leave open floor.
                    if ((r == 1 && g == 1 && b == 1)
                            || (wMap[i][j] > 0
                            && wMap[i][j] != TILE_DOOR
                            && wMap[i][j] != TILE_BLOCK1
                            && wMap[i][j] != TILE_BLOCK2)) {
                        fMap[i][j] = 0;
                        cMap[i][j] = 0;
                    }
                }
            }

            // Initial direction load
            for (int i = 0; i < image.getWidth(); i++) {
                for (int j = 0; j < image.getHeight(); j++) {
                    int colour = picture[i][j];
                    r = (colour & 0xffffff) >> 16;
                    g = (colour & 0xffff) >> 8;
                    b = (colour & 0xff);

                    wMap[i][j] = checkColour(r, g, b);
                    // Heading pass: the player turns to face away from the (0, 64, 64) marker,
                    // which checkColour makes TILE_PREVLEVEL. A marker at smaller x gives yaw 90,
                    // facing larger x; at larger x it gives -90; at smaller z, 180; at larger z,
                    // 0. With several markers the last one in scan order wins, and with none the
                    // previous yaw is kept.
                    if (r == 0 && g == 64 && b == 64) {
                        if (i < pi) {
                            Player.ay = 90;
                        } else if (i > pi) {
                            Player.ay = -90;
                        } else if (j < pj) {
                            Player.ay = 180;
                        } else if (j > pj) {
                            Player.ay = 0;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Adding 45 and truncating to a multiple of 90 rounds the yaw to the nearest right angle,
        // so 130 becomes 90 and 140 becomes 180.
        Player.ay = 90 * (int) (Maths.wrapValue(Player.ay + 45) / 90);
        Player.y = 0;
        Player.health = 100;
    }

    /**
     * Builds the menu backdrop from res/img/menu.lvl the same way loadLevel builds a level. It
     * places no entities, uses floor cell 1 everywhere, reads no heading marker and leaves
     * gameState unchanged; the yaw is set to 0.
     */
    private void loadMenuLevel() {
        fadeTimer = 0;
        for (int e = 0; e < MAX_ENTS; e++) {
            ents[e] = null;
        }
        Entity.lastEnt = 0;
        for (int i = 0; i < MAP_SIZE; i++) {
            for (int j = 0; j < MAP_SIZE; j++) {
                fMap[i][j] = 1;
                cMap[i][j] = -1;
            }
        }

        try {
            BufferedImage image = ImageIO.read(new File("res/img/menu.lvl"));

            // Read the pixels into picture[x][y]
            int[] pixels = new int[image.getWidth() * image.getHeight()];
            image.getRGB(0, 0, image.getWidth(), image.getHeight(), pixels, 0, image.getWidth());

            int[][] picture = new int[image.getWidth()][image.getHeight()];
            for (int j = 0; j < image.getHeight(); j++) {
                for (int i = 0; i < image.getWidth(); i++) {
                    picture[i][j] = pixels[(j * image.getWidth()) + i];
                }
            }

            int r, g, b, pi = 0, pj = 0;

            for (int i = 0; i < image.getWidth(); i++) {
                for (int j = 0; j < image.getHeight(); j++) {
                    int colour = picture[i][j];
                    r = (colour & 0xffffff) >> 16;
                    g = (colour & 0xffff) >> 8;
                    b = (colour & 0xff);

                    wMap[i][j] = checkColour(r, g, b);

                    if (r == 255 && g == 255 && b == 0) {
                        wMap[i][j] = TILE_NOTHING;
                        Player.x = (i * tileSize) + halfTileSize;
                        Player.z = (j * tileSize) + halfTileSize;
                    }

                    if ((r == 1 && g == 1 && b == 1)
                            || (wMap[i][j] > 0
                            && wMap[i][j] != TILE_DOOR
                            && wMap[i][j] != TILE_BLOCK1
                            && wMap[i][j] != TILE_BLOCK2)) {
                        fMap[i][j] = 0;
                        cMap[i][j] = 0;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Player.ay = 0;
        Player.y = 0;
        Player.health = 100;
    }

    /**
     * The slot index is Entity.lastEnt, which the Entity constructor advances and each level load
     * sets back to 0. Once it reaches MAX_ENTS, further spawns on that level are dropped silently.
     */
    private void addEnt(int type, int i, int j) {
        if (Entity.lastEnt < MAX_ENTS) {
            ents[Entity.lastEnt] = new Entity(type, (i * tileSize) + halfTileSize, (j * tileSize) + halfTileSize);
        }
    }

    /**
     * Matches an exact RGB triple to a tile code. Any colour not listed, including the entity and
     * start markers, gives TILE_NOTHING. White is a wall, (128, 0, 0) is a door and (0, 128, 255)
     * is the exit.
     */
    private int checkColour(int r, int g, int b) {
        if (r == 0 && g == 0 && b == 0) {
            return TILE_NOTHING;
        } else if (r == 255 && g == 255 && b == 255) {
            return TILE_WALL;
        } else if (r == 128 && g == 0 && b == 0) {
            return TILE_DOOR;
        } else if (r == 255 && g == 255 && b == 128) {
            return TILE_KEY;
        } else if (r == 255 && g == 0 && b == 128) {
            return TILE_HIDDEN;
        } else if (r == 0 && g == 255 && b == 128) {
            return TILE_POTION;
        } else if (r == 0 && g == 0 && b == 255) {
            return TILE_OPENDOOR;
        } else if (r == 255 && g == 0 && b == 255) {
            return TILE_MYSTICWALL;
        } else if (r == 0 && g == 128 && b == 0) {
            return TILE_SLIMEWALL;
        } else if (r == 0 && g == 128 && b == 255) {
            return TILE_NEXTLEVEL;
        } else if (r == 0 && g == 0 && b == 128) {
            return TILE_ORNAMENT;
        } else if (r == 0 && g == 64 && b == 64) {
            return TILE_PREVLEVEL;
        } else if (r == 128 && g == 255 && b == 128) {
            return TILE_SLIME;
        } else if (r == 128 && g == 128 && b == 0) {
            return TILE_SWITCHUP1;
        } else if (r == 128 && g == 128 && b == 255) {
            return TILE_BLOCK1;
        } else if (r == 128 && g == 64 && b == 0) {
            return TILE_SWITCHUP2;
        } else if (r == 128 && g == 64 && b == 255) {
            return TILE_BLOCK2;
        } else if (r == 128 && g == 255 && b == 255) {
            return TILE_WARNWALL;
        } else if (r == 128 && g == 64 && b == 128) {
            return TILE_PAINT;
        } else if (r == 255 && g == 128 && b == 64) {
            return TILE_WINDOW;
        } else if (r == 255 && g == 64 && b == 128) {
            return TILE_WAND;
        } else if (r == 64 && g == 64 && b == 128) {
            return TILE_RINA;
        } else if (r == 255 && g == 0 && b == 0) {
            return TILE_KINGWALL;
        } else if (r == 0 && g == 255 && b == 0) {
            return TILE_RINAWALL;
        } else if (r == 0 && g == 255 && b == 255) {
            return TILE_ENDWALL;
        } else if (r == 192 && g == 192 && b == 192) {
            return TILE_BLOODWALL;
        } else if (r == 192 && g == 192 && b == 128) {
            return TILE_ORNAMENT2;
        } else if (r == 64 && g == 64 && b == 64) {
            return TILE_TORCHWALL;
        } else {
            return TILE_NOTHING;
        }
    }

    /**
     * Shifts the five lines up, dropping the oldest. The debug overlay shows them for 5 seconds
     * after the latest message.
     */
    public static void newMessage(String message) {
        for (int c = 0; c < 4; c++) {
            chat[c] = chat[c + 1];
        }
        chat[4] = message;
        chatTime = System.currentTimeMillis() + 5000;
    }

    /**
     * Writes six lines, each ending in CR LF: HUD offset, music volume, sound volume, stereo as 1
     * or 0, invert as 1 or 0, and mouse sensitivity. loadPrefs reads them back by position, so
     * both methods must use the same order. The look speed is recomputed even if the write failed.
     */
    public static void savePrefs(){
        File file = new File("user/");
        file.mkdirs();
        
        file = new File("user/settings.cfg");
        
        try {
            FileOutputStream fop = new FileOutputStream(file);
            fop.write((Integer.toString(hudPosition) + "\r\n").getBytes());
            fop.write((Integer.toString(musicVolume) + "\r\n").getBytes());
            fop.write((Integer.toString(soundVolume) + "\r\n").getBytes());
            fop.write((Integer.toString(stereoOn ? 1 : 0) + "\r\n").getBytes());
            fop.write((Integer.toString(invertMouse ? 1 : 0) + "\r\n").getBytes());
            fop.write((Integer.toString(mouseSens) + "\r\n").getBytes());
            fop.close();
        } catch (IOException e) {
            System.out.println(":O!");
        }
        
        mouseSensitivity = 1f / mouseSens;
    }
    
    public static void loadPrefs(){
        File file = new File("user/settings.cfg");
        int lineNo = 0;
        
        try {
            DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            String str;
            while (dis.available() != 0) {
                str = dis.readLine();

                if(lineNo == 0){
                    hudPosition = Integer.parseInt(str);
                }
                if(lineNo == 1){
                    musicVolume = Integer.parseInt(str);
                }
                if(lineNo == 2){
                    soundVolume = Integer.parseInt(str);
                }
                if(lineNo == 3){
                    stereoOn = Integer.parseInt(str) == 1;
                }
                if(lineNo == 4){
                    invertMouse = Integer.parseInt(str) == 1;
                }
                if(lineNo == 5){
                    mouseSens = Integer.parseInt(str);
                }
                
                lineNo++;
            }
            
            dis.close();
        } catch (IOException e) {
            System.out.println(":O!");
        }
        
        mouseSensitivity = 1f / mouseSens;
    }
    
    /**
     * Saves four encoded lines: key count, potion count, wand count and level number. A value
     * outside 1 to 40 is written as the default token, which loadProgress reads back as 0.
     */
    public static void saveProgress(){
        File file = new File("user/");
        file.mkdirs();
        
        file = new File("user/progress");
        
        try {
            FileOutputStream fop = new FileOutputStream(file);
            fop.write((encode(Player.checkItem(Player.KEY)) + "\r\n").getBytes());
            fop.write((encode(Player.checkItem(Player.POTION)) + "\r\n").getBytes());
            fop.write((encode(Player.checkItem(Player.WAND)) + "\r\n").getBytes());
            fop.write((encode(Player.level) + "\r\n").getBytes());
            fop.close();
        } catch (IOException e) {
            System.out.println(":O!");
        }
    }

    /**
     * Health and level are reset first, so a missing file gives level 1 holding only the sword. The
     * inventory is rebuilt through giveItem, one call per saved item.
     */
    public static void loadProgress() {
        Player.health = 100;
        Player.level = START_LEVEL;
        File file = new File("user/progress");

        int lineNo = 0;
        int keys = 0;
        int potions = 0;
        int wands = 0;

        // Without a save file the counts stay at 0 and the level stays at START_LEVEL.
        if (file.exists()) {
            try {
                DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                String str;
                while (dis.available() != 0) {
                    str = dis.readLine();

                    if (lineNo == 0) {
                        keys = decode(str);
                    }
                    if (lineNo == 1) {
                        potions = decode(str);
                    }
                    if (lineNo == 2) {
                        wands = decode(str);
                    }
                    if (lineNo == 3) {
                        Player.level = decode(str);
                    }

                    lineNo++;
                }

                dis.close();
            } catch (IOException e) {
                System.out.println(":O!");
            }
        }

        // The inventory is cleared to the sword alone before the saved counts are added back with
        // one giveItem call per item.
        Player.items[Player.FIST] = 1;
        Player.items[Player.KEY] = 0;
        Player.items[Player.POTION] = 0;
        Player.items[Player.WAND] = 0;

        for (int i = 0; i < keys; i++) {
            Player.giveItem(Player.KEY);
        }
        for (int i = 0; i < potions; i++) {
            Player.giveItem(Player.POTION);
        }
        for (int i = 0; i < wands; i++) {
            Player.giveItem(Player.WAND);
        }
    }
    
    /**
     * Maps each value from 1 to 40 to its own fixed two-character token, and every other value,
     * including 0 and negatives, to one default token. decode turns each of these tokens back into
     * its number.
     */
    private static String encode(int num){
        String str;
        
        switch(num){
            case 1:
                str = "jg";
                break;
            case 2:
                str = "3b";
                break;
            case 3:
                str = " u";
                break;
            case 4:
                str = "oo";
                break;
            case 5:
                str = "6g";
                break;
            case 6:
                str = "nz";
                break;
            case 7:
                str = "1j";
                break;
            case 8:
                str = "pl";
                break;
            case 9:
                str = "bn";
                break;
            case 10:
                str = "1s";
                break;
            case 11:
                str = "bz";
                break;
            case 12:
                str = "iz";
                break;
            case 13:
                str = "3v";
                break;
            case 14:
                str = "8b";
                break;
            case 15:
                str = "41";
                break;
            case 16:
                str = "mm";
                break;
            case 17:
                str = "yh";
                break;
            case 18:
                str = "qd";
                break;
            case 19:
                str = "cz";
                break;
            case 20:
                str = "xc";
                break;
            case 21:
                str = "lk";
                break;
            case 22:
                str = "75";
                break;
            case 23:
                str = "qv";
                break;
            case 24:
                str = "00";
                break;
            case 25:
                str = "b ";
                break;
            case 26:
                str = "1 ";
                break;
            case 27:
                str = "iv";
                break;
            case 28:
                str = "hd";
                break;
            case 29:
                str = "m7";
                break;
            case 30:
                str = "vz";
                break;
            case 31:
                str = "bd";
                break;
            case 32:
                str = "gc";
                break;
            case 33:
                str = "h2";
                break;
            case 34:
                str = "b0";
                break;
            case 35:
                str = "6n";
                break;
            case 36:
                str = "fx";
                break;
            case 37:
                str = "po";
                break;
            case 38:
                str = "dq";
                break;
            case 39:
                str = "qs";
                break;
            case 40:
                str = "88";
                break;
            default:
                str = "as";
                break;
        }
        
        return str;
    }
    /**
     * Inverse of encode: each token encode produces gives back its number, and the default token
     * or any unknown text gives 0.
     */
    private static int decode(String str){
        int num;
        
        switch(str){
            case "jg":
                num = 1;
                break;
            case "3b":
                num = 2;
                break;
            case " u":
                num = 3;
                break;
            case "oo":
                num = 4;
                break;
            case "6g":
                num = 5;
                break;
            case "nz":
                num = 6;
                break;
            case "1j":
                num = 7;
                break;
            case "pl":
                num = 8;
                break;
            case "bn":
                num = 9;
                break;
            case "1s":
                num = 10;
                break;
            case "bz":
                num = 11;
                break;
            case "iz":
                num = 12;
                break;
            case "3v":
                num = 13;
                break;
            case "8b":
                num = 14;
                break;
            case "41":
                num = 15;
                break;
            case "mm":
                num = 16;
                break;
            case "yh":
                num = 17;
                break;
            case "qd":
                num = 18;
                break;
            case "cz":
                num = 19;
                break;
            case "xc":
                num = 20;
                break;
            case "lk":
                num = 21;
                break;
            case "75":
                num = 22;
                break;
            case "qv":
                num = 23;
                break;
            case "00":
                num = 24;
                break;
            case "b ":
                num = 25;
                break;
            case "1 ":
                num = 26;
                break;
            case "iv":
                num = 27;
                break;
            case "hd":
                num = 28;
                break;
            case "m7":
                num = 29;
                break;
            case "vz":
                num = 30;
                break;
            case "bd":
                num = 31;
                break;
            case "gc":
                num = 32;
                break;
            case "h2":
                num = 33;
                break;
            case "b0":
                num = 34;
                break;
            case "6n":
                num = 35;
                break;
            case "fx":
                num = 36;
                break;
            case "po":
                num = 37;
                break;
            case "dq":
                num = 38;
                break;
            case "qs":
                num = 39;
                break;
            case "88":
                num = 40;
                break;
            case "as":
            default:
                num = 0;
                break;
        }
        
        return num;
    }

    /**
     * Copies the player pose into the camera and advances the animation counters. It draws the 3D
     * scene once, or twice in stereo, then draws debug text and updates the FPS count in 2D.
     */
    public void render() {
        Camera.x = Player.x;
        Camera.y = Player.y;
        Camera.z = Player.z;
        Camera.ax = Player.ax;
        Camera.ay = Player.ay;
        Camera.az = Player.az;

        // Every 100 ms, animFrame steps through 0..7 and entFrame flips between 0 and 1. entFrame
        // selects the creature and projectile sprite frames.
        if (System.currentTimeMillis() > lastAnimTime + 100L) {
            animFrame++;
            if (animFrame > 7) {
                animFrame = 0;
            }
            entFrame++;
            if (entFrame > 1) {
                entFrame = 0;
            }
            lastAnimTime = System.currentTimeMillis();
        }

        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        // STATE_QUIT shows only a loading label. Stereo mode renders the scene twice, into the
        // right and then the left half of the window. The camera moves 2 units to each side along
        // (cos ay, sin ay), perpendicular to the heading, and is restored afterwards.
        if (gameState > STATE_QUIT) {
            if (stereoOn) {
                float tCamX = Camera.x;
                float tCamZ = Camera.z;
                Camera.x += 2.0 * Math.cos(Camera.ay * Maths.radVald);
                Camera.z += 2.0 * Math.sin(Camera.ay * Maths.radVald);
                GL11.glViewport(midScreenX, 0, midScreenX, screenHeight);
                drawEverything();
                Camera.x = tCamX;
                Camera.z = tCamZ;
                Camera.x -= 2.0 * Math.cos(Camera.ay * Maths.radVald);
                Camera.z -= 2.0 * Math.sin(Camera.ay * Maths.radVald);
                GL11.glViewport(0, 0, midScreenX, screenHeight);
                drawEverything();
                Camera.x = tCamX;
                Camera.z = tCamZ;
            } else {
                GL11.glViewport(0, 0, screenWidth, screenHeight);
                drawEverything();
            }

            // glOrtho with top and bottom swapped puts (0, 0) at the top-left, with y growing
            // downward, to match mouseY and the overlay positions.
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            GL11.glLoadIdentity();
            GL11.glOrtho(0, screenWidth, screenHeight, 0, -1, 1);
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glColor4f(1f, 1f, 1f, 1f);

            // Debug overlay: the message lines for 5 seconds after the last message, then the
            // frame rate and its range, the quads counted so far this frame, the player's tile and
            // the entity slot count.
            if (debugMode) {
                if (System.currentTimeMillis() < chatTime) {
                    for (int line = 0; line < 5; line++) {
                        BitmapFont.drawString(chat[line], 0, screenHeight + (line * 10) - 100);
                    }
                }

                BitmapFont.drawString("FPS: " + theFPS, 0, 0);
                BitmapFont.drawString("FPS range: " + lowestFPS + "-" + highestFPS, 0, 10);
                BitmapFont.drawString("Quads: " + quadCount, 0, 20);
                BitmapFont.drawString("X,Z: " + (int) (Player.x / tileSize) + "," + (int) (Player.z / tileSize), 0, 30);
                BitmapFont.drawString("Ents: " + Entity.lastEnt, 0, 40);
            }

            // The first 5 seconds after init are left out of the FPS range, so start-up frames do
            // not count.
            if (System.currentTimeMillis() > startTime + 5000L) {
                if (theFPS < lowestFPS) {
                    lowestFPS = theFPS;
                }
                if (theFPS > highestFPS) {
                    highestFPS = theFPS;
                }
            }

            // Frames are counted, and the count is copied into theFPS once a second.
            fps++;
            if (System.currentTimeMillis() >= lastFrameTimer + 1000L) {
                theFPS = fps;
                fps = 0;
                lastFrameTimer = System.currentTimeMillis();
            }
        } else {
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            GL11.glLoadIdentity();
            GL11.glViewport(0, 0, screenWidth, screenHeight);
            GL11.glOrtho(0, screenWidth, screenHeight, 0, -1, 1);
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glColor4f(1f, 1f, 1f, 1f);

            BitmapFont.drawCenteredString("Loading...", midScreenX, midScreenY);
        }
        // Reset after the debug text has shown this frame's count.
        quadCount = 0;
    }

    /**
     * Draws the scene for the current gameState. The three 3D states share one pipeline: a
     * 70-degree perspective reaching 16384 units, a square of tiles around a point ahead of the
     * camera, walls, floors, ceilings and the projectile, then a switch to 2D for the menu or the
     * HUD. The other states draw a title card over the fade texture.
     */
    public void drawEverything() {
        float offsetX, offsetZ, tCamX, tCamZ;
        int realTileX, realTileZ, tileX, tileZ;

        switch (gameState) {
            case STATE_MENU:
                // 3D Rendering
                GL11.glMatrixMode(GL11.GL_PROJECTION);
                GL11.glLoadIdentity();
                // The far plane is the map width, 512 * 32 = 16384 units, and fog hides everything
                // well before that.
                GLU.gluPerspective(70f, screenRatio, 0.1f, MAP_SIZE * tileSize);
                GL11.glMatrixMode(GL11.GL_MODELVIEW);

                // The sway changes only Camera.ay, which is used for the view and the tile window.
                // Player.ay keeps its loaded value.
                Camera.ay = Player.ay + menuAngle;

                // Both vertex buffers are rebuilt for 32-unit tiles: setQuad for upright quads and
                // setFlat for flat ones.
                setQuad(tileSize, tileSize);
                setFlat(tileSize, tileSize);

                // The half-tile offsets place each quad at its tile's centre, so tile i is drawn
                // around x = i * 32 + 16.
                offsetX = halfTileSize;
                offsetZ = halfTileSize;

                GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
                GL11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
                GL11.glFrontFace(GL11.GL_CCW);

                // The tile window is centred drawRange tiles ahead of the camera and spans 13 by
                // 13 tiles. With the camera in tile (10, 10) at yaw 0, the centre moves to tile
                // (10, 4), and rows -2 to 10 are visited, with negative rows skipped by the bounds
                // test.
                realTileX = (int) (Camera.x / tileSize);
                realTileZ = (int) (Camera.z / tileSize);
                tCamX = Camera.x;
                tCamZ = Camera.z;
                tCamX += Camera.drawRange * Math.sin(Camera.ay * Maths.radVald) * tileSize;
                tCamZ -= Camera.drawRange * Math.cos(Camera.ay * Maths.radVald) * tileSize;
                tileX = (int) (tCamX / tileSize);
                tileZ = (int) (tCamZ / tileSize);

                GL11.glColor4f(1f, 1f, 1f, 1.0f);
                for (int i = tileX - Camera.drawRange; i < tileX + Camera.drawRange + 1; i++) {
                    for (int j = tileZ - Camera.drawRange; j < tileZ + Camera.drawRange + 1; j++) {
                        if (i >= 0 && i < MAP_SIZE && j >= 0 && j < MAP_SIZE) {
                            // Draw all vertical surfaces
                            if (wMap[i][j] > 0) {
                                // Two of the four faces are drawn, chosen by where the camera's
                                // tile lies. A camera at a smaller tile x gets the face at x = i *
                                // 32, turned 90; otherwise the face at x = i * 32 + 32, turned
                                // 270. Likewise a smaller z gets z = j * 32, turned 0; otherwise z
                                // = j * 32 + 32, turned 180. The atlas cell is code % 8, code / 8,
                                // so a door (3) uses cell (3, 0).
                                if (realTileX < i) {
                                    if (realTileZ < j) {
                                        // BACK
                                        draw3DQuad(Textures.matTex[Textures.TEXW],
                                                wMap[i][j] % 8, wMap[i][j] / 8, (i * tileSize) + offsetX,
                                                0, (j * tileSize) - halfTileSize + offsetZ, 0);
                                        // RIGHT
                                        draw3DQuad(Textures.matTex[Textures.TEXW],
                                                wMap[i][j] % 8, wMap[i][j] / 8, (i * tileSize) - halfTileSize + offsetX,
                                                0, (j * tileSize) + offsetZ, 90);
                                    } else {
                                        // FRONT
                                        draw3DQuad(Textures.matTex[Textures.TEXW],
                                                wMap[i][j] % 8, wMap[i][j] / 8, (i * tileSize) + offsetX,
                                                0, (j * tileSize) + halfTileSize + offsetZ, 180);
                                        // RIGHT
                                        draw3DQuad(Textures.matTex[Textures.TEXW],
                                                wMap[i][j] % 8, wMap[i][j] / 8, (i * tileSize) - halfTileSize + offsetX,
                                                0, (j * tileSize) + offsetZ, 90);
                                    }
                                } else {
                                    if (realTileZ < j) {
                                        // BACK
                                        draw3DQuad(Textures.matTex[Textures.TEXW],
                                                wMap[i][j] % 8, wMap[i][j] / 8, (i * tileSize) + offsetX,
                                                0, (j * tileSize) - halfTileSize + offsetZ, 0);
                                        // LEFT
                                        draw3DQuad(Textures.matTex[Textures.TEXW],
                                                wMap[i][j] % 8, wMap[i][j] / 8, (i * tileSize) + halfTileSize + offsetX,
                                                0, (j * tileSize) + offsetZ, 270);
                                    } else {
                                        // FRONT
                                        draw3DQuad(Textures.matTex[Textures.TEXW],
                                                wMap[i][j] % 8, wMap[i][j] / 8, (i * tileSize) + offsetX,
                                                0, (j * tileSize) + halfTileSize + offsetZ, 180);
                                        // LEFT
                                        draw3DQuad(Textures.matTex[Textures.TEXW],
                                                wMap[i][j] % 8, wMap[i][j] / 8, (i * tileSize) + halfTileSize + offsetX,
                                                0, (j * tileSize) + offsetZ, 270);
                                    }
                                }
                            } else // Floor/ceiling tiles
                            {
                                // CEILING
                                if (cMap[i][j] != 0) {
                                    // Ceilings sit at y = 16 and floors at y = -16, the top and
                                    // bottom of the 32-unit wall quads. The ceiling code is
                                    // negated to pick its cell, so -1 uses column 1, row 4, and
                                    // drawFlat flips it to face down. Floor code 1 uses column 1,
                                    // row 0.
                                    drawFlat(Textures.matTex[Textures.TEXF],
                                            -cMap[i][j] % 8, (-cMap[i][j] / 8) + 4, (i * tileSize) + offsetX,
                                            16, (j * tileSize) + offsetZ, true);
                                }
                                // FLOOR
                                if (fMap[i][j] != 0) {
                                    drawFlat(Textures.matTex[Textures.TEXF],
                                            fMap[i][j] % 8, fMap[i][j] / 8, (i * tileSize) + offsetX,
                                            -16, (j * tileSize) + offsetZ, false);
                                }
                            }
                        }
                    }
                }

                // Projectile
                draw3DQuad(Textures.matTex[Textures.ENTS], 6 + entFrame, 7, projectileX, 0, projectileZ, 180 - Camera.ay);

                // The projectile above uses ENTS row 7, column 6 or 7 according to entFrame,
                // turned by 180 - Camera.ay to face the camera. When parked at -1024 it lies
                // outside the map.
                GL11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
                GL11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);

                // Switch to a 2D projection with a top-left origin for the menu layers.
                GL11.glMatrixMode(GL11.GL_PROJECTION);
                GL11.glLoadIdentity();
                GL11.glOrtho(0, screenWidth, screenHeight, 0, -1, 1);
                GL11.glMatrixMode(GL11.GL_MODELVIEW);

                // Menu overlay
                GL11.glColor4f(1f, 1f, 1f, 0.25f);
                // The fade texture drawn at 25% alpha dims the moving backdrop behind the menu
                // text.
                fullScreenSprite.draw(Textures.matTex[Textures.FADE], 0, 0);
                GL11.glColor4f(1f, 1f, 1f, 1f);

                // Menu text
                switch (menuState) {
                    case MENU_OPTIONS:
                        // The options page previews the HUD at the current hudPosition, so the
                        // effect of that setting can be seen.
                        fullScreenSprite.draw(Textures.matTex[Textures.WEAPON0], 64, 0);
                        // Overlay for health
                        GL11.glColor4f(1f - (Player.health / 100f), (Player.health / 100f), 0f, 0.75f);
                        // The bar slides with health, at x = health * 2 - 200, so 100 health puts
                        // it at 0 and 50 at -100. The tint moves from green toward red, with 50
                        // health giving (0.5, 0.5, 0).
                        onScreenSprite.draw(Textures.matTex[Textures.HEALTH], (Player.health * 2) - 200, screenHeight - 32 + hudPosition);
                        // Health value and icon
                        GL11.glColor4f(1f, 1f, 1f, 0.75f);
                        // Above 15 health the number is right-aligned at the end of the bar. At 15
                        // or less it moves to x = 4 so it stays on screen.
                        if (Player.health > 15) {
                            BitmapFont.drawRightString(Textures.matTex[Textures.FONT2], "" + (int) (Player.health), (int) Player.health * 2 - 4, screenHeight - 20 + hudPosition);
                        } else {
                            BitmapFont.drawString(Textures.matTex[Textures.FONT2], "" + (int) (Player.health), 4, screenHeight - 20 + hudPosition);
                        }
                        onScreenSprite.draw(Textures.matTex[Textures.BAR], 0, screenHeight - 32 + hudPosition);

                        // Slot icons sit 32 pixels apart starting at screenWidth - 128, and the
                        // selector uses the same step multiplied by Player.item.
                        smallSprite.draw(Textures.matTex[Textures.FISTICON], screenWidth - 128, screenHeight - 32 + hudPosition);
                        smallSprite.draw(Textures.matTex[Textures.KEYICON], screenWidth - 96, screenHeight - 32 + hudPosition);
                        smallSprite.draw(Textures.matTex[Textures.POTICON], screenWidth - 64, screenHeight - 32 + hudPosition);
                        smallSprite.draw(Textures.matTex[Textures.WANDICON], screenWidth - 32, screenHeight - 32 + hudPosition);
                        BitmapFont.drawRightString(Textures.matTex[Textures.FONT2], "1", screenWidth - 66, screenHeight - 12 + hudPosition);
                        BitmapFont.drawRightString(Textures.matTex[Textures.FONT2], "2", screenWidth - 34, screenHeight - 12 + hudPosition);
                        smallSprite.draw(Textures.matTex[Textures.SELECTOR], (screenWidth - 128) + Player.item * 32, screenHeight - 32 + hudPosition);

                        // Rows are 40 pixels apart starting at midScreenY - 80. The marker uses
                        // the same formula, so cursorPos k points at row k.
                        BitmapFont.drawString("HUD position: " + (-hudPosition), midScreenX, midScreenY - 80);
                        BitmapFont.drawString("Music: " + musicVolume, midScreenX, midScreenY - 40);
                        BitmapFont.drawString("Sound: " + soundVolume, midScreenX, midScreenY);
                        BitmapFont.drawString(stereoOn ? "Stereo vision on" : "Stereo vision off", midScreenX, midScreenY + 40);
                        BitmapFont.drawString(invertMouse ? "Invert Y axis" : "Don't invert Y axis", midScreenX, midScreenY + 80);
                        BitmapFont.drawString("Mouse sensitivity: " + mouseSens, midScreenX, midScreenY + 120);
                        BitmapFont.drawString("<RIGHT>", midScreenX - 20, midScreenY - 80 + cursorPos * 40);
                        break;
                    case MENU_HELP:
                        onScreenSprite.draw(Textures.matTex[Textures.LOGO], screenWidth - 240, 48);
                        BitmapFont.drawString(Textures.matTex[Textures.FONT2], "Use WASD to move and the mouse to aim.", 64, midScreenY - 132);
                        BitmapFont.drawString(Textures.matTex[Textures.FONT2], "Use the left mouse button to use the", 64, midScreenY - 110);
                        BitmapFont.drawString(Textures.matTex[Textures.FONT2], "item held.", 64, midScreenY - 88);
                        BitmapFont.drawString(Textures.matTex[Textures.FONT2], "Use the scroll wheel or number keys to", 64, midScreenY - 66);
                        BitmapFont.drawString(Textures.matTex[Textures.FONT2], "switch item.", 64, midScreenY - 44);
                        BitmapFont.drawString(Textures.matTex[Textures.FONT2], "Hold shift to run.", 64, midScreenY - 22);
                        BitmapFont.drawString(Textures.matTex[Textures.FONT2], "Press X to unfocus the window.", 64, midScreenY);

                        BitmapFont.drawRightString("Programming by Alex Morgan", screenWidth - 64, midScreenY);
                        BitmapFont.drawRightString("Artwork by Sam Taylor and Alex Morgan", screenWidth - 64, midScreenY + 22);
                        BitmapFont.drawRightString("Sound effects by Alex Morgan", screenWidth - 64, midScreenY + 44);
                        BitmapFont.drawRightString("Music by Sam Taylor and", screenWidth - 64, midScreenY + 66);
                        BitmapFont.drawRightString("Jordan Lee", screenWidth - 64, midScreenY + 88);
                        BitmapFont.drawRightString("With thanks to Java, Slick2D, GIMP,", screenWidth - 64, midScreenY + 110);
                        BitmapFont.drawRightString("SFXR and FL Studio", screenWidth - 64, midScreenY + 132);
                        BitmapFont.drawString("v" + VERSION, 0, screenHeight - 10);
                        break;
                    case MENU_MAIN:
                    default:
                        // Five labels for rows 0 to 4, which process handles. The version string
                        // is right-aligned at 10 pixels per character.
                        onScreenSprite.draw(Textures.matTex[Textures.TITLE], 64, 64);
                        BitmapFont.drawString("New game", midScreenX, midScreenY - 80);
                        BitmapFont.drawString("Continue game", midScreenX, midScreenY - 40);
                        BitmapFont.drawString("Options", midScreenX, midScreenY);
                        BitmapFont.drawString("Help", midScreenX, midScreenY + 40);
                        BitmapFont.drawString("Quit", midScreenX, midScreenY + 80);
                        BitmapFont.drawString("<RIGHT>", midScreenX - 20, midScreenY - 80 + cursorPos * 40);
                        BitmapFont.drawString("v" + VERSION, screenWidth - (VERSION.length() * 10), screenHeight - 10);
                        break;
                }
                break;
            // Pause menu: the frozen level is drawn as in STATE_GAME, with decoratives and
            // entities but no HUD, under the dimmed menu.
            case STATE_MENUGAME:
                // 3D Rendering
                GL11.glMatrixMode(GL11.GL_PROJECTION);
                GL11.glLoadIdentity();
                GLU.gluPerspective(70f, screenRatio, 0.1f, MAP_SIZE * tileSize);
                GL11.glMatrixMode(GL11.GL_MODELVIEW);

                setQuad(tileSize, tileSize);
                setFlat(tileSize, tileSize);

                offsetX = halfTileSize;
                offsetZ = halfTileSize;

                GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
                GL11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
                GL11.glFrontFace(GL11.GL_CCW);

                realTileX = (int) (Camera.x / tileSize);
                realTileZ = (int) (Camera.z / tileSize);
                tCamX = Camera.x;
                tCamZ = Camera.z;
                tCamX += Camera.drawRange * Math.sin(Camera.ay * Maths.radVald) * tileSize;
                tCamZ -= Camera.drawRange * Math.cos(Camera.ay * Maths.radVald) * tileSize;
                tileX = (int) (tCamX / tileSize);
                tileZ = (int) (tCamZ / tileSize);

                GL11.glColor4f(1f, 1f, 1f, 1.0f);
                for (int i = tileX - Camera.drawRange; i < tileX + Camera.drawRange + 1; i++) {
                    for (int j = tileZ - Camera.drawRange; j < tileZ + Camera.drawRange + 1; j++) {
                        if (i >= 0 && i < MAP_SIZE && j >= 0 && j < MAP_SIZE) {
                            // Draw all vertical surfaces
                            if (wMap[i][j] > 0) {
                                if (realTileX < i) {
                                    if (realTileZ < j) {
                                        // BACK
                                        draw3DQuad(Textures.matTex[Textures.TEXW],
                                                wMap[i][j] % 8, wMap[i][j] / 8, (i * tileSize) + offsetX,
                                                0, (j * tileSize) - halfTileSize + offsetZ, 0);
                                        // RIGHT
                                        draw3DQuad(Textures.matTex[Textures.TEXW],
                                                wMap[i][j] % 8, wMap[i][j] / 8, (i * tileSize) - halfTileSize + offsetX,
                                                0, (j * tileSize) + offsetZ, 90);
                                    } else {
                                        // FRONT
                                        draw3DQuad(Textures.matTex[Textures.TEXW],
                                                wMap[i][j] % 8, wMap[i][j] / 8, (i * tileSize) + offsetX,
                                                0, (j * tileSize) + halfTileSize + offsetZ, 180);
                                        // RIGHT
                                        draw3DQuad(Textures.matTex[Textures.TEXW],
                                                wMap[i][j] % 8, wMap[i][j] / 8, (i * tileSize) - halfTileSize + offsetX,
                                                0, (j * tileSize) + offsetZ, 90);
                                    }
                                } else {
                                    if (realTileZ < j) {
                                        // BACK
                                        draw3DQuad(Textures.matTex[Textures.TEXW],
                                                wMap[i][j] % 8, wMap[i][j] / 8, (i * tileSize) + offsetX,
                                                0, (j * tileSize) - halfTileSize + offsetZ, 0);
                                        // LEFT
                                        draw3DQuad(Textures.matTex[Textures.TEXW],
                                                wMap[i][j] % 8, wMap[i][j] / 8, (i * tileSize) + halfTileSize + offsetX,
                                                0, (j * tileSize) + offsetZ, 270);
                                    } else {
                                        // FRONT
                                        draw3DQuad(Textures.matTex[Textures.TEXW],
                                                wMap[i][j] % 8, wMap[i][j] / 8, (i * tileSize) + offsetX,
                                                0, (j * tileSize) + halfTileSize + offsetZ, 180);
                                        // LEFT
                                        draw3DQuad(Textures.matTex[Textures.TEXW],
                                                wMap[i][j] % 8, wMap[i][j] / 8, (i * tileSize) + halfTileSize + offsetX,
                                                0, (j * tileSize) + offsetZ, 270);
                                    }
                                }
                            } else {
                                // Decoratives
                                if (wMap[i][j] < 0) {
                                    // Negative codes are drawn as sprites turned by 180 -
                                    // Camera.ay to face the camera. The cell is -code % 8, -code /
                                    // 8 + 4, so a key (-1) uses column 1, row 4.
                                    draw3DQuad(Textures.matTex[Textures.TEXW],
                                            -wMap[i][j] % 8, (-wMap[i][j] / 8) + 4, (i * tileSize) + offsetX,
                                            0, (j * tileSize) + offsetZ, 180 - Camera.ay);
                                }

                                // Floor/ceiling tiles
                                // CEILING
                                if (cMap[i][j] != 0) {
                                    drawFlat(Textures.matTex[Textures.TEXF],
                                            -cMap[i][j] % 8, (-cMap[i][j] / 8) + 4, (i * tileSize) + offsetX,
                                            16, (j * tileSize) + offsetZ, true);
                                }
                                // FLOOR
                                if (fMap[i][j] != 0) {
                                    drawFlat(Textures.matTex[Textures.TEXF],
                                            fMap[i][j] % 8, fMap[i][j] / 8, (i * tileSize) + offsetX,
                                            -16, (j * tileSize) + offsetZ, false);
                                }
                            }
                        }
                    }
                }

                for (int e = 0; e < Entity.lastEnt; e++) {
                    if (ents[e] != null) {
                        // An entity is drawn when it lies inside the tile window widened by one
                        // tile on every side, 15 by 15 tiles.
                        if (ents[e].x >= (tileX - Camera.drawRange - 1) * tileSize
                                && ents[e].x <= (tileX + Camera.drawRange + 1) * tileSize
                                && ents[e].z >= (tileZ - Camera.drawRange - 1) * tileSize
                                && ents[e].z <= (tileZ + Camera.drawRange + 1) * tileSize) {
                            // Entity sprites use the atlas row equal to their type. Column 6 shows
                            // a live entity being hit and column 7 a corpse. Live bats and
                            // ghosties always animate between columns 0 and 1; other types animate
                            // only while aggressive.
                            if (ents[e].hurt > 0) {
                                if (ents[e].health > 0) {
                                    draw3DQuad(Textures.matTex[Textures.ENTS], 6, ents[e].type, ents[e].x, 0, ents[e].z, 180 - Camera.ay);
                                } else {
                                    draw3DQuad(Textures.matTex[Textures.ENTS], 7, ents[e].type, ents[e].x, 0, ents[e].z, 180 - Camera.ay);
                                }
                            } else {
                                if (ents[e].health > 0) {
                                    if (ents[e].type == Entity.BAT || ents[e].type == Entity.GHOSTIE) {
                                        draw3DQuad(Textures.matTex[Textures.ENTS], entFrame, ents[e].type, ents[e].x, 0, ents[e].z, 180 - Camera.ay);
                                    } else {
                                        if (ents[e].ai == AI_AGRO) {
                                            draw3DQuad(Textures.matTex[Textures.ENTS], entFrame, ents[e].type, ents[e].x, 0, ents[e].z, 180 - Camera.ay);
                                        } else {
                                            draw3DQuad(Textures.matTex[Textures.ENTS], 0, ents[e].type, ents[e].x, 0, ents[e].z, 180 - Camera.ay);
                                        }
                                    }
                                } else {
                                    draw3DQuad(Textures.matTex[Textures.ENTS], 7, ents[e].type, ents[e].x, 0, ents[e].z, 180 - Camera.ay);
                                }
                            }
                        }
                    }
                }

                // Projectile
                draw3DQuad(Textures.matTex[Textures.ENTS], 6 + entFrame, 7, projectileX, 0, projectileZ, 180 - Camera.ay);

                GL11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
                GL11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);

                GL11.glMatrixMode(GL11.GL_PROJECTION);
                GL11.glLoadIdentity();
                GL11.glOrtho(0, screenWidth, screenHeight, 0, -1, 1);
                GL11.glMatrixMode(GL11.GL_MODELVIEW);

                // Menu overlay
                GL11.glColor4f(1f, 1f, 1f, 0.25f);
                fullScreenSprite.draw(Textures.matTex[Textures.FADE], 0, 0);
                GL11.glColor4f(1f, 1f, 1f, 1f);

                // Menu text
                switch (menuState) {
                    case MENU_OPTIONS:
                        fullScreenSprite.draw(Textures.matTex[Textures.WEAPON0], 64, 0);
                        // Overlay for health
                        GL11.glColor4f(1f - (Player.health / 100f), (Player.health / 100f), 0f, 0.75f);
                        onScreenSprite.draw(Textures.matTex[Textures.HEALTH], (Player.health * 2) - 200, screenHeight - 32 + hudPosition);
                        // Health value and icon
                        GL11.glColor4f(1f, 1f, 1f, 0.75f);
                        if (Player.health > 15) {
                            BitmapFont.drawRightString(Textures.matTex[Textures.FONT2], "" + (int) (Player.health), (int) Player.health * 2 - 4, screenHeight - 20 + hudPosition);
                        } else {
                            BitmapFont.drawString(Textures.matTex[Textures.FONT2], "" + (int) (Player.health), 4, screenHeight - 20 + hudPosition);
                        }
                        onScreenSprite.draw(Textures.matTex[Textures.BAR], 0, screenHeight - 32 + hudPosition);

                        smallSprite.draw(Textures.matTex[Textures.FISTICON], screenWidth - 128, screenHeight - 32 + hudPosition);
                        smallSprite.draw(Textures.matTex[Textures.KEYICON], screenWidth - 96, screenHeight - 32 + hudPosition);
                        smallSprite.draw(Textures.matTex[Textures.POTICON], screenWidth - 64, screenHeight - 32 + hudPosition);
                        smallSprite.draw(Textures.matTex[Textures.WANDICON], screenWidth - 32, screenHeight - 32 + hudPosition);
                        BitmapFont.drawRightString(Textures.matTex[Textures.FONT2], "1", screenWidth - 66, screenHeight - 12 + hudPosition);
                        BitmapFont.drawRightString(Textures.matTex[Textures.FONT2], "2", screenWidth - 34, screenHeight - 12 + hudPosition);
                        smallSprite.draw(Textures.matTex[Textures.SELECTOR], (screenWidth - 128) + Player.item * 32, screenHeight - 32 + hudPosition);

                        BitmapFont.drawString("HUD position: " + (-hudPosition), midScreenX, midScreenY - 80);
                        BitmapFont.drawString("Music: " + musicVolume, midScreenX, midScreenY - 40);
                        BitmapFont.drawString("Sound: " + soundVolume, midScreenX, midScreenY);
                        BitmapFont.drawString(stereoOn ? "Stereo vision on" : "Stereo vision off", midScreenX, midScreenY + 40);
                        BitmapFont.drawString(invertMouse ? "Invert Y axis" : "Don't invert Y axis", midScreenX, midScreenY + 80);
                        BitmapFont.drawString("Mouse sensitivity: " + mouseSens, midScreenX, midScreenY + 120);
                        BitmapFont.drawString("<RIGHT>", midScreenX - 20, midScreenY - 80 + cursorPos * 40);
                        break;
                    case MENU_HELP:
                        onScreenSprite.draw(Textures.matTex[Textures.LOGO], screenWidth - 240, 48);
                        BitmapFont.drawString(Textures.matTex[Textures.FONT2], "Use WASD to move and the mouse to aim.", 64, midScreenY - 132);
                        BitmapFont.drawString(Textures.matTex[Textures.FONT2], "Use the left mouse button to use the", 64, midScreenY - 110);
                        BitmapFont.drawString(Textures.matTex[Textures.FONT2], "item held.", 64, midScreenY - 88);
                        BitmapFont.drawString(Textures.matTex[Textures.FONT2], "Use the scroll wheel or number keys to", 64, midScreenY - 66);
                        BitmapFont.drawString(Textures.matTex[Textures.FONT2], "switch item.", 64, midScreenY - 44);
                        BitmapFont.drawString(Textures.matTex[Textures.FONT2], "Hold shift to run.", 64, midScreenY - 22);
                        BitmapFont.drawString(Textures.matTex[Textures.FONT2], "Press X to unfocus the window.", 64, midScreenY);

                        BitmapFont.drawRightString("Programming by Alex Morgan", screenWidth - 64, midScreenY);
                        BitmapFont.drawRightString("Artwork by Sam Taylor and Alex Morgan", screenWidth - 64, midScreenY + 22);
                        BitmapFont.drawRightString("Sound effects by Alex Morgan", screenWidth - 64, midScreenY + 44);
                        BitmapFont.drawRightString("Music by Sam Taylor and", screenWidth - 64, midScreenY + 66);
                        BitmapFont.drawRightString("Jordan Lee", screenWidth - 64, midScreenY + 88);
                        BitmapFont.drawRightString("With thanks to Java, Slick2D, GIMP,", screenWidth - 64, midScreenY + 110);
                        BitmapFont.drawRightString("SFXR and FL Studio", screenWidth - 64, midScreenY + 132);
                        BitmapFont.drawString("v" + VERSION, 0, screenHeight - 10);
                        break;
                    case MENU_MAIN:
                    default:
                        onScreenSprite.draw(Textures.matTex[Textures.TITLE], 64, 64);
                        // Six labels for rows 0 to 5, matching the pause-menu branch in process.
                        BitmapFont.drawCenteredString(Textures.matTex[Textures.FONT2], "Paused", midScreenX, midScreenY - 140);
                        BitmapFont.drawString("New game", midScreenX, midScreenY - 80);
                        BitmapFont.drawString("Continue this game", midScreenX, midScreenY - 40);
                        BitmapFont.drawString("Load game", midScreenX, midScreenY);
                        BitmapFont.drawString("Options", midScreenX, midScreenY + 40);
                        BitmapFont.drawString("Help", midScreenX, midScreenY + 80);
                        BitmapFont.drawString("Quit", midScreenX, midScreenY + 120);
                        BitmapFont.drawString("<RIGHT>", midScreenX - 20, midScreenY - 80 + cursorPos * 40);
                        BitmapFont.drawString("v" + VERSION, screenWidth - (VERSION.length() * 10), screenHeight - 10);
                        break;
                }
                break;
            // Play: the 3D scene as in the pause menu, then the held item, the damage and pickup
            // overlays, the HUD, the crosshair and the exit prompt.
            case STATE_GAME:
                // 3D Rendering
                GL11.glMatrixMode(GL11.GL_PROJECTION);
                GL11.glLoadIdentity();
                GLU.gluPerspective(70f, screenRatio, 0.1f, MAP_SIZE * tileSize);
                GL11.glMatrixMode(GL11.GL_MODELVIEW);

                setQuad(tileSize, tileSize);
                setFlat(tileSize, tileSize);

                offsetX = halfTileSize;
                offsetZ = halfTileSize;

                GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
                GL11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
                GL11.glFrontFace(GL11.GL_CCW);

                realTileX = (int) (Camera.x / tileSize);
                realTileZ = (int) (Camera.z / tileSize);
                tCamX = Camera.x;
                tCamZ = Camera.z;
                tCamX += Camera.drawRange * Math.sin(Camera.ay * Maths.radVald) * tileSize;
                tCamZ -= Camera.drawRange * Math.cos(Camera.ay * Maths.radVald) * tileSize;
                tileX = (int) (tCamX / tileSize);
                tileZ = (int) (tCamZ / tileSize);

                GL11.glColor4f(1f, 1f, 1f, 1.0f);
                for (int i = tileX - Camera.drawRange; i < tileX + Camera.drawRange + 1; i++) {
                    for (int j = tileZ - Camera.drawRange; j < tileZ + Camera.drawRange + 1; j++) {
                        if (i >= 0 && i < MAP_SIZE && j >= 0 && j < MAP_SIZE) {
                            // Draw all vertical surfaces
                            if (wMap[i][j] > 0) {
                                if (realTileX < i) {
                                    if (realTileZ < j) {
                                        // BACK
                                        draw3DQuad(Textures.matTex[Textures.TEXW],
                                                wMap[i][j] % 8, wMap[i][j] / 8, (i * tileSize) + offsetX,
                                                0, (j * tileSize) - halfTileSize + offsetZ, 0);
                                        // RIGHT
                                        draw3DQuad(Textures.matTex[Textures.TEXW],
                                                wMap[i][j] % 8, wMap[i][j] / 8, (i * tileSize) - halfTileSize + offsetX,
                                                0, (j * tileSize) + offsetZ, 90);
                                    } else {
                                        // FRONT
                                        draw3DQuad(Textures.matTex[Textures.TEXW],
                                                wMap[i][j] % 8, wMap[i][j] / 8, (i * tileSize) + offsetX,
                                                0, (j * tileSize) + halfTileSize + offsetZ, 180);
                                        // RIGHT
                                        draw3DQuad(Textures.matTex[Textures.TEXW],
                                                wMap[i][j] % 8, wMap[i][j] / 8, (i * tileSize) - halfTileSize + offsetX,
                                                0, (j * tileSize) + offsetZ, 90);
                                    }
                                } else {
                                    if (realTileZ < j) {
                                        // BACK
                                        draw3DQuad(Textures.matTex[Textures.TEXW],
                                                wMap[i][j] % 8, wMap[i][j] / 8, (i * tileSize) + offsetX,
                                                0, (j * tileSize) - halfTileSize + offsetZ, 0);
                                        // LEFT
                                        draw3DQuad(Textures.matTex[Textures.TEXW],
                                                wMap[i][j] % 8, wMap[i][j] / 8, (i * tileSize) + halfTileSize + offsetX,
                                                0, (j * tileSize) + offsetZ, 270);
                                    } else {
                                        // FRONT
                                        draw3DQuad(Textures.matTex[Textures.TEXW],
                                                wMap[i][j] % 8, wMap[i][j] / 8, (i * tileSize) + offsetX,
                                                0, (j * tileSize) + halfTileSize + offsetZ, 180);
                                        // LEFT
                                        draw3DQuad(Textures.matTex[Textures.TEXW],
                                                wMap[i][j] % 8, wMap[i][j] / 8, (i * tileSize) + halfTileSize + offsetX,
                                                0, (j * tileSize) + offsetZ, 270);
                                    }
                                }
                            } else {
                                // Decoratives
                                if (wMap[i][j] < 0) {
                                    draw3DQuad(Textures.matTex[Textures.TEXW],
                                            -wMap[i][j] % 8, (-wMap[i][j] / 8) + 4, (i * tileSize) + offsetX,
                                            0, (j * tileSize) + offsetZ, 180 - Camera.ay);
                                }

                                // Floor/ceiling tiles
                                // CEILING
                                if (cMap[i][j] != 0) {
                                    drawFlat(Textures.matTex[Textures.TEXF],
                                            -cMap[i][j] % 8, (-cMap[i][j] / 8) + 4, (i * tileSize) + offsetX,
                                            16, (j * tileSize) + offsetZ, true);
                                }
                                // FLOOR
                                if (fMap[i][j] != 0) {
                                    drawFlat(Textures.matTex[Textures.TEXF],
                                            fMap[i][j] % 8, fMap[i][j] / 8, (i * tileSize) + offsetX,
                                            -16, (j * tileSize) + offsetZ, false);
                                }
                            }
                        }
                    }
                }

                for (int e = 0; e < Entity.lastEnt; e++) {
                    if (ents[e] != null) {
                        if (ents[e].x >= (tileX - Camera.drawRange - 1) * tileSize
                                && ents[e].x <= (tileX + Camera.drawRange + 1) * tileSize
                                && ents[e].z >= (tileZ - Camera.drawRange - 1) * tileSize
                                && ents[e].z <= (tileZ + Camera.drawRange + 1) * tileSize) {
                            if (ents[e].hurt > 0) {
                                if (ents[e].health > 0) {
                                    draw3DQuad(Textures.matTex[Textures.ENTS], 6, ents[e].type, ents[e].x, 0, ents[e].z, 180 - Camera.ay);
                                } else {
                                    draw3DQuad(Textures.matTex[Textures.ENTS], 7, ents[e].type, ents[e].x, 0, ents[e].z, 180 - Camera.ay);
                                }
                            } else {
                                if (ents[e].health > 0) {
                                    if (ents[e].type == Entity.BAT || ents[e].type == Entity.GHOSTIE) {
                                        draw3DQuad(Textures.matTex[Textures.ENTS], entFrame, ents[e].type, ents[e].x, 0, ents[e].z, 180 - Camera.ay);
                                    } else {
                                        if (ents[e].ai == AI_AGRO) {
                                            draw3DQuad(Textures.matTex[Textures.ENTS], entFrame, ents[e].type, ents[e].x, 0, ents[e].z, 180 - Camera.ay);
                                        } else {
                                            draw3DQuad(Textures.matTex[Textures.ENTS], 0, ents[e].type, ents[e].x, 0, ents[e].z, 180 - Camera.ay);
                                        }
                                    }
                                } else {
                                    draw3DQuad(Textures.matTex[Textures.ENTS], 7, ents[e].type, ents[e].x, 0, ents[e].z, 180 - Camera.ay);
                                }
                            }
                        }
                    }
                }

                // Projectile
                draw3DQuad(Textures.matTex[Textures.ENTS], 6 + entFrame, 7, projectileX, 0, projectileZ, 180 - Camera.ay);

                GL11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
                GL11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);

                GL11.glMatrixMode(GL11.GL_PROJECTION);
                GL11.glLoadIdentity();
                GL11.glOrtho(0, screenWidth, screenHeight, 0, -1, 1);
                GL11.glMatrixMode(GL11.GL_MODELVIEW);

                // Held item
                GL11.glColor4f(1f, 1f, 1f, 1f);
                // While the cooldown runs, the held item's use frame is shown without sway.
                // Otherwise the idle frame bobs at y = 16 + 16 * sin(bobAngle), between 0 and 32.
                // Key, potion and wand are drawn only while one is held; the sword is drawn
                // regardless.
                if (Player.firing > 0) {
                    switch (Player.item) {
                        case Player.KEY:
                            if (Player.checkItem(Player.item) > 0) {
                                // Key use
                                fullScreenSprite.draw(Textures.matTex[Textures.WEAPON1F], 64, 0);
                            }
                            break;
                        case Player.POTION:
                            if (Player.checkItem(Player.item) > 0) {
                                // Health potion
                                fullScreenSprite.draw(Textures.matTex[Textures.WEAPON2F], 64, 0);
                            }
                            break;
                        case Player.WAND:
                            if (Player.checkItem(Player.item) > 0) {
                                // Wand fire
                                fullScreenSprite.draw(Textures.matTex[Textures.WEAPON3F], 64, 0);
                            }
                            break;
                        case Player.FIST:
                        default:
                            fullScreenSprite.draw(Textures.matTex[Textures.WEAPON0F], 64, 0);
                            break;

                    }
                } else {
                    switch (Player.item) {
                        case Player.KEY:
                            if (Player.checkItem(Player.item) > 0) {
                                // Key
                                fullScreenSprite.draw(Textures.matTex[Textures.WEAPON1], 64f, 16f + 16f * sin[Maths.wrapValue(Player.bobAngle)]);
                            }
                            break;
                        case Player.POTION:
                            if (Player.firing > 0) {
                                if (Player.checkItem(Player.item) > 0) {
                                    // Health potion
                                    fullScreenSprite.draw(Textures.matTex[Textures.WEAPON2F], 64f, 16f + 16f * sin[Maths.wrapValue(Player.bobAngle)]);
                                }
                            } else {
                                if (Player.checkItem(Player.item) > 0) {
                                    // Health potion
                                    fullScreenSprite.draw(Textures.matTex[Textures.WEAPON2], 64f, 16f + 16f * sin[Maths.wrapValue(Player.bobAngle)]);
                                }
                            }
                            break;
                        case Player.WAND:
                            if (Player.checkItem(Player.item) > 0) {
                                // Wand
                                fullScreenSprite.draw(Textures.matTex[Textures.WEAPON3], 64f, 16f + 16f * sin[Maths.wrapValue(Player.bobAngle)]);
                            }
                            break;
                        case Player.FIST:
                        default:
                            fullScreenSprite.draw(Textures.matTex[Textures.WEAPON0], 64f, 16f + 16f * sin[Maths.wrapValue(Player.bobAngle)]);
                            break;
                    }
                }

                // Flash damage overlay
                GL11.glColor4f(1f, 1f, 1f, hurtFade);
                // The damage and pickup flashes are drawn every frame at alpha hurtFade and
                // pickupFade. A hit or pickup sets them to 1, and process lowers them each tick.
                fullScreenSprite.draw(Textures.matTex[Textures.HURT], 0, 0);

                // Fade pickup overlay
                GL11.glColor4f(1f, 1f, 1f, pickupFade);
                fullScreenSprite.draw(Textures.matTex[Textures.PICKUP], 0, 0);

                // Overlay for health
                GL11.glColor4f(1f - (Player.health / 100f), (Player.health / 100f), 0f, 0.75f);
                onScreenSprite.draw(Textures.matTex[Textures.HEALTH], (Player.health * 2) - 200, screenHeight - 32 + hudPosition);
                // Health value and icon
                GL11.glColor4f(1f, 1f, 1f, 0.75f);
                if (Player.health > 15) {
                    BitmapFont.drawRightString(Textures.matTex[Textures.FONT2], "" + (int) (Player.health), (int) Player.health * 2 - 4, screenHeight - 20 + hudPosition);
                } else {
                    BitmapFont.drawString(Textures.matTex[Textures.FONT2], "" + (int) (Player.health), 4, screenHeight - 20 + hudPosition);
                }
                onScreenSprite.draw(Textures.matTex[Textures.BAR], 0, screenHeight - 32 + hudPosition);

                smallSprite.draw(Textures.matTex[Textures.FISTICON], screenWidth - 128, screenHeight - 32 + hudPosition);
                // Item icons appear only for items held, and a count appears only when it is above
                // 1.
                if (Player.checkItem(Player.KEY) > 0) {
                    smallSprite.draw(Textures.matTex[Textures.KEYICON], screenWidth - 96, screenHeight - 32 + hudPosition);
                }
                if (Player.checkItem(Player.POTION) > 0) {
                    smallSprite.draw(Textures.matTex[Textures.POTICON], screenWidth - 64, screenHeight - 32 + hudPosition);
                }
                if (Player.checkItem(Player.WAND) > 0) {
                    smallSprite.draw(Textures.matTex[Textures.WANDICON], screenWidth - 32, screenHeight - 32 + hudPosition);
                }
                if (Player.checkItem(Player.KEY) > 1) {
                    BitmapFont.drawRightString(Textures.matTex[Textures.FONT2], "" + Player.checkItem(Player.KEY), screenWidth - 66, screenHeight - 12 + hudPosition);
                }
                if (Player.checkItem(Player.POTION) > 1) {
                    BitmapFont.drawRightString(Textures.matTex[Textures.FONT2], "" + Player.checkItem(Player.POTION), screenWidth - 34, screenHeight - 12 + hudPosition);
                }
                smallSprite.draw(Textures.matTex[Textures.SELECTOR], (screenWidth - 128) + Player.item * 32, screenHeight - 32 + hudPosition);

                // The 32-pixel crosshair is centred on the screen.
                smallSprite.draw(Textures.matTex[Textures.CROSSHAIR], midScreenX - 16, midScreenY - 16);

                if (exitPrompt) {
                    // Shown while the probe tile is the exit; a click then loads the next level.
                    BitmapFont.drawString("<UP>", midScreenX, midScreenY + 40);
                    BitmapFont.drawCenteredString("Exit", midScreenX, midScreenY + 60);
                }
                break;
            case STATE_SWITCHLEVEL:
                GL11.glColor4f(1f, 1f, 1f, 1f);
                fullScreenSprite.draw(Textures.matTex[Textures.FADE], 0, 0);
                // Titles for levels divisible by 5 use FONT2.
                if (Player.level % 5 == 0) {
                    BitmapFont.drawCenteredString(Textures.matTex[Textures.FONT2], "Level " + Player.level, midScreenX, midScreenY);
                } else {
                    BitmapFont.drawCenteredString("Level " + Player.level, midScreenX, midScreenY);
                }
                // The fade-out starts at tick 50 with alpha (fadeTimer - 50) * 5 / 256, so tick 75
                // gives about 0.49 and tick 100 about 0.98.
                if (fadeTimer > 50) {
                    float fadeVal = (fadeTimer - 50) * 5 / 256f;
                    GL11.glColor4f(1f, 1f, 1f, fadeVal);
                    fullScreenSprite.draw(Textures.matTex[Textures.FADE], 0, 0);
                }
                break;
            // Story screen drawn over the fade texture, with the lower lines in FONT2.
            case STATE_STARTGAME:
                GL11.glColor4f(1f, 1f, 1f, 1f);
                fullScreenSprite.draw(Textures.matTex[Textures.FADE], 0, 0);
                BitmapFont.drawCenteredString("Hero needed!", midScreenX, midScreenY - 74);
                BitmapFont.drawCenteredString("A hero is needed to rescue the Princess.", midScreenX, midScreenY - 32);
                BitmapFont.drawCenteredString("She is locked somewhere inside the", midScreenX, midScreenY - 10);
                BitmapFont.drawCenteredString("King's castle and could be in danger", midScreenX, midScreenY + 12);
                BitmapFont.drawCenteredString(Textures.matTex[Textures.FONT2], "You have chosen to undertake this task.", midScreenX, midScreenY + 56);
                BitmapFont.drawCenteredString(Textures.matTex[Textures.FONT2], "Find the Princess and bring her to", midScreenX, midScreenY + 78);
                BitmapFont.drawCenteredString(Textures.matTex[Textures.FONT2], "safety.", midScreenX, midScreenY + 100);
                // After a click the fade alpha is fadeTimer * 5 / 256, reaching about 1 at tick
                // 51, when process starts level 1.
                if (fadeTimer > 0) {
                    float fadeVal = fadeTimer * 5 / 256f;
                    GL11.glColor4f(1f, 1f, 1f, fadeVal);
                    fullScreenSprite.draw(Textures.matTex[Textures.FADE], 0, 0);
                }
                break;
            // Ending screen, faded out the same way before process returns to the menu.
            case STATE_ENDGAME:
                GL11.glColor4f(1f, 1f, 1f, 1f);
                fullScreenSprite.draw(Textures.matTex[Textures.FADE], 0, 0);
                BitmapFont.drawCenteredString(Textures.matTex[Textures.FONT2], "Congratulations!", midScreenX, midScreenY - 96);
                BitmapFont.drawCenteredString("You found Princess Rina!", midScreenX, midScreenY - 74);
                BitmapFont.drawCenteredString("Rina tells you not to go after the King", midScreenX, midScreenY - 32);
                BitmapFont.drawCenteredString("for he is possessed and locked her away", midScreenX, midScreenY - 10);
                BitmapFont.drawCenteredString("for his own amusement.", midScreenX, midScreenY + 12);
                BitmapFont.drawCenteredString("So you take Rina's hand and flee the", midScreenX, midScreenY + 34);
                BitmapFont.drawCenteredString("Gauntlet of the King.", midScreenX, midScreenY + 56);
                if (fadeTimer > 0) {
                    float fadeVal = fadeTimer * 5 / 256f;
                    GL11.glColor4f(1f, 1f, 1f, fadeVal);
                    fullScreenSprite.draw(Textures.matTex[Textures.FADE], 0, 0);
                }
                break;
        }
    }

    /**
     * Builds an upright quad of the given size, centred at the origin in the x-y plane, with
     * vertices in triangle-strip order (-,-), (-,+), (+,-), (+,+). Vertex k takes texture corner k
     * of texes2. A new direct buffer is made on each call.
     */
    public void setQuad(float width, float height) {
        vertices = new float[]{-(width / 2f), -(height / 2f), 0f, -(width / 2f), height / 2f, 0f,
            width / 2f, -(height / 2f), 0f, width / 2f, height / 2f, 0f};
        bb = ByteBuffer.allocateDirect(vertices.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);
    }

    /**
     * Rebuilds the model-view matrix from identity for each quad: camera pitch, roll and yaw, then
     * the offset from the camera to (x, y, z), then the quad's own yaw ay. Rotating before
     * translating turns the world around the camera. i and j select the atlas cell and must lie
     * within 0 to 7. The caller must already have enabled the vertex and texture arrays.
     */
    public void draw3DQuad(Texture texture, int i, int j, float x, float y, float z, float ay) {
        GL11.glLoadIdentity();
        GL11.glRotatef(Camera.ax, 1.0f, 0.0f, 0.0f);
        GL11.glRotatef(Camera.az, 0.0f, 0.0f, 1.0f);
        GL11.glRotatef(Camera.ay, 0.0f, 1.0f, 0.0f);
        GL11.glTranslatef(x - Camera.x, y - Camera.y, z - Camera.z);
        GL11.glRotatef(ay, 0.0f, 1.0f, 0.0f);
        texture.bind();
        GL11.glVertexPointer(3, 0, vertexBuffer);
        GL11.glTexCoordPointer(2, 0, textureBuffer2[i][j]);
        GL11.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, stripLength);
        quadCount++;
    }

    /**
     * Screen-space version: places the quad at (x, y) and turns it 180 degrees about z. Unlike
     * draw3DQuad, it enables and disables the vertex and texture arrays itself.
     */
    public void draw2DQuad(Texture texture, int i, int j, float x, float y) {
        GL11.glLoadIdentity();
        GL11.glTranslatef(x, y, 0);
        GL11.glRotatef(180f, 0, 0, 1);
        texture.bind();
        GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
        GL11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
        GL11.glFrontFace(GL11.GL_CCW);
        GL11.glVertexPointer(3, 0, vertexBuffer);
        GL11.glTexCoordPointer(2, 0, textureBuffer2[i][j]);
        GL11.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, stripLength);
        GL11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
        GL11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
        quadCount++;
    }

    /**
     * The same as the other draw2DQuad, with an extra rotation of angle degrees about z.
     */
    public void draw2DQuad(Texture texture, int i, int j, float x, float y, float angle) {
        GL11.glLoadIdentity();
        GL11.glTranslatef(x, y, 0);
        GL11.glRotatef(180f + angle, 0, 0, 1);
        texture.bind();
        GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
        GL11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
        GL11.glFrontFace(GL11.GL_CCW);
        GL11.glVertexPointer(3, 0, vertexBuffer);
        GL11.glTexCoordPointer(2, 0, textureBuffer2[i][j]);
        GL11.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, stripLength);
        GL11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
        GL11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
        quadCount++;
    }

    /**
     * Flat counterpart of setQuad: a quad in the x-z plane at y = 0, stored in vertexBuffer2 with
     * the same strip order.
     */
    public void setFlat(float width, float depth) {
        vertices2 = new float[]{-(width / 2f), 0f, -(depth / 2f), -(width / 2f), 0f, depth / 2f,
            width / 2f, 0f, -(depth / 2f), width / 2f, 0f, depth / 2f};
        bb = ByteBuffer.allocateDirect(vertices2.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer2 = bb.asFloatBuffer();
        vertexBuffer2.put(vertices2);
        vertexBuffer2.position(0);
    }

    /**
     * Uses the same transform as draw3DQuad, but with vertexBuffer2. A ceiling is turned 180
     * degrees about x so its front face points down and is not culled. The vertex count is
     * stripLength, which also matches this buffer's four vertices.
     */
    public void drawFlat(Texture texture, int i, int j, float x, float y, float z, boolean flipped) {
        GL11.glLoadIdentity();
        GL11.glRotatef(Camera.ax, 1.0f, 0.0f, 0.0f);
        GL11.glRotatef(Camera.az, 0.0f, 0.0f, 1.0f);
        GL11.glRotatef(Camera.ay, 0.0f, 1.0f, 0.0f);
        GL11.glTranslatef(x - Camera.x, y - Camera.y, z - Camera.z);
        if (flipped) {
            GL11.glRotatef(180f, 1.0f, 0.0f, 0.0f);
        }
        texture.bind();
        GL11.glVertexPointer(3, 0, vertexBuffer2);
        GL11.glTexCoordPointer(2, 0, textureBuffer2[i][j]);
        GL11.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, stripLength);
        quadCount++;
    }
}
