package com.selvelor.esoftlink.android.utils.interfaces;

public interface BiFunction<U, I, O> {

    O apply(U u, I i);

}
