package net.dradebex.android.forumrunner.utils.http;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Runs the queued connections off the UI thread, first in first out,
 * at most MAX_CONNECTIONS at a time.
 */
public class ConnectionManager {
	public static final int MAX_CONNECTIONS = 3;

	private static ConnectionManager instance;

	private LinkedList<Runnable> queue = new LinkedList<Runnable>();
	private ArrayList<Runnable> active = new ArrayList<Runnable>();

	public static synchronized ConnectionManager getInstance() {
		if (instance == null) {
			instance = new ConnectionManager();
		}

		return instance;
	}

	public synchronized void push(Runnable runnable) {
		queue.add(runnable);

		if (active.size() < MAX_CONNECTIONS) {
			startNext();
		}
	}

	public synchronized void didComplete(Runnable runnable) {
		if (active.remove(runnable)) {
			startNext();
		}
	}

	private void startNext() {
		if (queue.isEmpty()) {
			return;
		}

		final Runnable next = queue.removeFirst();
		active.add(next);

		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					next.run();
				} finally {
					// frees the slot if the job ended without reporting
					didComplete(next);
				}
			}
		}, "ConnectionManager");
		thread.start();
	}
}
