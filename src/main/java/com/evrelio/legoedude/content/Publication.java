/*
 * Holds one publication's issues, sorted by date, together with a map from issue title to issue.
 * The constructor sorts the caller's list in place and keeps that same list.
 */
package com.evrelio.legoedude.content;

import com.evrelio.legoedude.helper.CustomComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * A publication and its issues, the list ordered newest first.
 */
public class Publication {
	public String title;
	private final HashMap<String, Issue> issueMap = new HashMap<String, Issue>();
	private final ArrayList<Issue> issueList;

	public Publication(String title, ArrayList<Issue> issues) {
		this.title = title;
		final CustomComparator comparator = new CustomComparator();
		// The boolean comparator is turned into an int: -1 when compare(b, a) holds, 1 when
		// compare(a, b) holds, otherwise 0. Ties keep their order, because the sort is stable.
		Collections.sort(issues, new Comparator<Issue>() {
			@Override
			public int compare(Issue a, Issue b) {
				return comparator.compare(b, a) ? -1 : (comparator.compare(a, b) ? 1 : 0);
			}
		});
		for (Issue issue : issues) {
			issueMap.put(issue.title, issue);
		}
		this.issueList = issues;
	}

	public HashMap<String, Issue> getIssueMap() {
		return issueMap;
	}

	public ArrayList<Issue> getIssueList() {
		return issueList;
	}
}
