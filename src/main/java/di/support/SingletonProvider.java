/*
 * Caches the first value a delegate provider returns and hands it out on every later get, usable
 * as a Provider or a Lazy. Double-checked locking on a volatile field lets reads skip the lock
 * once the value is set.
 */
package di.support;

import dagger.Lazy;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class SingletonProvider<T> implements Provider<T>, Lazy<T> {

  /** Marker for a value that has not been computed yet. */
  private static final Object UNINITIALIZED = new Object();

  private volatile Object value = UNINITIALIZED;

  // provider holder will be 'null' once 'value' is set
  private volatile Provider<T> delegate;

  private SingletonProvider(Provider<T> delegate) {
    this.delegate = delegate;
  }

  public static <T> Provider<T> scoped(Provider<T> provider) {
    Preconditions.checkNotNull(provider);
    // An already-scoped provider is returned as is, so scoping twice adds no second cache layer.
    if (provider instanceof SingletonProvider) {
      return provider;
    }
    return new SingletonProvider<T>(provider);
  }

  @SuppressWarnings("unchecked")
  @Override
  public T get() {
    Object local = value;
    if (local == UNINITIALIZED) {
      synchronized (this) {
        local = value;
        if (local == UNINITIALIZED) {
          // If delegate.get throws, value stays UNINITIALIZED and delegate is kept, so the next
          // call tries again.
          local = delegate.get();
          Object current = value;
          // The lock is reentrant, so a delegate that calls back into this get on the same thread
          // may already have stored a value. The same object is accepted; a different one throws.
          if (current != UNINITIALIZED && current != local) {
            throw new IllegalStateException(
                "Scoped provider was invoked recursively returning different results: "
                    + current
                    + " & "
                    + local);
          }
          value = local;
          // Drop the delegate once the value is set
          delegate = null;
        }
      }
    }
    return (T) local;
  }
}
