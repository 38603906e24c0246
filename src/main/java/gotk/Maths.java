/*
 * Shared angle constants in radians, a shared random source, and small helpers for angles, ranges
 * and packed ARGB colours.
 */
package gotk;

import java.util.Random;

public class Maths {
	
	public static float radValf = 0.01745329252f;
	public static float ang45 = 0.78539816339f;
	public static float ang90 = 1.57079632679f;
	public static float ang135 = 2.35619449019f;
	public static float ang180 = 3.14159265359f;
	public static float ang225 = 3.92699081699f;
	public static float ang270 = 4.71238898038f;
	public static float ang315 = 5.49778714378f;
	public static double radVald = 0.0174532925199432957d;
	public static Random rnd = new Random();
	
	public static double atanfull(double adjacent, double opposite)
	{
		double angle;
		// Gives degrees turned from the opposite axis: adjacent 1, opposite 1 gives 90-45=45;
		// adjacent -1, opposite 1 gives 90+45+180=315; adjacent 0 gives 0, or 180 when opposite is
		// negative.
		if(adjacent!=0) angle = 90-((Math.atan(opposite/adjacent))/radVald);
		else angle = (opposite<0)?180:0;
		if(adjacent<0) angle+=180;
		return(angle);
	}
	
	public static int lim(int value, int limit)
	{
		// Values above limit become 0 rather than being clamped.
		return((value>limit)?0:value);
	}
	
	public static int limitColour(int no)
	{
		if(no>255) no=255;
		if(no<0) no=0;
		return(no);
	}
	
	/**
	 * Only values above 360 are reduced, so the result lies in 0..360 with 360 itself kept.
	 */
	public static int wrapValue(int angle) { for(;angle>360;angle-=360); for(;angle<0;angle+=360); return(angle); }
	public static float wrapValue(float angle) { for(;angle>360;angle-=360); for(;angle<0;angle+=360); return(angle); }
	public static double wrapValue(double angle) { for(;angle>360;angle-=360); for(;angle<0;angle+=360); return(angle); }
	
	public static boolean test(double value1, double value2, double testValue)
	{
		// True when testValue lies between the bounds in either order, or whenever both bounds
		// truncate to the same int, whatever testValue is.
		if(value1<value2&&testValue>=value1&&testValue<=value2) return(true);
		else if(value1>value2&&testValue<=value1&&testValue>=value2) return(true);
		else if((int)value1==(int)value2) return(true);
		else return(false);
	}
	
	public static int getRed(int colour)
	{
		// Masking drops alpha before the shift; 0x80FF8040 gives 0xFF.
		return((colour&0x00FFFFFF)>>16);
	}
	
	public static int getGreen(int colour)
	{
		return((colour&0x0000FFFF)>>8);
	}
	
	public static int getBlue(int colour)
	{
		return(colour&0x000000FF);
	}
	
	public static int getAlpha(int colour)
	{
		// The unsigned shift keeps alpha positive: 0x80FF8040 gives 0x80.
		return((colour&0xFFFFFFFF)>>>24);
	}
	
}
