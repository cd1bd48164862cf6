/*
 * Reports a praise request's result, with the count on success.
 */
package com.kk.poem.praise;

public interface PraiseCallback {
    void onSuccess(int action, int praiseCount);

    void onFailure(int action);
}
