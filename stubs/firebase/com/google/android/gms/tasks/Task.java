/*
 * Stand-in (stubs/) for Google Play services' Task, which these machines can't have: the result of
 * one asynchronous call, which Tasks.await waits for.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.CompletableFuture;

public class Task<TResult> {

    final CompletableFuture<TResult> result = new CompletableFuture<>();
}
