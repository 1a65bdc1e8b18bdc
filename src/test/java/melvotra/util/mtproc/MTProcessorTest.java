/*
 * Tests MTProcessor running a list of 1001 integers on worker threads. Every schedule must hand
 * each item to the callback exactly once, together with its index. A filter skips items. An
 * exception from the callback comes back as the cause of an ExecutionException, and the processor
 * still works in later runs. A pool thread keeps serving after a runner throws.
 */
package melvotra.util.mtproc;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class MTProcessorTest {

  /**
   * Each item equals its own index, which the callback checks.
   */
  final List<Integer> items = IntStream.range(0, 1001).boxed().collect(Collectors.toList());

  @Test
  void everyScheduleProcessesEachItemOnce() throws Exception {
    // Three threads with DYNAMIC as the default. Each call below passes its own schedule to the
    // same processor.
    MTProcessor proc = new MTProcessor(3, MTProcessor.Schedule.DYNAMIC, new MTListProcessorPool());
    for (MTProcessor.Schedule schedule : MTProcessor.Schedule.values()) {
      AtomicIntegerArray counts = new AtomicIntegerArray(items.size());
      AtomicIntegerArray perThread = new AtomicIntegerArray(3);
      proc.process(items, (MTProcessor.IProc<Integer>) (item, threadId, ix) -> {
        assertEquals(item.intValue(), ix);
        counts.incrementAndGet(item);
        // Thread ids index a three-slot array, so they must be 0 to 2.
        perThread.incrementAndGet(threadId);
      }, schedule);
      for (int i = 0; i < items.size(); i++) {
        assertEquals(1, counts.get(i), schedule + " item " + i);
      }
      if (schedule == MTProcessor.Schedule.STATIC) {
        // STATIC splits 1001 items as 334, 334 and 333, so the remainder of two goes to the first
        // threads.
        assertEquals(334, perThread.get(0));
        assertEquals(333, perThread.get(2));
      }
    }
  }

  @Test
  void filterSkipsAndErrorsComeBack() throws Exception {
    MTProcessor proc = new MTProcessor(2, MTProcessor.Schedule.GUIDED, new MTListProcessorPool());
    AtomicIntegerArray counts = new AtomicIntegerArray(items.size());
    // Only items passing the filter, the even ones, reach the callback.
    proc.process(items, i -> i % 2 == 0, i -> counts.incrementAndGet(i));
    for (int i = 0; i < items.size(); i++) {
      assertEquals(i % 2 == 0 ? 1 : 0, counts.get(i));
    }

    // Item 500 throws, and the test expects that exception as the cause.
    ExecutionException ex = assertThrows(ExecutionException.class,
        () -> proc.process(items, i -> { if (i == 500) throw new IllegalStateException("bad"); }));
    assertEquals("bad", ex.getCause().getMessage());

    AtomicIntegerArray again = new AtomicIntegerArray(items.size());
    // The same processor still handles the whole list after the failure.
    proc.process(MTProcessor.Schedule.STATIC, items, i -> again.incrementAndGet(i));
    assertEquals(1, again.get(1000));
  }

  @Test
  void workerOutlivesAFailingRunner() throws Exception {
    MTListProcessorThread worker = new MTListProcessorPool().getThreads(1).get(0);
    CountDownLatch ran = new CountDownLatch(1);
    // The first runner throws; the same worker must still run the second, which the latch detects
    // within five seconds.
    worker.run(id -> { throw new IllegalStateException("runner failed"); });
    worker.run(id -> ran.countDown());
    assertTrue(ran.await(5, TimeUnit.SECONDS));
  }
}
