/*
 * Filename filter that accepts only the name given at construction, compared ignoring case; the
 * directory argument is ignored.
 */
package fensarix.fdbdataupdater;

import java.io.File;
import java.io.FilenameFilter;

class CaseInsensitiveFilter implements FilenameFilter {
	
	private final String m_name;
	
	
	CaseInsensitiveFilter(String name) {
		m_name = name;
	}
	
	
	public boolean accept(File dir, String name) {
		if (name.equalsIgnoreCase(m_name))
			return true;
		else
			return false;
	}
}
