// @FILE_MAIN
int func(int x);

int main() {
  int x = 1; // @LINE_MAIN_BEGINNING
  return func(x); // @LINE_MAIN_FUNC_CALL
}
