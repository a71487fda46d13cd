/*
 * Integer constants for install states 1 to 4; values returns a copy, so callers cannot change the
 * shared array.
 */
package me.ixroza;

public final class InstallState {

	public static final int DOWNLOAD = 0x01;

	public static final int SHUTDOWN = 0x02;
	/**
	 * 文件存在
	 */
	public static final int FILEEXISTS = 0x03;

	public static final int PARSEPACKAGE = 0x04;

	private static final int[] VALUES_ARRAY = { DOWNLOAD, SHUTDOWN, FILEEXISTS,
			PARSEPACKAGE };

	public static int[] values() {
		return VALUES_ARRAY.clone();
	}

	protected InstallState() {
		// don't instantiate outside this class.
	}

}
