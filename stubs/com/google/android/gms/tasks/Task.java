// Stand-in for Google Play services' Task: here always complete, holding its result.
package com.google.android.gms.tasks;

public class Task<TResult> {
    final TResult result;

    Task(TResult result) {
        this.result = result;
    }
}
