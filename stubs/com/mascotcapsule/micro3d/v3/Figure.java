// Stand-in for the phone's 3D engine (MascotCapsule micro3d v3): holds the model data it is given.
package com.mascotcapsule.micro3d.v3;

public class Figure
{
    private byte[] data;
    private Texture texture;

    public Figure(byte[] data1)
    {
        data = data1;
    }

    public void setTexture(Texture texture1)
    {
        texture = texture1;
    }
}
