// Stand-in for Play services' OnCompleteListener; the parameter is a raw Task so the app's overrides taking Task<*> or Task<Any> match.
package com.google.android.gms.tasks;

@SuppressWarnings("rawtypes")
public interface OnCompleteListener<TResult> {
    void onComplete(Task task);
}
