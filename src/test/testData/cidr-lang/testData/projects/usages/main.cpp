#include "counter.h"

int /*counter inMain*/counter = 0;

int main() {
  /*counter inMain*/counter++;
  /*@keyword*/return /*?counter inMain*/counter;
}
