package de.nm.string;

/**
 * String helpers.
 */
public final class XString {

	private XString() {
	}

	/**
	 * Joins the string forms of the parts; a null part gives "null".
	 * 
	 * @param parts
	 */
	public static String concat(final Object[] parts) {
		// No separator is added between parts; a null array throws NullPointerException.
		final StringBuilder sb = new StringBuilder();
		for (final Object part : parts) {
			sb.append(part);
		}
		return sb.toString();
	}

}
