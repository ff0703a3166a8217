// Stand-in for SwipyRefreshLayout's direction enum (com.omadahealth.github.swipyrefreshlayout.library):
// which edge a refresh was pulled from.
package com.omadahealth.github.swipyrefreshlayout.library;

public enum SwipyRefreshLayoutDirection { TOP, BOTTOM }
