/* Stand-in for Android's desugared j$.util.Optional: wraps java.util.Optional. */
package j$.util;

public final class Optional<T> {
    private final java.util.Optional<T> delegate;

    private Optional(java.util.Optional<T> delegate) {
        this.delegate = delegate;
    }

    public static <T> Optional<T> ofNullable(T value) {
        return new Optional<>(java.util.Optional.ofNullable(value));
    }

    public boolean isPresent() {
        return delegate.isPresent();
    }

    public T get() {
        return delegate.get();
    }
}
