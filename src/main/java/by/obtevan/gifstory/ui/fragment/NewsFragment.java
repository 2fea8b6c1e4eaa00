/*
 * Shows the news timeline as a list with pull-to-refresh and endless paging. The cached timeline
 * is read from Storage on a background thread, and if it is empty a refresh load is requested
 * through the Messenger. Each successful TimelineRequest rebinds the list from Storage, so the
 * list shows only what Storage holds.
 */
package by.obtevan.gifstory.ui.fragment;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.R;
import by.obtevan.gifstory.dao.Storage;
import by.obtevan.gifstory.model.News;
import by.obtevan.gifstory.transport.request.TimelineRequest;
import by.obtevan.gifstory.ui.adapter.NewsAdapter;

import com.danikula.android.garden.task.Request;
import com.danikula.android.garden.ui.list.ProgressedMutableListAdapter;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.OptionsMenu;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;

import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

@EFragment(R.layout.fragment_news)
@OptionsMenu(R.menu.news)
public class NewsFragment extends MessengerFragment implements PullToRefreshAttacher.OnRefreshListener,
		ProgressedMutableListAdapter.OnProgressShownListener {

	/**
	 * Sent with every load, and also used by bind to decide whether more pages may exist.
	 */
	private static final int PAGE_SIZE = 50;

	@ViewById(R.id.listView)
	ListView listView;

	private NewsAdapter newsAdapter;
	private Storage storage;

	@AfterViews
	void onInjected() {
		storage = AppService.getStorage(this);
		setupUi();
		bindOrLoad();
	}

	private void setupUi() {
		setUpActionBar(R.string.news_title, false);
		newsAdapter = new NewsAdapter(getActivity());
		newsAdapter.setOnLoadingProgressShownListener(this);
		listView.setAdapter(newsAdapter);
		addRefreshableView(listView, this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Restores the refresh indicator on return, because a timeline request may still be
		// running.
		setRefreshing(isAnyRequestSubmitted(TimelineRequest.class));
	}

	@OptionsItem(R.id.actionCamera)
	void onCameraMenuItemSelected() {
		CameraFragment.startInActivity(getActivity());
	}

	/**
	 * Runs off the UI thread. An empty cache triggers a refresh; otherwise the stored items are
	 * shown.
	 */
	@Background
	void bindOrLoad() {
		List<News> news = storage.getTimeline();
		if (news.isEmpty()) {
			load(true);
		} else {
			bind(news);
		}
	}

	@UiThread
	void bind(List<News> news) {
		// Skips binding when the fragment is detached or its activity is finishing, since the
		// background read may end after the screen has closed.
		if (getActivity() != null && !getActivity().isFinishing()) {
			// Another page is assumed only when the count is a positive multiple of the page size:
			// 100 items gives true, 73 gives false, and 0 fails the first test.
			boolean hasNext = news.size() >= PAGE_SIZE && news.size() % PAGE_SIZE == 0;
			newsAdapter.setObjects(news, hasNext);
		}
	}

	private void load(boolean refresh) {
		// refresh is true for pull-to-refresh or an empty cache, and false when the list's
		// progress row asks for the next page.
		getMessenger().loadTimeline(PAGE_SIZE, refresh);
	}

	@Override
	protected void onRequestSuccess(Request request, Object result) {
		if (request.isSame(TimelineRequest.class)) {
			bind(storage.getTimeline());
		}
	}

	@Override
	protected void onRequestFinish(Request request) {
		if (request.isSame(TimelineRequest.class)) {
			setRefreshing(false);
		}
	}

	@Override
	public void onRefreshStarted(View view) {
		load(true);
	}

	@Override
	public void onListViewProgressShown(ListAdapter adapter, boolean hasNext, boolean isEmpty) {
		load(false);
	}

}
