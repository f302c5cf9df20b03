/*
 * Accumulates SugarSync folder entries across paged listings: parseHeader reads one page's paging
 * attributes, addEntry fills that page, and addPage folds it into a running result whose hasMore
 * and end follow the newest page.
 */
package com.android.sugarsync;

import android.text.TextUtils;

import com.android.mixplorer.FileInfoBase;
import com.android.util.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class ContentsPage {
    private boolean hasMore = false;
    private List entries = new ArrayList();
    private int start = 0, end = 0;
    
	public List getEntries() {
        return entries;
    }

    /**
     * Merges only when the page has an entry list; hasMore and end are overwritten rather than
     * combined, so the caller sees where the last fetched page stopped.
     */
    public void addPage(ContentsPage page) {
        if (page.entries != null) {
            entries.addAll(page.entries);
            hasMore = page.hasMore;
            end = page.end;
        }
    }

    public void addEntry(FileInfoBase entry) {
        entries.add(entry);
    }

    /**
     * Absent or empty attributes keep the defaults of false and 0, so a reply without hasMore ends
     * the paging loop.
     */
    public void parseHeader(Element root) {
        String atr = XmlUtils.getAttributeValue(root, "hasMore");
        if (!TextUtils.isEmpty(atr)) {
            hasMore = Boolean.parseBoolean(atr);
        }
        if (!TextUtils.isEmpty((atr = XmlUtils.getAttributeValue(root, "start")))) {
            start = Integer.parseInt(atr);
        }
        if (!TextUtils.isEmpty((atr = XmlUtils.getAttributeValue(root, "end")))) {
            end = Integer.parseInt(atr);
        }
    }

    public Boolean hasMore() {
        return hasMore;
    }

    public Integer getEnd() {
        return end;
    }
}
