// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.testFramework;

import com.intellij.util.concurrency.ThreadingAssertions;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class PlatformTestUtil {
  public static String loadFileText(String path) throws IOException {
    return Files.readString(Path.of(path));
  }

  /** The system event queue, replaced once by one whose pending events can be dispatched from the event dispatch thread. */
  private static final class PumpingQueue extends EventQueue {
    void dispatchPending() throws InterruptedException {
      while (peekEvent() != null) {
        AWTEvent event = getNextEvent();
        dispatchEvent(event);
      }
    }
  }

  private static PumpingQueue ourQueue;

  private static synchronized PumpingQueue queue() {
    if (ourQueue == null) {
      ourQueue = new PumpingQueue();
      Toolkit.getDefaultToolkit().getSystemEventQueue().push(ourQueue);
    }
    return ourQueue;
  }

  /** The stand-in's queue holds invocation events only, so this dispatches the same. */
  public static void dispatchAllEventsInIdeEventQueue() {
    dispatchAllInvocationEventsInIdeEventQueue();
  }

  /** Dispatches every event waiting in the queue; on the event dispatch thread only. */
  public static void dispatchAllInvocationEventsInIdeEventQueue() {
    ThreadingAssertions.assertEventDispatchThread();
    try {
      queue().dispatchPending();
    }
    catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }
}
