/*
 * Stand-in for Google Play services tasks (com.google.android.gms:play-services-tasks), used with the location
 * stand-in: a task that is already complete when it is handed out.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
