// Stand-in for Play services vision's TextBlock (not served here): a block of text and its lines.
package com.google.android.gms.vision.text;

import java.util.List;

public class TextBlock {
    private final String value;
    private final List<Line> components;

    public TextBlock(String value, List<Line> components) {
        this.value = value;
        this.components = components;
    }

    public String getValue() {
        return value;
    }

    public List<Line> getComponents() {
        return components;
    }
}
