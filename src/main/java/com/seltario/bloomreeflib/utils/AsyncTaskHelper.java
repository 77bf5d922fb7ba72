package com.seltario.bloomreeflib.utils;

import com.seltario.bloomreeflib.interfaces.Interfaces;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@SuppressWarnings("ALL")
public class AsyncTaskHelper {

	/**
	 * Each call builds its own five-thread pool for one task, shut down so that its thread ends with
	 * the task. A maxRetry of 0 or less keeps the task's current retry limit.
	 */
	public void execute(String url, JSONObject jsonObject, String tag,
			int maxRetry, boolean httpPost, boolean needToken,
			final Interfaces.CoreAsyncTaskListener listener)
	{
		final CoreAsyncTask coreAsyncTask = new CoreAsyncTask(url, jsonObject,
				tag, maxRetry, httpPost, needToken, listener);

		ExecutorService executor = Executors.newFixedThreadPool(5);
		coreAsyncTask.executeOnExecutor(executor);
		executor.shutdown();
	}
}
