int main() {
  int marker = 0;
  return marker;
}
