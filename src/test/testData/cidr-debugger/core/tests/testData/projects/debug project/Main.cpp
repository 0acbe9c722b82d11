// The program of the debug project (@FILE_MAIN). Its first argument says what it does:
// "printArgs" prints its arguments numbered from 1, "exit N" ends with exit code N, "loop" runs until it is ended;
// "fork_thread" is in Threads.cpp.
#include <cstdio>
#include <cstdlib>
#include <cstring>
#include <unistd.h>

int fork_thread();

int main(int argc, char *argv[]) {
  const char *mode = argc > 1 ? argv[1] : ""; // @LINE_MAIN_BEGINNING
  if (strcmp(mode, "printArgs") == 0) {
    for (int i = 1; i < argc; i++) printf("%d: %s\n", i, argv[i]);
  }
  else if (strcmp(mode, "exit") == 0) {
    return atoi(argv[2]);
  }
  else if (strcmp(mode, "fork_thread") == 0) {
    return fork_thread();
  }
  else if (strcmp(mode, "loop") == 0) {
    while (true) {
      sleep(1); // @LINE_MAIN_INSIDE_LOOP
    }
  }
  return 0;
}
