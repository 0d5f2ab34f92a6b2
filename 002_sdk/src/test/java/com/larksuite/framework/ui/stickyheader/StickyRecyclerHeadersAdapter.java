package com.larksuite.framework.ui.stickyheader;

/** Test stand-in of the lark app's sticky-header adapter. */
public interface StickyRecyclerHeadersAdapter {
    long getHeaderId(int position);
}
