/* Stand-in for Android's desugared j$.util.function.Predicate. */
package j$.util.function;

public interface Predicate<T> {
    boolean test(T t);
}
