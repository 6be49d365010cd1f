package di;

/**
 * A value that is computed on the first get() and returned unchanged afterwards.
 */
public interface Lazy<T> {
  T get();
}
