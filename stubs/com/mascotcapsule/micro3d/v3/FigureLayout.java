// Stand-in for the phone's 3D engine (MascotCapsule micro3d v3): holds the layout it is given.
package com.mascotcapsule.micro3d.v3;

/**
 * Stores the projection settings and transform it is given, without checking their ranges or using
 * them.
 */
public class FigureLayout
{
    private int parallelWidth;
    private int parallelHeight;
    private int centerX;
    private int centerY;
    private int near;
    private int far;
    private int angle;
    private AffineTrans trans;

    public FigureLayout()
    {
    }

    public void setParallelSize(int width, int height)
    {
        parallelWidth = width;
        parallelHeight = height;
    }

    public void setCenter(int x, int y)
    {
        centerX = x;
        centerY = y;
    }

    public void setPerspective(int near1, int far1, int angle1)
    {
        near = near1;
        far = far1;
        angle = angle1;
    }

    public void setAffineTrans(AffineTrans trans1)
    {
        trans = trans1;
    }
}
