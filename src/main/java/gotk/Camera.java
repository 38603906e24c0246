/*
 * Holds the shared camera position, rotation angles and draw range as static fields.
 */
package gotk;

public class Camera {
	public static int drawRange;
	public static float x;
	public static float y;
	public static float z;
	public static float ax;
	public static float ay;
	public static float az;
	
}
