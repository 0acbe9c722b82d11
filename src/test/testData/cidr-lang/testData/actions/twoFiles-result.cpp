int q = 0;
