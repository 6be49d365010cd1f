// Stand-in for the support RenderScript library's Element (not served here): the only element the
// tools use is four unsigned bytes a pixel.
package android.support.v8.renderscript;

public class Element {

    /**
     * A new element each call; the library caches one per context.
     */
    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
