int main() {
//>>
  int x = <caret>;
//42
  int x = 42<caret>;
//7
  int x = 8<caret>;
//<<
}
