// Stand-in for the phone's 3D engine (MascotCapsule micro3d v3): no model is drawn.
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D
{
    private Graphics graphics;

    public Graphics3D()
    {
    }

    public void bind(Graphics g)
    {
        graphics = g;
    }

    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect)
    {
        graphics.setColor(0);
        graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
    }

    public void flush()
    {
    }

    public void release(Graphics g)
    {
        graphics = null;
    }
}
