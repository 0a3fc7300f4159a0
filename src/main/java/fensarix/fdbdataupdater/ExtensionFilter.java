package fensarix.fdbdataupdater;

import java.io.File;
import java.io.FilenameFilter;

/**
 * A simple <code>FilenameFilter</code> that filters
 * any filenames that match the specified extension.

 */
class ExtensionFilter implements FilenameFilter {
	private final String extension;

	ExtensionFilter(String extension){
		this.extension = extension;
	}

	public boolean accept(File dir, String name){
		// Only the name is lower-cased, so the extension must be given in lower case to match.
		name = name.toLowerCase();

		return name.endsWith(extension);
	}
}
