// Stand-in for Play services vision's TextRecognizer (not served here, and no served package reads
// text): it finds no text, except the line boxes a test hands it through setLinesForTest.
package com.google.android.gms.vision.text;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TextRecognizer {
    private static List<Rect> testLines = new ArrayList<>();

    /** Test hook, called by no app code: the line boxes every recognizer reports from now on. */
    public static void setLinesForTest(Rect... boxes) {
        testLines = Arrays.asList(boxes);
    }

    /**
     * Always true; the library's is false until the native text detector is available on the
     * device.
     */
    public boolean isOperational() {
        return true;
    }

    public SparseArray<TextBlock> detect(Frame frame) {
        SparseArray<TextBlock> blocks = new SparseArray<>();
        List<Line> lines = new ArrayList<>();
        for (Rect box : testLines) {
            lines.add(new Line(box));
        }
        if (!lines.isEmpty()) {
            blocks.put(0, new TextBlock("", lines));
        }
        return blocks;
    }

    /** No native detector is held, so there is nothing to free. */
    public void release() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public TextRecognizer build() {
            return new TextRecognizer();
        }
    }
}
