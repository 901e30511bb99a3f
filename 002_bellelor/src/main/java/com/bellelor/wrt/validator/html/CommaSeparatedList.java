package com.bellelor.wrt.validator.html;

import java.util.regex.Pattern;

/**
 * Comma separated lists are sequences of characters delimited by commas (","
 * character). Spaces before and after a commas in the list are discarded.
 *
 * {@link AbstractSeparatedList}
 */
public class CommaSeparatedList {

	/**
	 * Pattern to separate a Comma Separated list into elements.
	 */
	private static Pattern				separatorPattern = Pattern.compile("[,\\s]+");

	/**
	 * This class delegates to an anonymous subclass rather than extending AbstractSeparatedList.
	 * The Pattern is immutable, so one instance serves every call, and each call creates its own
	 * Matcher.
	 */
	private static AbstractSeparatedList	splitter	 = new AbstractSeparatedList() {

															@Override
															protected Pattern getSeparatorPattern() {
																return separatorPattern;
															}

														};

	/**
	 * Split specified String.
	 *
	 * @param list
	 *            Comma Separated String to split.
	 * @return Split list of entries as String[].
	 */
	public static String[] split(CharSequence list) {
		// Any run of commas and whitespace is a single separator. So "a,,b" gives "a" and "b" with
		// no empty entry between them, and "a b" also gives two entries.
		return splitter.split(list);
	}

	/**
	 * Determine if specified String contains the specified element.
	 *
	 * @param list
	 *            Comma Separated String to search.
	 * @param element
	 * @param ignoreCase
	 *            should case differences be ignored.
	 * @return <code>true</code> if <code>list</code> contains
	 *         <code>element</code>.
	 */
	public static boolean contains(String list, String element,
			boolean ignoreCase) {
		// Null list returns false; null element with a non-null list returns true.
		return splitter.contains(list, element, ignoreCase);
	}

	/**
	 * Determine if the specified String contains any of the elements specified.
	 *
	 * @param list
	 *            Comma Separated String to search.
	 * @param elements
	 *            to search for in list.
	 * @param ignoreCase
	 *            should case differences be ignored.
	 * @return <code>true</code> if <code>list</code> contains any of the
	 *         <code>elements</code>.
	 */
	public static boolean containsAny(String list, String elements[],
			boolean ignoreCase) {
		// Entries must match an element over their full length; partial matches do not count.
		return splitter.containsAny(list, elements, ignoreCase);
	}
}
