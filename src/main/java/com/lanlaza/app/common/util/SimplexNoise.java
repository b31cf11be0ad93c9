package com.lanlaza.app.common.util;

import java.util.Random;

/**
 * Three-dimensional simplex noise: smooth pseudo-random values in about -1..1 that change
 * gradually with the input.
 */
public class SimplexNoise {

    private static final int[][] GRAD = {
            {1, 1, 0}, {-1, 1, 0}, {1, -1, 0}, {-1, -1, 0},
            {1, 0, 1}, {-1, 0, 1}, {1, 0, -1}, {-1, 0, -1},
            {0, 1, 1}, {0, -1, 1}, {0, 1, -1}, {0, -1, -1}};

    private static final int[] PERM = new int[512];

    static {
        // A fixed seed keeps the noise the same from run to run.
        int[] p = new int[256];
        for (int i = 0; i < 256; i++)
            p[i] = i;
        Random random = new Random(1L);
        for (int i = 255; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = p[i];
            p[i] = p[j];
            p[j] = t;
        }
        for (int i = 0; i < 512; i++)
            PERM[i] = p[i & 255];
    }

    private static final double F3 = 1.0 / 3.0;
    private static final double G3 = 1.0 / 6.0;

    public static double noise(double x, double y, double z) {
        // Skew the input to find the simplex cell and the corner it starts at.
        double s = (x + y + z) * F3;
        int i = (int) Math.floor(x + s);
        int j = (int) Math.floor(y + s);
        int k = (int) Math.floor(z + s);
        double t = (i + j + k) * G3;
        double x0 = x - (i - t), y0 = y - (j - t), z0 = z - (k - t);

        // Order of traversal of the other corners, by the largest offsets.
        int i1, j1, k1, i2, j2, k2;
        if (x0 >= y0) {
            if (y0 >= z0) { i1 = 1; j1 = 0; k1 = 0; i2 = 1; j2 = 1; k2 = 0; }
            else if (x0 >= z0) { i1 = 1; j1 = 0; k1 = 0; i2 = 1; j2 = 0; k2 = 1; }
            else { i1 = 0; j1 = 0; k1 = 1; i2 = 1; j2 = 0; k2 = 1; }
        } else {
            if (y0 < z0) { i1 = 0; j1 = 0; k1 = 1; i2 = 0; j2 = 1; k2 = 1; }
            else if (x0 < z0) { i1 = 0; j1 = 1; k1 = 0; i2 = 0; j2 = 1; k2 = 1; }
            else { i1 = 0; j1 = 1; k1 = 0; i2 = 1; j2 = 1; k2 = 0; }
        }

        int ii = i & 255, jj = j & 255, kk = k & 255;
        double n = corner(x0, y0, z0, ii, jj, kk)
                + corner(x0 - i1 + G3, y0 - j1 + G3, z0 - k1 + G3, ii + i1, jj + j1, kk + k1)
                + corner(x0 - i2 + 2 * G3, y0 - j2 + 2 * G3, z0 - k2 + 2 * G3, ii + i2, jj + j2, kk + k2)
                + corner(x0 - 1 + 3 * G3, y0 - 1 + 3 * G3, z0 - 1 + 3 * G3, ii + 1, jj + 1, kk + 1);
        // Scale the sum into about -1..1.
        return 32.0 * n;
    }

    private static double corner(double x, double y, double z, int i, int j, int k) {
        double t = 0.6 - x * x - y * y - z * z;
        if (t < 0)
            return 0.0;
        int[] g = GRAD[PERM[i + PERM[j + PERM[k]]] % 12];
        t *= t;
        return t * t * (g[0] * x + g[1] * y + g[2] * z);
    }
}
