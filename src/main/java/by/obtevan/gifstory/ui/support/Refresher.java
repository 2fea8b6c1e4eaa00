/*
 * Abstracts a pull-to-refresh controller. Views, or whole PullToRefreshLayouts, are registered
 * with a refresh listener, and the refreshing indicator is toggled through one method.
 */
package by.obtevan.gifstory.ui.support;

import android.view.View;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public interface Refresher {
    void setRefreshing(boolean refreshing);
    void addRefreshableView(View view, PullToRefreshAttacher.OnRefreshListener listener);
    void addRefreshableView(PullToRefreshLayout pullToRefreshLayout, PullToRefreshAttacher.OnRefreshListener listener);
}
