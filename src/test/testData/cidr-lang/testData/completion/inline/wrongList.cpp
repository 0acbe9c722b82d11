int count;
int counter;
int a = cou/*counter*/;
