/*
 * Iterator that also reports the current cell's index and position.
 */
package com.dalleno.board;

import java.util.Iterator;

public interface GridIterator extends Iterator
{
    int index();
    Point2 position();
}
