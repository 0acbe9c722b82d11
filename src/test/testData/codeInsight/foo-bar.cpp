int fooBar() {
  return 1;
}
