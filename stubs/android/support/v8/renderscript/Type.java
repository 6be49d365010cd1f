// Stand-in for the support RenderScript library's Type (not served here): a 2D pixel size.
package android.support.v8.renderscript;

/**
 * Holds no element, unlike the library's Type.
 */
public class Type {
    final int width;
    final int height;

    Type(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
