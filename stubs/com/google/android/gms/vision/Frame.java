// Stand-in for Play services vision's Frame (not served here): the bitmap handed to a detector.
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame {
    private Bitmap bitmap;

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setBitmap(Bitmap bitmap) {
            frame.bitmap = bitmap;
            return this;
        }

        /**
         * No image check; the library throws when no image was set.
         */
        public Frame build() {
            return frame;
        }
    }
}
