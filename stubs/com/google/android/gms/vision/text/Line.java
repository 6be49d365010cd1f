// Stand-in for Play services vision's text Line (not served here): one line of text and its box.
package com.google.android.gms.vision.text;

import android.graphics.Rect;

public class Line {
    private final Rect boundingBox;

    public Line(Rect boundingBox) {
        this.boundingBox = boundingBox;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }
}
