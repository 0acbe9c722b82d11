int count, counter, total, totals, value;
int a = cou/*count counter*/;
int b = tot/*totals !W*/;
int c = va/*count !!*/;
int d = tota;/*total totals !<-1*/
/* not an assertion !COMMENT */
