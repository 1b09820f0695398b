package com.blogspot.dordenix.undergroundiap.commons;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File chooser dialog: lists a folder, opens sub-folders and reports the file picked. Also holds
 * the install check: the app must run under its own package name, not as a renamed copy.
 */
public final class FileDialog {
	/** The app's own package name. */
	private static final String APP_PACKAGE = "com.blogspot.dordenix.undergroundiap";
	/** List entry that leads to the parent folder. */
	private static final String PARENT_DIR = "..";

	/**
	 * Receives the chosen file.
	 */
	public interface FileSelectedListener {
		/**
		 * @param file - the file the user picked.
		 */
		void fileSelected(File file);
	}

	/** Activity that shows the dialog. */
	private final Activity activity;
	/** Folder listed. */
	private File currentPath;
	/** Receiver of the chosen file. */
	private FileSelectedListener fileListener = null;

	/**
	 * @param act - activity that shows the dialog.
	 * @param path - folder listed first.
	 */
	public FileDialog(final Activity act, final File path) {
		activity = act;
		currentPath = path;
	}

	/**
	 * @param listener - receiver of the chosen file.
	 */
	public void setFileListener(final FileSelectedListener listener) {
		fileListener = listener;
	}

	/**
	 * Shows the current folder: the parent entry, sub-folders (ending in "/") and files, by name.
	 */
	public void showDialog() {
		final List<String> names = new ArrayList<String>();
		// A root folder has no parent, so it gets no ".." entry.
		if (currentPath.getParentFile() != null) {
			names.add(PARENT_DIR);
		}
		// listFiles gives null for an unreadable path or one that is not a folder; the list then
		// holds at most "..".
		final File[] files = currentPath.listFiles();
		if (files != null) {
			// Files sort by path name, so folders and files are mixed together.
			Arrays.sort(files);
			for (File file : files) {
				names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
			}
		}
		final String[] items = names.toArray(new String[names.size()]);
		new AlertDialog.Builder(activity).setTitle(currentPath.getPath())
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						// The "/" marker added for folders is removed to rebuild the real name
						// under currentPath.
						final File chosen = PARENT_DIR.equals(items[which]) ? currentPath.getParentFile()
								: new File(currentPath, items[which].replace("/", ""));
						if (chosen.isDirectory()) {
							currentPath = chosen;
							// A folder opens in a new dialog, and choosing an item closes the old
							// one.
							showDialog();
						} else if (fileListener != null) {
							fileListener.fileSelected(chosen);
						}
					}
				}).show();
	}

	/**
	 * Checks that the running app is installed under its own package name.
	 * @param ctx - any context of the app.
	 * @return true for the genuine install, false for a copy under another name.
	 */
	public static boolean checkFileNameCorrect(final Context ctx) {
		// This is an exact comparison, so any other application id, including one with a suffix,
		// gives false.
		return APP_PACKAGE.equals(ctx.getPackageName());
	}
}
