/*
 * Defines two integer mode constants; values() hands out a copy, so callers cannot alter the
 * shared array.
 */
package org.jaltavia.header;

public final class CompatMode {
	protected CompatMode() {
	}

	public static final int STRICT = 1;

	public static final int BROWSER_COMPATIBLE = 2;

	private static final int[] VALUES = { STRICT, BROWSER_COMPATIBLE };

	public static final int[] values() {
		return VALUES.clone();
	}
}
