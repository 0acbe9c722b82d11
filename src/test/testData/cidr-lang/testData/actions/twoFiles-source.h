int *p = <caret>NULL;
