// Stand-in for Play services' Task (not served here): an already completed task; a listener added
// to it is called at once.
package com.google.android.gms.tasks;

public class Task<T> {
  private final boolean successful;

  public Task(boolean successful) {
    this.successful = successful;
  }

  public boolean isSuccessful() {
    return successful;
  }

  public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
    // The library instead posts the call to the main thread.
    listener.onComplete(this);
    return this;
  }
}
