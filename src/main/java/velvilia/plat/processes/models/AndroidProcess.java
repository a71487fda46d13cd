package velvilia.plat.processes.models;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;

/**
 * A process read from /proc/[pid]: its name is the command line's first argument (for an app
 * process, its package or process name).
 */
public class AndroidProcess {
	public final String name;
	public final int pid;

	public AndroidProcess(int pid) throws IOException {
		this.pid = pid;
		this.name = getProcessName(pid);
	}

	public Stat stat() throws IOException {
		return Stat.get(pid);
	}

	static String getProcessName(int pid) throws IOException {
		String cmdline = read(new File("/proc/" + pid + "/cmdline"));
		int end = cmdline.indexOf('\0');
		String name = (end >= 0 ? cmdline.substring(0, end) : cmdline).trim();
		if (name.length() == 0) {
			// kernel threads have no command line; their stat holds the name
			String stat = read(new File("/proc/" + pid + "/stat"));
			name = stat.substring(stat.indexOf('(') + 1, stat.lastIndexOf(')'));
		}
		return name;
	}

	static String read(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
