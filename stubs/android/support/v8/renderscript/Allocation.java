// Stand-in for the support RenderScript library's Allocation (not served here): a copy of a
// bitmap's 32-bit pixels, in the bitmap's own byte order. Pixel copies take one lock: the host's
// native runtime sets up its buffer classes on the first copy and fails if two threads copy at
// once, as tools blurring on several computation threads do.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

import java.nio.IntBuffer;

public class Allocation {
    final Type type;
    final int[] pixels;

    private Allocation(Type type) {
        this.type = type;
        this.pixels = new int[type.width * type.height];
    }

    /**
     * The context is ignored here, whereas the library creates the allocation within the given
     * RenderScript context.
     */
    public static synchronized Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        Allocation allocation = new Allocation(new Type(bitmap.getWidth(), bitmap.getHeight()));
        bitmap.copyPixelsToBuffer(IntBuffer.wrap(allocation.pixels));
        return allocation;
    }

    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(type);
    }

    public Type getType() {
        return type;
    }

    /** The pixels are plain Java memory, freed with the object. */
    public void destroy() {
    }

    /** Writes even into an immutable bitmap, such as the copy AnnotateView.getBitmap() hands the tools. */
    public void copyTo(Bitmap bitmap) {
        synchronized (Allocation.class) {
            bitmap.copyPixelsFromBuffer(IntBuffer.wrap(pixels));
        }
    }
}
