/*
 * Reports whether the first issue's date falls strictly before the second's.
 */
package com.evrelio.legoedude.helper;

import com.evrelio.legoedude.content.Issue;

public class CustomComparator
{
	public boolean compare(Issue o1, Issue o2) {
        return o1.date.before(o2.date);
    }
}
