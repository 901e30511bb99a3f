package com.bellelor.wrt.validator.html;

import java.util.regex.Pattern;

/**
 * Space separated lists are sequences of characters delimited by
 * {@link Character#isWhitespace(char) whitespace}.
 *
 * {@link AbstractSeparatedList}
 */
public class SpaceSeparatedList {

	/**
	 * Pattern to separate a Space Separated list into elements.
	 */
	private static Pattern				separatorPattern = Pattern.compile("\\s+");
	/**
	 * \s matches only ASCII space, tab, newline, vertical tab, form feed and carriage return. This
	 * is narrower than Character.isWhitespace.
	 */
	private static AbstractSeparatedList	splitter	= new AbstractSeparatedList() {

															@Override
															protected Pattern getSeparatorPattern() {
																return separatorPattern;
															}

														};
	/**
	 * Split specified String.
	 *
	 * @param list
	 *            Space Separated String to split.
	 * @return Split list of entries as String[].
	 */
	public static String[] split(CharSequence list) {
		// Leading whitespace yields an empty first entry, so " a b" gives "", "a", "b".
		return splitter.split(list);
	}

	/**
	 * Determine if specified String contains the specified element.
	 *
	 * @param list
	 *            Space Separated String to search.
	 * @param element
	 * @param ignoreCase
	 *            should case differences be ignored.
	 * @return <code>true</code> if <code>list</code> contains
	 *         <code>element</code>.
	 */
	public static boolean contains(String list, String element,
			boolean ignoreCase) {
		// Entries must match the full element length, so "ab" is not found in "abc d".
		return splitter.contains(list, element, ignoreCase);
	}
}
