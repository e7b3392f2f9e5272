// Stand-in for the phone's 3D engine (MascotCapsule micro3d v3): holds the bitmap it is given.
package com.mascotcapsule.micro3d.v3;

public class Texture
{
    private byte[] data;
    private boolean forModel;

    public Texture(byte[] data1, boolean forModel1)
    {
        data = data1;
        forModel = forModel1;
    }
}
