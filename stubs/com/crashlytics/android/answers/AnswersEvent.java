// Stand-in for the base of the Answers event classes (not served here): it holds the event's name
// and attributes so that Answers can write them to the Android log.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class AnswersEvent {
  private final String name;
  private final Map<String, Object> attributes = new LinkedHashMap<>();

  AnswersEvent(String name) {
    this.name = name;
  }

  void put(String key, Object value) {
    attributes.put(key, value);
  }

  /**
   * Stores any attribute; the library limits lengths and attribute count.
   */
  public void putCustomAttribute(String key, String value) {
    put(key, value);
  }

  public void putCustomAttribute(String key, Number value) {
    put(key, value);
  }

  @Override
  public String toString() {
    return name + " " + attributes;
  }
}
