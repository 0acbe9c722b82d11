// @FILE_FOO
int func(int x) {
  return x + 1; // @LINE_FUNC_BEGINNING
}
