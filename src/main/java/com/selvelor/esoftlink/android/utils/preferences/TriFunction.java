/*
 * Three-argument function type with a result, used wherever a lambda taking three values must be
 * passed as one object.
 */
package com.selvelor.esoftlink.android.utils.preferences;

/**
 * A function of three arguments, such as the preference getters and setters
 * (context, key, value) given to {@link PreferenceManager}.
 *
 * @param <A> type of the first argument
 * @param <B> type of the second argument
 * @param <C> type of the third argument
 * @param <R> type of the result
 */
@FunctionalInterface
public interface TriFunction<A, B, C, R> {

    R apply(A a, B b, C c);
}
