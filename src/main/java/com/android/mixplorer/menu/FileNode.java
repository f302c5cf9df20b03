package com.android.mixplorer.menu;

import com.android.mixplorer.FileItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Runs file commands through a shell for paths the app cannot reach itself: "su" when the device
 * has a working one, plain "sh" otherwise. Commands get the given timeout; paths are quoted.
 */
public class FileNode {
	private static final int TIMEOUT = 30000;
	// Copies, moves and deletes take as long as their data needs, so they are not cut off.
	private static final int NO_TIMEOUT = Integer.MAX_VALUE;
	// One stat line per item: mode, owner, group, size, modification seconds, quoted name (with
	// "-> target" for links).
	private static final String STAT_FORMAT = "'%A|%U|%G|%s|%Y|%N'";

	private Boolean rooted;

	/**
	 * Tests once whether "su" runs commands as root; without it every command goes to "sh".
	 */
	public synchronized boolean isRootMode() {
		if (rooted == null) {
			StringBuilder out = new StringBuilder();
			rooted = run(new String[] { "su", "-c", "id" }, out, new StringBuilder(), 5000) && out.indexOf("uid=0") >= 0;
		}
		return rooted;
	}

	public void prepare() {
		isRootMode();
	}

	/**
	 * Runs cmd, appending its standard output and error to out and err. False when it fails, exits
	 * with an error or does not end within timeout milliseconds.
	 */
	public boolean execute(String cmd, StringBuilder out, StringBuilder err, int timeout) {
		String[] args = isRootMode() ? new String[] { "su", "-c", cmd } : new String[] { "sh", "-c", cmd };
		return run(args, out, err, timeout);
	}

	/** Runs cmd and appends its output, and its error output when withErrors, to out. */
	public boolean appendLabel(String cmd, StringBuilder out, boolean withErrors) {
		StringBuilder err = new StringBuilder();
		boolean ok = execute(cmd, out, err, TIMEOUT);
		if (withErrors) {
			out.append(err);
		}
		return ok;
	}

	private static boolean run(String[] args, StringBuilder out, StringBuilder err, int timeout) {
		Process process = null;
		try {
			process = new ProcessBuilder(args).start();
			process.getOutputStream().close();
			Thread outReader = drain(process.getInputStream(), out);
			Thread errReader = drain(process.getErrorStream(), err);
			if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
				return false;
			}
			outReader.join();
			errReader.join();
			return process.exitValue() == 0;
		} catch (IOException e) {
			err.append(e.getMessage());
			return false;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
	}

