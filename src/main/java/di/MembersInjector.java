package di;

/**
 * Fills the injectable fields of an instance that was created elsewhere.
 */
public interface MembersInjector<T> {
  void injectMembers(T instance);
}
