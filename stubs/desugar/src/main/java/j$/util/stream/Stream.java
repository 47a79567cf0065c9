/* Stand-in for Android's desugared j$.util.stream.Stream: wraps java.util.stream.Stream. */
package j$.util.stream;

import j$.util.Optional;
import j$.util.function.Predicate;

public final class Stream<T> {
    private final java.util.stream.Stream<T> delegate;

    public Stream(java.util.stream.Stream<T> delegate) {
        this.delegate = delegate;
    }

    public Stream<T> filter(Predicate<? super T> predicate) {
        return new Stream<>(delegate.filter(predicate::test));
    }

    public Optional<T> findAny() {
        return Optional.ofNullable(delegate.findAny().orElse(null));
    }

    public long count() {
        return delegate.count();
    }
}
