// Stand-in for the rating library's prompt view (not served here): a plain, empty view that the
// editor layout holds and shows when asked.
package com.github.stkent.amplify.prompt;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Shows nothing; the library's view lays out its rating questions.
 */
public class DefaultLayoutPromptView extends FrameLayout {
  public DefaultLayoutPromptView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
