package com.bellelor.wrt.validator.html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base Class of List Separator Pattern such as
 * Space Separated Lists which is a sequence of characters delimited by
 * {@link Character#isWhitespace(char) whitespace}
 * or Comma Separated Lists which are sequences of characters delimited by commas
 * ("," character).
 *
 * @see SpaceSeparatedList
 * @see CommaSeparatedList
 */
public abstract class AbstractSeparatedList {

	/**
	 * An empty String array used to represent empty lists.
	 */
	protected static String[]	emptyList	= new String[0];

	/**
	 * Get the pattern that separates entries in the list.
	 *
	 * @return a compiled Pattern that separates entries in the list.
	 */
	protected abstract Pattern getSeparatorPattern();

	/**
	 * Split specified String.
	 *
	 * @param list
	 *            Separated String to split.
	 * @return Split list of entries as String[].
	 */
	public String[] split(CharSequence list) {
		// Pattern.split keeps a leading empty entry when the list starts with a separator, so " a
		// b" gives "", "a", "b"; trailing empty entries are dropped, and "" gives one empty entry.
		if (list != null) {
			return getSeparatorPattern().split(list);
		}
		// A null list yields the shared zero-length array, never null.
		return emptyList;
	}

	/**
	 * Determine if specified String contains the specified element.
	 *
	 * @param list
	 *            Separated String to search.
	 * @param element
	 * @param ignoreCase
	 *            should case differences be ignored.
	 * @return <code>true</code> if <code>list</code> contains
	 *         <code>element</code>.
	 */
	public boolean contains(String list, String element, boolean ignoreCase) {
		// A null list is never a match; a null element with a non-null list counts as found.
		if ((element == null) || (list == null)) {
			return (list != null);
		}
		// The whole-list comparison covers a list with no separator at all, since the tail check
		// below only runs after at least one separator was found.
		if (ignoreCase) {
			if (element.equalsIgnoreCase(list)) {
				return true;
			}
		} else {
			if (element.equals(list)) {
				return true;
			}
		}
		Matcher matcher = getSeparatorPattern().matcher(list);
		int startIndex = 0;
		int elementLength = element.length();
		// Each entry runs from startIndex up to the next separator. For "a, bc" with the comma
		// pattern and element "bc", the first entry "a" has length 1, so it fails.
		while (matcher.find()) {
			// the entry must have exactly the element's length, not just start with it
			if ((matcher.start() - startIndex == elementLength)
					&& element.regionMatches(ignoreCase, 0, list, startIndex,
							elementLength)) {
				return true;
			}
			startIndex = matcher.end();
		}
		// Checks the entry after the last separator. In the "a, bc" example startIndex is 3, and
		// the tail length of 5 - 3 = 2 matches "bc". An empty element matches when the list begins
		// or ends with a separator.
		if (startIndex > 0) {
			if ((list.length() - startIndex == elementLength)
					&& element.regionMatches(ignoreCase, 0, list, startIndex,
							elementLength)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Determine if the specified String contains any of the elements specified.
	 *
	 * @param list
	 *            Separated String to search.
	 * @param elements
	 *            to search for in list.
	 * @param ignoreCase
	 *            should case differences be ignored.
	 * @return <code>true</code> if <code>list</code> contains any of the
	 *         <code>elements</code>.
	 */
	public boolean containsAny(String list, String[] elements,
			boolean ignoreCase) {
		// Unlike contains, a null element array never counts as found.
		if ((elements == null) || (list == null)) {
			return false;
		}
		// Whole-list check first, so a list without separators is still tested.
		int foundAt = findIn(elements, ignoreCase, list, 0, list.length());
		if (foundAt >= 0) {
			return true;
		}
		Matcher matcher = getSeparatorPattern().matcher(list);
		int startIndex = 0;
		while (matcher.find()) {
			foundAt = findIn(elements, ignoreCase, list, startIndex, matcher
					.start()
					- startIndex);
			if (foundAt >= 0) {
				return true;
			}
			startIndex = matcher.end();
		}
		if (startIndex > 0) {
			foundAt = findIn(elements, ignoreCase, list, startIndex, list
					.length()
					- startIndex);
			if (foundAt >= 0) {
				return true;
			}
		}

		return false;

	}

	/**
	 * Find the index of the element in the accept array that matches the
	 * substring in the "in" String starting at "at" with a length of "length".
	 *
	 * @param accept
	 *            Array of elements thet could match the substring in "in".
	 * @param ignoreCase
	 *            Should case be ignored.
	 * @param in
	 *            String containing the substring to match against an element in
	 *            the accept array.
	 * @param at
	 *            Starting offset of the substring in "in" that is to be
	 *            matched.
	 * @param length
	 *            Length of the substring in "in" that is used for matching.
	 * @return Index in accept array of matching element. -1 of no there is no
	 *         match.
	 */
	protected static final int findIn(String[] accept, boolean ignoreCase,
			String in, int at, int length) {
		// Null entries in accept are skipped. The first matching index wins. Requiring equal
		// lengths stops a shorter list entry from matching a prefix of a longer one.
		if ((accept != null) && (in != null)) {
			for (int index = 0; index < accept.length; index++) {
				String val = accept[index];
				if ((val != null) && (length == val.length())
						&& val.regionMatches(ignoreCase, 0, in, at, length)) {
					return index;
				}
			}
		}
		return -1;
	}

}
