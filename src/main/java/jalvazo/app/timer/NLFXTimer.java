/*
 * A lazily created singleton whose start launches one background thread. Later calls to start do
 * nothing, and the thread ends if it is interrupted.
 */
package jalvazo.app.timer;

import java.time.LocalDateTime;

// writes the time into the log (System.out) at regular intervals while the program runs
public final class NLFXTimer {

	/**
	 * 10 × 60 × 1000 ms, which is ten minutes between log lines.
	 */
	private static final long INTERVAL = 10L * 60L * 1000L;

	private static NLFXTimer instance = null;

	public static synchronized NLFXTimer getInstance() {
		if (instance == null) {
			instance = new NLFXTimer();
		}
		return instance;
	}

	private Thread thread;

	private NLFXTimer() {
		this.thread = null;
	}

	public synchronized void start() {
		if (this.thread != null) {
			return;
		}

		this.thread = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(INTERVAL);

				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}

				System.out.println(new StringBuilder(">>> Running NanoLabo [").append(LocalDateTime.now()).append("]").toString());
			}
		});

		// A daemon thread, so it never keeps the JVM alive at exit.
		this.thread.setDaemon(true);
		this.thread.start();
	}
}
