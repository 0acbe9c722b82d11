// The file of the debug project's standard-library scenarios (@FILE_STL). The debug program here runs none of them: it
// ends at once on an argument it does not know, so the suites' tests of these scenarios end without a stop.
