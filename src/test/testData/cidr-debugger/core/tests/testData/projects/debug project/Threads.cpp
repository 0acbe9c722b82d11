// The threads of the debug project (@FILE_THREADS). "fork_thread" runs forked_thread_func in a second thread and waits for it.
#include <thread>

static int forked_thread_func(int thread_param) {
  int local = thread_param * 2;
  return local + 1; // @LINE_THREAD_FUNC_INNER
}

int fork_thread() {
  std::thread thread(forked_thread_func, 21);
  thread.join();
  return 0;
}
