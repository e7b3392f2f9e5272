// Stand-in for the phone's 3D engine (MascotCapsule micro3d v3): a vector of three ints.
package com.mascotcapsule.micro3d.v3;

public class Vector3D
{
    public int x;
    public int y;
    public int z;

    public Vector3D()
    {
    }

    public Vector3D(int x1, int y1, int z1)
    {
        set(x1, y1, z1);
    }

    public void set(int x1, int y1, int z1)
    {
        x = x1;
        y = y1;
        z = z1;
    }
}