	private static Thread drain(final InputStream in, final StringBuilder sb) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				char[] buf = new char[4096];
				try {
					InputStreamReader reader = new InputStreamReader(in, "UTF-8");
					int n;
					while ((n = reader.read(buf)) > 0) {
						synchronized (sb) {
							sb.append(buf, 0, n);
						}
					}
				} catch (IOException ignored) {
				}
			}
		};
		thread.start();
		return thread;
	}

	public static String quote(String path) {
		return "'" + path.replace("'", "'\\''") + "'";
	}

	private boolean command(String cmd) {
		return execute(cmd, new StringBuilder(), new StringBuilder(), NO_TIMEOUT);
	}

	/** The item at file as the shell sees it; a bare item when it cannot be read. */
	public FileItem getFile(File file) {
		StringBuilder out = new StringBuilder();
		if (execute("stat -c " + STAT_FORMAT + " " + quote(file.getPath()), out, new StringBuilder(), TIMEOUT)) {
			FileItem item = toItem(file.getParent(), out.toString().trim());
			if (item != null) {
				return item;
			}
		}
		FileItem item = FileItem.create(file.isDirectory());
		item.setPath(file.getPath());
		return item;
	}

	/** The items in dir, without "." and "..". */
	public List listRoot(File dir) {
		List list = new ArrayList();
		StringBuilder out = new StringBuilder();
		execute("cd " + quote(dir.getPath()) + " && stat -c " + STAT_FORMAT + " .* *", out, new StringBuilder(), TIMEOUT);
		for (String line : out.toString().split("\n")) {
			FileItem item = toItem(dir.getPath(), line);
			if (item != null) {
				list.add(item);
			}
		}
		return list;
	}

	private FileItem toItem(String parent, String line) {
		String[] f = line.split("\\|", 6);
		if (f.length < 6 || f[0].length() < 10) {
			return null;
		}
		FileInfoHolder row = new FileInfoHolder(this);
		row.type = f[0].substring(0, 1);
		row.owner = f[1];
		row.group = f[2];
		String target = null;
		try {
			row.size = Long.parseLong(f[3]);
			row.date = Long.parseLong(f[4]) * 1000;
		} catch (NumberFormatException e) {
			return null;
		}
		String name = f[5];
		int arrow = name.indexOf(" -> ");
		if (arrow > 0) {
			target = unquote(name.substring(arrow + 4));
			name = name.substring(0, arrow);
		}
		row.name = unquote(name);
		if (row.name.equals(".") || row.name.equals("..")) {
			return null;
		}
		row.path = row.name.startsWith("/") ? row.name : new File(parent == null ? "/" : parent, row.name).getPath();
		boolean dir = row.type.equals("d") || (target != null && new File(row.path).isDirectory());
		FileItem item = FileItem.create(dir);
		item.setPath(row.path);
		item.setModified(row.date);
		if (!dir) {
			item.setSize(row.size);
		}
		item.setTooltip(f[0]);
		item.setGroup(row.owner, row.group);
		item.setHiddenFlag(row.name.startsWith("."));
		if (target != null) {
			item.setAlias(target);
		}
		return item;
	}

	private static String unquote(String s) {
		s = s.trim();
		if (s.length() >= 2 && (s.charAt(0) == '\'' || s.charAt(0) == '"' || s.charAt(0) == '`')) {
			s = s.substring(1, s.length() - 1);
		}
		return s;
	}

	/** The path with links resolved, or the path itself. */
	public String resolvePath(String path) {
		StringBuilder out = new StringBuilder();
		if (execute("readlink -f " + quote(path), out, new StringBuilder(), TIMEOUT) && out.toString().trim().length() > 0) {
			return out.toString().trim();
		}
		return path;
	}

	/** True when the file exists, as the shell sees it. */
	public boolean isExcludedFile(File file) {
		return command("test -e " + quote(file.getPath()));
	}

	/** True when the file is an existing folder, as the shell sees it. */
	public boolean canRemove(File file) {
		return command("test -d " + quote(file.getPath()));
	}

	/** The item named name in folder dir, or null when there is none. */
	public FileItem findItemByName(String dir, String name) {
		File file = new File(dir, name);
		return isExcludedFile(file) ? getFile(file) : null;
	}

	public FileItem moveWithRoot(File src, File dst) {
		return command("mv -f " + quote(src.getPath()) + " " + quote(dst.getPath())) ? getFile(dst) : null;
	}

	/** Copies src to dst; a folder's contents go into dst, which may exist already. */
	public FileItem copyWithRoot(FileItem src, File dst) {
		return command("cp -R " + quote(src.getPath() + (src.isDirectory() ? "/." : "")) + " " + quote(dst.getPath())) ? getFile(dst) : null;
	}

	/** Makes a link at path that points to target. */
	public FileItem createAliasRoot(String path, String target) {
		return command("ln -s " + quote(target) + " " + quote(path)) ? getFile(new File(path)) : null;
	}

	public FileItem createDirRoot(File dir) {
		return command("mkdir -p " + quote(dir.getPath())) ? getFile(dir) : null;
	}

	/** Makes the folder that restored data is copied into. */
	public void track(File dir) {
		command("mkdir -p " + quote(dir.getPath()));
	}

	/** Deletes path and everything in it; the error output goes to err. */
	public boolean tryDelete(String path, StringBuilder err) {
		return execute("rm -rf " + quote(path), new StringBuilder(), err, NO_TIMEOUT);
	}

	public boolean deleteWithRoot(File file) {
		return tryDelete(file.getPath(), new StringBuilder());
	}

	/** Copies the item's content into the file, readable by the app. */
	public void exportTo(FileItem item, File file) {
		command("cat " + quote(item.getPath()) + " > " + quote(file.getPath()) + " && chmod 666 " + quote(file.getPath()));
	}

	/** Sets the permissions, given like "rwxr-x--x" or "-rwxr-x--x", optionally below too. */
	public boolean chmod(String path, String perms, boolean recursive) {
		return command("chmod " + (recursive ? "-R " : "") + toOctal(perms) + " " + quote(path));
	}

	/** Sets the permissions, given as octal digits written as a decimal number like 777. */
	public boolean chmod(String path, int mode) {
		return command("chmod " + mode + " " + quote(path));
	}

	public boolean chown(String path, String owner, String group, boolean recursive) {
		return command("chown " + (recursive ? "-R " : "") + owner + ":" + group + " " + quote(path));
	}

	/**
	 * "rwsr-xr-t" gives "5755": the special bits (setuid, setgid, sticky: s, S, t, T) come first.
	 * A leading type character, as in "-rwxr-xr-x", is skipped.
	 */
	public String toOctal(String perms) {
		if (perms.length() == 10) {
			perms = perms.substring(1);
		}
		int special = 0;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			int digit = 0;
			for (int j = 0; j < 3; j++) {
				int k = i * 3 + j;
				char c = k < perms.length() ? perms.charAt(k) : '-';
				if (c != '-' && c != 'S' && c != 'T') {
					digit |= 4 >> j;
				}
				if (j == 2 && (c == 's' || c == 'S' || c == 't' || c == 'T')) {
					special |= 4 >> i;
				}
			}
			sb.append(digit);
		}
		return special + sb.toString();
	}

	/** User ids and names from the passwd file, sorted by id. */
	public SortedMap getUsers() {
		SortedMap<Integer, String> users = new TreeMap<Integer, String>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/etc/passwd"));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] f = line.split(":");
				if (f.length > 2) {
					try {
						users.put(Integer.valueOf(f[2]), f[0]);
					} catch (NumberFormatException ignored) {
					}
				}
			}
		} catch (IOException ignored) {
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ignored) {
				}
			}
		}
		return users;
	}

	/** MD5 of the file, in hex. */
	public String firstHash(String path) {
		return hash("md5sum", path);
	}

	/** SHA-1 of the file, in hex. */
	public String secondHash(String path) {
		return hash("sha1sum", path);
	}

	private String hash(String tool, String path) {
		StringBuilder out = new StringBuilder();
		if (!execute(tool + " " + quote(path), out, new StringBuilder(), TIMEOUT)) {
			return null;
		}
		String s = out.toString().trim();
		int space = s.indexOf(' ');
		return space > 0 ? s.substring(0, space) : s;
	}

	public boolean install(String apk) {
		StringBuilder out = new StringBuilder();
		return execute("pm install -r " + quote(apk), out, new StringBuilder(), 120000) && out.indexOf("Success") >= 0;
	}

	public boolean uninstall(String pkg) {
		StringBuilder out = new StringBuilder();
		return execute("pm uninstall " + quote(pkg), out, new StringBuilder(), 120000) && out.indexOf("Success") >= 0;
	}
}
