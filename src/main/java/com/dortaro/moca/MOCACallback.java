package com.dortaro.moca;

/**
 * Result callback of an asynchronous SDK operation.
 */
public interface MOCACallback<T> {

    void success(T result);

    void failure(MOCAException e);
}
