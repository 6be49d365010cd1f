// Stand-in for the support RenderScript library's ScriptIntrinsicBlur (not served here): a box blur
// of the given radius, run along the rows and then the columns, each of the four byte channels on
// its own.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
    private float radius = 5f;
    private Allocation input;

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    /**
     * Takes any radius; the library throws unless it is above 0 and at most 25.
     */
    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void destroy() {
        input = null;
    }

    /**
     * The library weights neighbours by a Gaussian; here all neighbours within the radius count
     * equally.
     */
    public void forEach(Allocation output) {
        int w = input.type.width;
        int h = input.type.height;
        int r = Math.round(radius);
        int[] rows = new int[w * h];
        for (int y = 0; y < h; y++) {
            blurLine(input.pixels, rows, y * w, 1, w, r);
        }
        for (int x = 0; x < w; x++) {
            blurLine(rows, output.pixels, x, w, h, r);
        }
    }

    /** Averages each of the n pixels from start (step apart) over its neighbours within r, clamped at the ends. */
    private static void blurLine(int[] src, int[] dst, int start, int step, int n, int r) {
        int[] sums = new int[4];
        for (int i = -r; i <= r; i++) {
            add(sums, src[start + step * Math.min(Math.max(i, 0), n - 1)], 1);
        }
        int count = 2 * r + 1;
        for (int i = 0; i < n; i++) {
            int value = 0;
            for (int c = 0; c < 4; c++) {
                value |= (sums[c] / count) << (8 * c);
            }
            dst[start + step * i] = value;
            add(sums, src[start + step * Math.min(i + r + 1, n - 1)], 1);
            add(sums, src[start + step * Math.max(i - r, 0)], -1);
        }
    }

    private static void add(int[] sums, int pixel, int sign) {
        for (int c = 0; c < 4; c++) {
            sums[c] += sign * ((pixel >>> (8 * c)) & 0xFF);
        }
    }
}
