/*
 * Runs a caller-supplied action over every element of a list, using the calling thread plus worker
 * threads taken from the pool, and blocks until all of them have finished. Each process call
 * resets the shared index, guided offset and schedule stored on the processor. It then builds one
 * Runner that every thread shares. The schedule decides how the list is split: DYNAMIC hands out
 * one index at a time from an atomic counter, GUIDED hands out shrinking chunks under a lock, and
 * STATIC gives each thread a fixed contiguous range. Because that state lives on the processor,
 * calls must not overlap.
 */
package melvotra.util.mtproc;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * This class serves as a generic driver for performing processing on a list of
 * items, e.g. {@code List<File>} using multiple threads. It is expected that
 * only one master thread will be using an instance at a time, but numerous
 * sequences of processing calls may be issued sequentially if desired.
 */
public class MTProcessor {

  /** Processing modes for this processor. */
  public enum Schedule { DYNAMIC, GUIDED, STATIC}
  
  private final int d_numThreads;
  private final Object d_guidedLock;
  /**
   * Next index to hand out under DYNAMIC scheduling; it is shared by all threads of one call and
   * reset to 0 at the start of each call.
   */
  private final AtomicInteger d_ix;
  
  private Schedule d_defSchedule;
  /**
   * Schedule of the call in progress, read by the Runner on every thread.
   */
  private Schedule d_schedule;
  /**
   * Start of the next unclaimed chunk under GUIDED scheduling, read and advanced only while
   * holding d_guidedLock.
   */
  private int d_guidedOffset;
  
  private final MTListProcessorPool d_mtlpPool;

  
  public MTProcessor(int maxNumThreads, Schedule defSchedule, MTListProcessorPool mtlpPool) {
    d_numThreads = maxNumThreads;
    d_guidedLock = new Object();
    d_ix = new AtomicInteger();
    d_defSchedule = defSchedule;
    d_mtlpPool = mtlpPool;
  }
  
  public int getNumThreads() {
    return d_numThreads;
  }
  
  public Schedule getDefaultSchedule() {
    return d_defSchedule;
  }
  
  public <T> void process(List<? extends T> items, Consumer<T> proc) throws ExecutionException {
    process(d_defSchedule, items, proc);
  }
    
  public <T> void process(List<? extends T> items, Predicate<T> filter, Consumer<T> proc) throws ExecutionException {
    process(d_defSchedule, items, filter, proc);
  }
  
  public <T> void process(Schedule schedule, List<? extends T> items, Consumer<T> proc) throws ExecutionException {
    // The Consumer overloads wrap the action in an IProc that ignores the thread id and the index.
    process(items, (o,type,ix) -> proc.accept(o), schedule);
  }
  
  public <T> void process(Schedule schedule, List<? extends T> items, Predicate<T> filter, Consumer<T> proc) throws ExecutionException {
    process(items, (o,type,ix) -> { if(filter.test(o)) proc.accept(o); }, schedule);
  }
  
  public <T> void process(List<T> items, IProc<T> proc) throws ExecutionException {
    process(items, proc, d_defSchedule);
  }
  
  public <T> void process(List<? extends T> items, IProc<T> proc, Schedule schedule) throws ExecutionException {

    if(items.isEmpty()) {
      return;
    }
    
    // Reset the per-call state so that a second call starts again from the list's first element.
    d_ix.set(0);
    d_guidedOffset = 0;
    d_schedule = schedule;
    
    // No more threads than items, so 3 items with 8 allowed threads uses 3; the pool supplies one
    // fewer because the caller acts as the last worker.
    int numThreads = Math.min(items.size(), d_numThreads);
    List<MTListProcessorThread> threads = d_mtlpPool.getThreads(numThreads-1);    
    // Each thread, including the caller, counts down once when it finishes, whether or not it
    // failed.
    CountDownLatch countDown = new CountDownLatch(numThreads);
    
    MTProcessor.Runner<T> runner = new MTProcessor.Runner<>(this, items, proc, countDown, numThreads);
    
    for (int i = 0; i < numThreads-1; i++) {
      MTListProcessorThread mtlpThread = threads.get(i);
      mtlpThread.run(runner);
    }
    
    // the calling thread takes the last share of the work
    runner.run(numThreads-1);
    
    // the workers must be done before returning: wait on through an interrupt, then keep it for the caller
    boolean interrupted = false;
    while (countDown.getCount() > 0) {
      try{ countDown.await(); } catch (InterruptedException ex) { ex.printStackTrace(); interrupted = true; }
    }
    if (interrupted) Thread.currentThread().interrupt();
    
    // Only the first throwable caught on any thread is reported; later ones from other threads are
    // dropped.
    if (runner.d_caughtException != null) { 
      throw new ExecutionException(runner.d_caughtException);
    }
  }

