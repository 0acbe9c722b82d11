int count;
//>>
int x = cou<caret>;
//count ^ count => ENTER
int x = count<caret>;
//count ^ count => ENTER
int x = count<caret>;
//<<
