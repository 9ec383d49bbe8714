package net.welnebex.android.service;

/**
 * The states a WelneBexAsyncTask passes through.
 */
public enum WelneBexAsyncTaskStatus {
	StateNotStarted, StateLoading, StateFinished, StateCancelled
}
