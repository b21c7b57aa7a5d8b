/*
 * Part of the stand-in for the app's server (see Backend): makes the synthetic fingerprints the runs and tests use,
 * as no real print may be copied. Each finger is a ridge field grown from random seeds by orientation-tuned Gabor
 * filtering along a loop-shaped orientation field (core and delta), which leaves real ridge endings and
 * bifurcations where ridges meet; an impression is that field seen through a finger-shaped window, shifted and
 * turned a little, at a given darkness. Run `java backend.PrintMaker <stubs/backend>` to make the files anew:
 * docs/U1001/thumb.bmp and docs/U1001/index.bmp (the reseller's stored prints, 8-bit grey BMP), prints/thumb-scan.png
 * (another, lighter impression of the same thumb, as a reader gives it) and prints/other-finger-scan.png.
 */
package backend;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Random;

public class PrintMaker {

    static final int SIZE = 400;
    static final double PERIOD = 9.0;

    /** A finger's ridge field: +1 on ridges, -1 in valleys, SIZE x SIZE. */
    static double[][] finger(long seed, double coreX, double coreY, double deltaX, double deltaY) {
        Random random = new Random(seed);
        double[][] angle = new double[SIZE][SIZE];
        for (int y = 0; y < SIZE; y++)
            for (int x = 0; x < SIZE; x++)
                angle[y][x] = 0.5 * (Math.atan2(y - coreY, x - coreX) - Math.atan2(y - deltaY, x - deltaX)) + Math.PI / 2;
        int orientations = 24, radius = 7;
        double[][][] kernels = new double[orientations][2 * radius + 1][2 * radius + 1];
        for (int o = 0; o < orientations; o++) {
            double t = Math.PI * o / orientations, sum = 0;
            for (int dy = -radius; dy <= radius; dy++)
                for (int dx = -radius; dx <= radius; dx++) {
                    double across = dx * Math.cos(t) + dy * Math.sin(t), along = -dx * Math.sin(t) + dy * Math.cos(t);
                    double k = Math.exp(-(across * across + along * along) / (2 * 3.5 * 3.5)) * Math.cos(2 * Math.PI * across / PERIOD);
                    kernels[o][dy + radius][dx + radius] = k;
                    sum += Math.abs(k);
                }
            for (double[] row : kernels[o]) for (int i = 0; i < row.length; i++) row[i] /= sum / 4;
        }
        double[][] field = new double[SIZE][SIZE];
        for (int y = 0; y < SIZE; y++) for (int x = 0; x < SIZE; x++) field[y][x] = random.nextGaussian() * 0.3;
        for (int round = 0; round < 14; round++) {
            double[][] next = new double[SIZE][SIZE];
            for (int y = 0; y < SIZE; y++)
                for (int x = 0; x < SIZE; x++) {
                    // ridge direction is angle; the filter's wave runs across it
                    double across = angle[y][x] + Math.PI / 2;
                    int o = (int) Math.round((((across % Math.PI) + Math.PI) % Math.PI) / Math.PI * orientations) % orientations;
                    double[][] k = kernels[o];
                    double sum = 0;
                    for (int dy = -radius; dy <= radius; dy++) {
                        int yy = Math.min(SIZE - 1, Math.max(0, y + dy));
                        for (int dx = -radius; dx <= radius; dx++)
                            sum += k[dy + radius][dx + radius] * field[yy][Math.min(SIZE - 1, Math.max(0, x + dx))];
                    }
                    next[y][x] = Math.max(-1, Math.min(1, sum));
                }
            field = next;
        }
        return field;
    }

    /**
     * One impression of a finger, width x height: the field turned by degrees and shifted by (dx, dy), inside an
     * elliptic window, ridges at ridgeGrey and valleys at valleyGrey, with some noise.
     */
    static int[][] impression(double[][] field, int width, int height, double degrees, double dx, double dy,
                              int ridgeGrey, int valleyGrey, long seed) {
        Random random = new Random(seed);
        double cos = Math.cos(Math.toRadians(degrees)), sin = Math.sin(Math.toRadians(degrees));
        int[][] image = new int[height][width];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                double cx = x - width / 2.0, cy = y - height / 2.0;
                double ex = cx / (width * 0.46), ey = cy / (height * 0.47);
                double fx = cos * cx - sin * cy + SIZE / 2.0 + dx, fy = sin * cx + cos * cy + SIZE / 2.0 + dy;
                int value = 255;
                if (ex * ex + ey * ey <= 1 && fx >= 0 && fy >= 0 && fx < SIZE - 1 && fy < SIZE - 1) {
                    int ix = (int) fx, iy = (int) fy;
                    double ax = fx - ix, ay = fy - iy;
                    double v = field[iy][ix] * (1 - ax) * (1 - ay) + field[iy][ix + 1] * ax * (1 - ay)
                            + field[iy + 1][ix] * (1 - ax) * ay + field[iy + 1][ix + 1] * ax * ay;
                    double ridge = (1 + v) / 2;
                    value = (int) Math.round(valleyGrey + (ridgeGrey - valleyGrey) * ridge + random.nextGaussian() * 6);
                }
                image[y][x] = Math.max(0, Math.min(255, value));
            }
        return image;
    }

    static void write(int[][] image, File file, String format) throws IOException {
        BufferedImage out = new BufferedImage(image[0].length, image.length, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < image.length; y++)
            for (int x = 0; x < image[0].length; x++) out.getRaster().setSample(x, y, 0, image[y][x]);
        file.getParentFile().mkdirs();
        if (!ImageIO.write(out, format, file)) throw new IOException("no writer for " + format);
    }

    public static void main(String[] args) throws IOException {
        File home = new File(args.length > 0 ? args[0] : "stubs/backend");
        double[][] thumb = finger(1001, 200, 170, 150, 300);
        double[][] index = finger(2002, 210, 190, 290, 320);
        double[][] other = finger(4004, 200, 120, 200, 330);
        write(impression(thumb, 260, 340, 0, 0, 0, 40, 225, 1), new File(home, "docs/U1001/thumb.bmp"), "bmp");
        write(impression(index, 260, 340, 0, 0, 0, 40, 225, 2), new File(home, "docs/U1001/index.bmp"), "bmp");
        write(impression(thumb, 260, 340, 6, 10, -8, 135, 235, 3), new File(home, "prints/thumb-scan.png"), "png");
        write(impression(other, 260, 340, 0, 0, 0, 135, 235, 4), new File(home, "prints/other-finger-scan.png"), "png");
    }
}
