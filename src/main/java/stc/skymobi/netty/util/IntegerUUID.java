/*
 * Hands out increasing int ids from one process-wide atomic counter. main stress-tests it: ten
 * pool threads each draw ids until one reaches 10000, failing if an id already sits in a shared
 * synchronized list, then print total elapsed milliseconds.
 */
package stc.skymobi.netty.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class IntegerUUID {

  /**
   * Public and mutable, so any code can reset or advance it; the first id returned is 1, and past
   * Integer.MAX_VALUE the increment wraps to negative values.
   */
  public static AtomicInteger uuid = new AtomicInteger();

  public static int nextUUID() {
    return uuid.incrementAndGet();
  }

  public static void main(String[] args) throws InterruptedException,
      ExecutionException {
    int threads = 10;

    ExecutorService workers = Executors.newFixedThreadPool(threads);
    CompletionService service = new ExecutorCompletionService(workers);
    long start = System.currentTimeMillis();
    final List list = Collections.synchronizedList(new ArrayList());
    for (int i = 0; i < threads; i++) {
      service.submit(new Callable() {

        @Override
        public Object call() {
          long begin = System.currentTimeMillis();

          int id;
          while ((id = nextUUID()) < 10000) {
            // contains scans the list linearly, so each check costs time proportional to the ids
            // gathered so far, which dominates the measured time.
            if (list.contains(id)) {
              throw new RuntimeException("not thread safe!");
            }
            list.add(id);
          }

          return System.currentTimeMillis() - begin;
        }
      });
    }

    // take().get() blocks until each task ends and rethrows a task's RuntimeException wrapped in
    // ExecutionException.
    for (int i = 0; i < threads; i++) {
      service.take().get();
    }

    System.out.println(System.currentTimeMillis() - start);
    workers.shutdown();
  }

}
