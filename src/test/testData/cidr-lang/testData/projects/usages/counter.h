extern int /*!counter inMain wrong*/counter;
