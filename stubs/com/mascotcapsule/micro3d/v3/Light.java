// Stand-in for the phone's 3D engine (MascotCapsule micro3d v3): holds the light it is given.
package com.mascotcapsule.micro3d.v3;

public class Light
{
    private Vector3D direction;
    private int directionalIntensity;
    private int ambientIntensity;

    public Light(Vector3D direction1, int directionalIntensity1, int ambientIntensity1)
    {
        direction = direction1;
        directionalIntensity = directionalIntensity1;
        ambientIntensity = ambientIntensity1;
    }
}
