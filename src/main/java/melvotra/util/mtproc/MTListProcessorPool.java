package melvotra.util.mtproc;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps worker threads for {@link MTProcessor}, reused between calls. The worker at position i runs as thread id i.
 */
public class MTListProcessorPool {

  private final List<MTListProcessorThread> d_threads = new ArrayList<>();

  public synchronized List<MTListProcessorThread> getThreads(int n) {
    while (d_threads.size() < n) {
      d_threads.add(new MTListProcessorThread(d_threads.size()));
    }
    return new ArrayList<>(d_threads.subList(0, n));
  }
}
