/*
 * Describes a monster by type code, health, hurt and ai values and an x/z position. The DAMAGES
 * and RUNSPEEDS tables are indexed by the type constants. Every constructor call adds one to the
 * shared lastEnt count.
 */
package gotk;

public class Entity {
	
	public static final int BAT = 0;
	public static final int OGRE = 1;
	public static final int GHOSTIE = 2;
	public static final int SNAKE = 3;
	public static final int DEMON = 4;
	
	public static final int[] DAMAGES = {5, 10, 15, 15, 20};
	public static final float[] RUNSPEEDS = {0.375f, 0.375f, 0.1875f, 0.75f, 0.375f};
	
	public int type, health, hurt, ai;
	public float x, z;
	/**
	 * Counts the entities made since the last level load, which sets it back to 0.
	 */
	public static int lastEnt=0;
	
	public Entity(int type, int health, int x, int z, int ai)
	{
		this.type = type; this.health = health; this.x = x; this.z = z; this.ai = ai;
		lastEnt++;
	}
	
	public Entity(int type, int health, int x, int z)
	{
		this(type, health, x, z, 0);
	}
	
	/**
	 * Health starts at 0 and is then set by type, so an unknown type keeps 0 health.
	 */
	public Entity(int type, int x, int z)
	{
		this(type, 0, x, z, 0);
		switch(type)
		{
			case BAT: health = 2; break;
			case OGRE: health = 10; break;
			case GHOSTIE: health = 10; break;
			case SNAKE: health = 50; break;
			case DEMON: health =100; break;
		}
	}

}
