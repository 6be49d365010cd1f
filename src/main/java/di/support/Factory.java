package di.support;

import javax.inject.Provider;

/**
 * A provider that builds its value from a module.
 */
public interface Factory<T> extends Provider<T> {
}
