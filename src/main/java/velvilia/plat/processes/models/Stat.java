package velvilia.plat.processes.models;

import java.io.File;
import java.io.IOException;

/**
 * /proc/[pid]/stat of one process. The command name (field 2) is in parentheses and may hold
 * spaces, so the fields after it are counted from its closing parenthesis.
 */
public final class Stat {
	private final String[] fields;

	private Stat(String content) throws IOException {
		int close = content.lastIndexOf(')');
		if (close < 0) {
			throw new IOException("bad stat: " + content);
		}
		// fields[0] is field 3 (state), fields[1] field 4 (ppid), ...
		fields = content.substring(close + 1).trim().split("\\s+");
	}

	public static Stat get(int pid) throws IOException {
		return new Stat(AndroidProcess.read(new File("/proc/" + pid + "/stat")));
	}

	/** The parent process id (field 4). */
	public int ppid() {
		return Integer.parseInt(fields[1]);
	}
}
