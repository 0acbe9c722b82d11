#include "counter.h"

void /*wrong*/reset() {
  /*counter*/counter = 0;
}
