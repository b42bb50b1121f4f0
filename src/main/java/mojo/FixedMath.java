package mojo;

/** Provides fixed-point transcendental functions. */
public final class FixedMath
{
	static
	{
		int[] logTable = new int[] { 26573, 14624, 7719, 3973, 2017, 1016, 510, 256, 128, 64, 32, 16, 8, 4, 2, 1, 0, 0, 0 };
		int[] ln2Table = new int[] { 0, 45426, 90852, 136278, 181704, 227130, 272557, 317983, 363409, 408835, 454261, 499687, 545113, 590539, 635965, 681391, 726817 };
	}

	/** Computes the fixed-point cosine of a 16.16 angle in radians. */
	public static int cosFixed(int angle)
	{
		// 102944 is pi/2 in 16.16; cos(x) = sin(pi/2 - x).
		return sinFixed(102944 - angle);
	}

	/** Computes the fixed-point sine of a 16.16 angle in radians. */
	public static int sinFixed(int angle)
	{
		// 411775 is 2*pi; the angle is reduced into [0, 2*pi).
		int a = angle % 411775;
		if (a < 0)
		{
			a += 411775;
		}
		int sgn = 1;
		// Folds into [0, pi/2] so the polynomial only sees small inputs; 3*pi/4 (154415) becomes
		// pi/4 (51472).
		if (a > 102944 && a <= 205887)
		{
			a = 205887 - a;
			sgn = 1;
		}
		else if (a > 205887 && a <= 308831)
		{
			a -= 205887;
			sgn = -1;
		}
		else if (a > 308831)
		{
			a = 411775 - a;
			sgn = -1;
		}

		// Polynomial approximation of sine:
		//
		//  x * (1 - x^2/6 + c*x^4), c close to 1/120
		int c1 = 498;
		int c2 = -10882;
		int c3 = 65536;
		int n1 = mulFixed(a, a);
		return sgn * mulFixed(mulFixed(mulFixed(c1, n1) + c2, n1) + c3, a);
	}

	/** Multiplies two 16.16 fixed-point values. */
	public static int mulFixed(int a, int b)
	{
		// The long product avoids 32-bit overflow before the shift.
		return (int)(((a * (long)b)) >> 16);
	}

	/** Divides two 16.16 fixed-point values. */
	public static int divFixed(int a, int b)
	{
		// Equals (a << 16) / b done in 64 bits; b of zero throws ArithmeticException.
		return (int)((((long)a << 32) / b) >> 16);
	}

	/** Converts a 16.16 angle in degrees to a 16.16 angle in radians. */
	public static int angleToFixed(int angle)
	{
		// Multiplies by 2*pi and divides by 360 (0x1680000 in 16.16); 90 << 16 gives about 102943.
		return divFixed(mulFixed(angle, 411775), 0x1680000);
	}
}
