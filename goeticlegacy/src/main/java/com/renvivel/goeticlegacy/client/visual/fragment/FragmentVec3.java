/*
 * Vector arithmetic for the fragment engine in which every operation returns a new record, so
 * shared values such as ZERO are never altered.
 */
package com.renvivel.goeticlegacy.client.visual.fragment;

/**
 * Immutable double vector of the fragment engine. Normalizing a zero vector gives zero.
 */
public record FragmentVec3(double x, double y, double z)
{
	public static final FragmentVec3 ZERO = new FragmentVec3(0.0, 0.0, 0.0);

	public FragmentVec3 add(FragmentVec3 other)
	{
		return new FragmentVec3(x + other.x, y + other.y, z + other.z);
	}

	public FragmentVec3 subtract(FragmentVec3 other)
	{
		return new FragmentVec3(x - other.x, y - other.y, z - other.z);
	}

	public FragmentVec3 scale(double factor)
	{
		return new FragmentVec3(x * factor, y * factor, z * factor);
	}

	public double dot(FragmentVec3 other)
	{
		return x * other.x + y * other.y + z * other.z;
	}

	public FragmentVec3 cross(FragmentVec3 other)
	{
		// Right-handed: x cross y gives z, and the result is perpendicular to both inputs.
		return new FragmentVec3(
			y * other.z - z * other.y,
			z * other.x - x * other.z,
			x * other.y - y * other.x);
	}

	public double lengthSquared()
	{
		return x * x + y * y + z * z;
	}

	public FragmentVec3 normalized()
	{
		double lengthSquared = lengthSquared();
		// A squared length under 1e-24 means a length under 1e-12, and such vectors map to ZERO
		// instead of dividing by a near-zero root.
		if (lengthSquared < 1.0E-24)
			return ZERO;
		return scale(1.0 / Math.sqrt(lengthSquared));
	}
}
