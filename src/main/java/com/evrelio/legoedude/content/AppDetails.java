package com.evrelio.legoedude.content;

import com.evrelio.legoedude.helper.IssueAdapter;
import com.evrelio.legoedude.helper.ThumbQueue;

import java.util.HashMap;

/**
 * The app's shared state.
 */
public class AppDetails {
	/** True from the app's start until its first read of the feed has ended. */
	public static boolean firstLoad = true;
	public static Publication currentPublication;
	public static Issue currentIssue;
	/**
	 * Replaced whole by each successful feed read and kept as it is when a read fails.
	 */
	public static HashMap<String, Publication> publicationMap = new HashMap<String, Publication>();
	public static IssueAdapter issueAdapter;
	public static ThumbQueue thumbQ;
	/**
	 * Toggled by the options menu; while it is set, grid taps delete issues.
	 */
	public static boolean editMode = false;
	public static boolean isTablet = false;
	public static boolean is7inchTablet = false;
	public static boolean isKindle = false;
}
