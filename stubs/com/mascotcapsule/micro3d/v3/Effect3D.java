// Stand-in for the phone's 3D engine (MascotCapsule micro3d v3): holds the effect it is given.
package com.mascotcapsule.micro3d.v3;

public class Effect3D
{
    private Light light;
    private int shading;
    private boolean transparency;
    private Texture sphereMap;

    public Effect3D(Light light1, int shading1, boolean transparency1, Texture sphereMap1)
    {
        light = light1;
        shading = shading1;
        transparency = transparency1;
        sphereMap = sphereMap1;
    }
}
