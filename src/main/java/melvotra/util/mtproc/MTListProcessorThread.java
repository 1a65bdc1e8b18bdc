package melvotra.util.mtproc;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A daemon worker of an {@link MTListProcessorPool}: runs each runner handed to it as its own thread id, then waits
 * for the next.
 */
public class MTListProcessorThread {

  public static interface IRunner {
    public void run(int threadId);
  }

  private final BlockingQueue<IRunner> d_runners = new LinkedBlockingQueue<>();

  /**
   * The thread starts here; as a daemon it does not keep the JVM running.
   */
  public MTListProcessorThread(int threadId) {
    Thread thread = new Thread(() -> {
      while (true) {
        try {
          // take blocks until a runner is queued, so runners run one at a time, in the order
          // added.
          d_runners.take().run(threadId);
        } catch (InterruptedException ex) {
          // Interruption is the only way this loop ends.
          return;
        } catch (Throwable t) {
          // report it as an uncaught throwable, but keep the worker for the next runner
          Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
        }
      }
    }, "MTListProcessor-" + threadId);
    thread.setDaemon(true);
    thread.start();
  }

  /** Hands the runner to this worker, which runs it on its own thread. */
  public void run(IRunner runner) {
    // The queue is unbounded, so add never blocks; the runner runs later on the worker.
    d_runners.add(runner);
  }
}