  protected int[] getNextProcParams(int threadNum) {
    
    switch (d_schedule) {
      
      case DYNAMIC: {
        return new int[] {d_ix.getAndIncrement(),1};
      }
      
      default:
        return null;
    }
  }

  protected static class Runner<T> implements MTListProcessorThread.IRunner {
    private final MTProcessor d_mtlp;
    private final List<? extends T> d_list;
    private final IProc<T> d_currProc;
    private final int d_numThreads;
    
    private Throwable d_caughtException = null;
    
    private CountDownLatch d_countDown;
    
    public Runner(MTProcessor mtlp, List<? extends T> list, IProc<T> proc, CountDownLatch countDown, int numThreads) {
      d_mtlp = mtlp;
      d_list = list;
      d_currProc = proc;
      d_numThreads = numThreads;
      d_countDown = countDown;
    }

    @Override
    public void run(int threadId) {
      
      try {
        process(threadId);
      } catch (Throwable t) {
        // Several threads can fail at once, so the first-writer check is synchronized on the
        // shared Runner.
        synchronized (this) {
          if (d_caughtException == null)
            d_caughtException = t;
        }
      }
      
      // This is reached even after a failure, so the caller's wait always ends.
      d_countDown.countDown();
    }
    
    protected void process(int threadNum) {
      List<? extends T> buffer = d_list;
      int listSize = d_list.size();
      int numThreads = d_numThreads;
      AtomicInteger nextIx = d_mtlp.d_ix;
      Object guidedLock = d_mtlp.d_guidedLock;
      
      switch(d_mtlp.d_schedule) {
        
        case DYNAMIC: {
          int ix;
          
          while (true) {
            
            // Each index is claimed by exactly one thread; once the counter passes the end, every
            // thread stops and the counter is left beyond the size.
            ix = nextIx.getAndIncrement();
            
            if (ix >= listSize)
              break;
            
            d_currProc.process(buffer.get(ix), threadNum, ix);
          }
          
          break;
        }
        
        case GUIDED: {
          
          while (true) {
            
            int offset;
            int remaining;
            int count;
            
            synchronized (guidedLock) {
              offset = d_mtlp.d_guidedOffset;
              remaining = listSize - offset;
              
              // Integer division won't work here because .5 would become 0 and then no one
              // would do work; 1 iteration would always be left for last thread
              count = (int)Math.ceil((double)remaining / numThreads);
              
              assert (remaining == 0 || count <= remaining);
              
              // The chunk is claimed before the lock is released. With 10 items and 3 threads,
              // successive claims are 4, 2, 2, 1 and 1; then remaining reaches 0 and every thread
              // leaves the loop.
              d_mtlp.d_guidedOffset += count;
            }
            
            // Threads that see remaining 0 add a zero count, so the offset stays at the list size.
            if (remaining == 0)
              break;
            
            int end = offset + count;
            
            for (int i = offset; i < end; i++) {
              d_currProc.process(buffer.get(i), threadNum, i);
            }
          }
          
          break;
        }
        
        case STATIC: {
          
          // STATIC needs no shared state, and the first "remaining" threads get one extra item
          // each. For 10 items over 3 threads, thread 0 takes 0 to 3, thread 1 takes 4 to 6 and
          // thread 2 takes 7 to 9.
          int count = listSize/numThreads; // division really means floor here
          int remaining = listSize%numThreads; // remaining integers out of
                                               // given range
          
          if (threadNum < remaining) {
            count++;
          }
          
          // Threads below remaining each hold count+1 items, so their offset is simply
          // count*threadNum; later threads are shifted by all the extra items given out before
          // them.
          int offset = count*threadNum;
          if (threadNum >= remaining) {
            offset += remaining;
          }
          
          int end = offset+count;
          
          for (int i = offset; i < end; i++) {
            d_currProc.process(buffer.get(i), threadNum, i);
          }
          
          break;
        }
        
        default:
          break;
      }
    }    
  }
  
  public static interface IProc<T> {
    /**
     * Called once per element with the worker's thread number and the element's index in the list.
     */
    public void process(T item, int threadId, int ix);
  }
}
