/*
 * Keeps the single player's state in static fields, including a byte count for each item number;
 * giveItem caps a count at 40.
 */
package gotk;

public class Player {
	
	public static final int FIST = 0;
	public static final int KEY = 1;
	public static final int POTION = 2;
	public static final int WAND = 3;
	
	public static byte items[] = new byte[127];
	public static int item, keys, firing, level, beingAttacked, collidingWith, attacking, bobAngle;
	public static float x, y, z, ax, ay, az, vx, vy, vz, health, runSpeed;
	
	public static int checkItem(int itemNo)
	{
		return(items[itemNo]);
	}
	
	public static void takeItem(int itemNo)
	{
		// No lower limit is applied, so a count of 0 becomes -1.
		items[itemNo]--;
	}
	
	public static void giveItem(int itemNo)
	{
		items[itemNo]++;
		if(items[itemNo]>40) items[itemNo]=40;
	}
	
	public static void setItem(int itemNo, int amount)
	{
		// amount is cast to byte, so values above 127 wrap to negatives.
		items[itemNo]=(byte)amount;
	}

}
