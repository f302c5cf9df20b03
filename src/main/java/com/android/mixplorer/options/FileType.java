/*
 * Lists document types, each with a string resource that toString resolves to a label. As a
 * result, ODT and DOCX share one label, and so do ODS and XLSX.
 */
package com.android.mixplorer.options;

import com.android.mixplorer.R;
import com.android.mixplorer.menu.StringResources;

public enum FileType {
	TXT(R.string.file_text), PDF(R.string.file_pdf), DOCX(R.string.file_doc), ODT(R.string.file_doc), XLSX(R.string.file_sheet), ODS(
			R.string.file_sheet), PPTX(R.string.file_slide);

	private int /*R.string*/labelRes;

	FileType(int labelRes) {
		this.labelRes = labelRes;
	}

	@Override
	public String toString() {
		return StringResources.getPlainString(labelRes);
	}
}
