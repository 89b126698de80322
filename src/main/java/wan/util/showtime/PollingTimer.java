package wan.util.showtime;

/**
 * Runs its task on its own thread every interval ms, the first time one interval after start,
 * until stopped. While paused the thread waits without running the task.
 */
public class PollingTimer extends Thread {
	volatile int interval;
	private final Runnable task;
	private boolean paused = false;
	private boolean stopped = false;

	public PollingTimer(Runnable task, int interval) {
		this.task = task;
		this.interval = interval;
		setDaemon(true);
	}

	@Override
	public void run() {
		while (true) {
			synchronized (this) {
				try {
					wait(interval);
					while (paused && !stopped) {
						wait();
					}
				} catch (InterruptedException e) {
					return;
				}
				if (stopped) {
					return;
				}
			}
			task.run();
		}
	}

	public synchronized void pauseTimer() {
		paused = true;
	}

	public synchronized void resumeTimer() {
		if (paused) {
			paused = false;
			notifyAll();
		}
	}

	public synchronized void stopTimer() {
		stopped = true;
		notifyAll();
	}
}
