package velvilia.plat.processes.models;

import java.io.File;
import java.io.IOException;

/**
 * An Android app process: its name looks like a package, and it is in the foreground when its
 * out-of-memory score is 0 (what the system gives the app the user sees).
 */
public class AndroidAppProcess extends AndroidProcess {
	public final boolean foreground;

	public AndroidAppProcess(int pid) throws IOException, NotAndroidAppProcessException {
		super(pid);
		if (name == null || !name.matches("^([\\p{L}_$][\\p{L}\\p{N}_$]*\\.)+[\\p{L}_$][\\p{L}\\p{N}_$]*(:.*)?$")) {
			throw new NotAndroidAppProcessException(pid);
		}
		File oomScoreAdj = new File("/proc/" + pid + "/oom_score_adj");
		File oomAdj = new File("/proc/" + pid + "/oom_adj");
		if (oomScoreAdj.canRead()) {
			foreground = Integer.parseInt(read(oomScoreAdj).trim()) == 0;
		} else if (oomAdj.canRead()) {
			foreground = Integer.parseInt(read(oomAdj).trim()) == 0;
		} else {
			foreground = false;
		}
	}

	public static final class NotAndroidAppProcessException extends Exception {
		public NotAndroidAppProcessException(int pid) {
			super("process " + pid + " is not an Android app process");
		}
	}
}
