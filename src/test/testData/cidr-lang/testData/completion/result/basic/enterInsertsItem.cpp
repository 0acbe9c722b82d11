int count;
int counter;
//>>
int x = cou<caret>;
//count counter ^ counter => ENTER
int x = counter<caret>;
//<<
