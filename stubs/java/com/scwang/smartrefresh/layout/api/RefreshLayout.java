// Stand-in for SmartRefreshLayout (com.scwang.smartrefresh.layout), which no registry serves: the refresh layout as its listeners see it.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {
}
