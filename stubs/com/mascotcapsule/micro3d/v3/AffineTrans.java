// Stand-in for the phone's 3D engine (MascotCapsule micro3d v3): a 3 x 4 fixed-point matrix
// (4096 is 1.0, 4096 is a whole turn), the part of the engine that PoolCanvas computes with.
package com.mascotcapsule.micro3d.v3;

public class AffineTrans
{
    private int m00;
    private int m01;
    private int m02;
    private int m03;
    private int m10;
    private int m11;
    private int m12;
    private int m13;
    private int m20;
    private int m21;
    private int m22;
    private int m23;

    public AffineTrans()
    {
        setIdentity();
    }

    public void setIdentity()
    {
        set(4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, 0);
    }

    public void set(int a00, int a01, int a02, int a03, int a10, int a11, int a12, int a13, int a20, int a21, int a22, int a23)
    {
        m00 = a00;
        m01 = a01;
        m02 = a02;
        m03 = a03;
        m10 = a10;
        m11 = a11;
        m12 = a12;
        m13 = a13;
        m20 = a20;
        m21 = a21;
        m22 = a22;
        m23 = a23;
    }

    private static int cos(int r)
    {
        return (int)Math.floor(4096 * Math.cos((Math.PI * 2 * r) / 4096) + 0.5);
    }

    public void rotationX(int r)
    {
        int c = cos(r);
        int s = cos(r - 1024);
        set(4096, 0, 0, 0, 0, c, -s, 0, 0, s, c, 0);
    }

    public void rotationZ(int r)
    {
        int c = cos(r);
        int s = cos(r - 1024);
        set(c, -s, 0, 0, s, c, 0, 0, 0, 0, 4096, 0);
    }

    public void mul(AffineTrans a, AffineTrans b)
    {
        int[] n = new int[12];
        int[] p = {a.m00, a.m01, a.m02, a.m03, a.m10, a.m11, a.m12, a.m13, a.m20, a.m21, a.m22, a.m23};
        int[] q = {b.m00, b.m01, b.m02, b.m03, b.m10, b.m11, b.m12, b.m13, b.m20, b.m21, b.m22, b.m23};
        for(int i = 0; i < 3; i++)
        {
            for(int j = 0; j < 4; j++)
                n[i * 4 + j] = (p[i * 4] * q[j] + p[i * 4 + 1] * q[4 + j] + p[i * 4 + 2] * q[8 + j]) >> 12;

            n[i * 4 + 3] += p[i * 4 + 3];
        }

        set(n[0], n[1], n[2], n[3], n[4], n[5], n[6], n[7], n[8], n[9], n[10], n[11]);
    }

    public Vector3D transform(Vector3D v)
    {
        return new Vector3D(((m00 * v.x + m01 * v.y + m02 * v.z) >> 12) + m03, ((m10 * v.x + m11 * v.y + m12 * v.z) >> 12) + m13, ((m20 * v.x + m21 * v.y + m22 * v.z) >> 12) + m23);
    }
}
