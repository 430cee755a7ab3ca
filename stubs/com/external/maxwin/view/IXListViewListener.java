// Stand-in for the maxwin XListView library's refresh listener interface.
package com.external.maxwin.view;

public interface IXListViewListener {
    void onRefresh(int id);

    void onLoadMore(int id);
}
