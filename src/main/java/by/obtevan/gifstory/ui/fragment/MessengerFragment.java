/*
 * Base class for fragments that talk to the server through the shared Messenger. It registers one
 * listener while the fragment is resumed and turns the listener's callbacks into overridable hooks
 * with default error messages. It also offers action bar helpers and pull-to-refresh helpers,
 * which it delegates to the host activity. Subclasses override onRequestSuccess, onRequestFinish,
 * onRequestError and the error hooks instead of listening to the Messenger themselves.
 */
package by.obtevan.gifstory.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.R;
import by.obtevan.gifstory.transport.Messenger;
import by.obtevan.gifstory.transport.OnBaseRequestListener;
import by.obtevan.gifstory.transport.ServerApiException;
import by.obtevan.gifstory.transport.TransportException;
import by.obtevan.gifstory.ui.support.Dialogs;
import by.obtevan.gifstory.ui.support.Refresher;
import by.obtevan.gifstory.utils.GifstoryUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.danikula.android.garden.task.OnRequestListener;
import com.danikula.android.garden.task.Request;
import com.googlecode.androidannotations.annotations.EFragment;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/**
 * Base fragment for client application. Provides access to {@link AppService#getMessenger(android.content.Context)}
 * and useful methods for configuring action bar.
 */
@EFragment
public class MessengerFragment extends SherlockFragment {
	
	private Messenger messenger;
	/**
	 * A single listener instance is kept, so the object added in onResume is the same one removed
	 * in onPause.
	 */
	private OnRequestListener requestListener;

	public MessengerFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		messenger = AppService.getMessenger(getActivity());
		requestListener = new OnMessengerListener();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Requests that complete while the fragment is paused reach none of the hooks;
		// NewsFragment checks for pending requests in onStart for this reason.
		messenger.addListener(requestListener);
	}

	@Override
	public void onPause() {
		super.onPause();
		messenger.removeListener(requestListener);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Clears the refresh indicator once the fragment is no longer visible, because a finish
		// callback may not arrive while it is paused.
		setRefreshing(false);
	}

	/**
	 * The String overload always enables the up button, so showUpButton runs after it to apply the
	 * requested value.
	 */
	protected void setUpActionBar(int titleStringId, boolean showUpButton) {
		setUpActionBar(getString(titleStringId));
		showUpButton(showUpButton);
	}

	/**
	 * Defaults to showing the up button.
	 */
	protected void setUpActionBar(int titleStringId) {
		setUpActionBar(titleStringId, true);
	}

	protected void setUpActionBar(String title) {
		setActionBarTitle(title);
		showUpButton(true);
		// Also turns on this fragment's options menu.
		setHasOptionsMenu(true);
	}

	private void showUpButton(boolean showUpButton) {
		getActionBar().setDisplayHomeAsUpEnabled(showUpButton);
		getActionBar().setHomeButtonEnabled(showUpButton);
	}

	private ActionBar getActionBar() {
		return getSherlockActivity().getSupportActionBar();
	}

	protected void setActionBarTitle(String title) {
		// Requires the host activity's layout to contain a TextView with id actionBarTitle; the
		// title is written there, not through the ActionBar title.
		TextView actionBarTitleView = (TextView) getActivity().findViewById(R.id.actionBarTitle);
		actionBarTitleView.setText(title);
	}

	protected void setRefreshing(boolean isRefreshing) {
		getRefresher().setRefreshing(isRefreshing);
	}

	protected void addRefreshableView(View viewToRefresh, PullToRefreshAttacher.OnRefreshListener onRefreshListener) {
		getRefresher().addRefreshableView(viewToRefresh, onRefreshListener);
	}

	protected void addRefreshableView(PullToRefreshLayout pullToRefreshLayout,
			PullToRefreshAttacher.OnRefreshListener onRefreshListener) {
		getRefresher().addRefreshableView(pullToRefreshLayout, onRefreshListener);
	}

	/**
	 * The host activity must implement Refresher, otherwise this cast throws ClassCastException.
	 */
	private Refresher getRefresher() {
		return (Refresher) getActivity();
	}

	protected Messenger getMessenger() {
		return messenger;
	}

	@SuppressWarnings("unchecked")
	protected boolean isAnyRequestSubmitted(Class<? extends Request>... requestClasses) {
		return messenger.isAnyRequestSubmitted(requestClasses);
	}

	/**
	 * These hooks do nothing by default; onRequestFinish is forwarded from the listener for each
	 * finished request.
	 */
	protected void onRequestFinish(Request request) {
	}

	/**
	 * By default shows friendlyErrorMessage, which the listener has already built from the error's
	 * message and reason.
	 */
	protected void onServerApiError(Request request, ServerApiException error, String friendlyErrorMessage) {
		Dialogs.showErrorCrouton(this, friendlyErrorMessage);
	}

	/**
	 * By default shows a generic network error, whatever the exception says.
	 */
	protected void onTransportError(Request request, TransportException error) {
		Dialogs.showErrorCrouton(this, R.string.error_network);
	}

	protected void onRequestSuccess(Request request, Object result) {		
	}

	protected void onRequestError(Request request) {
	}

	/**
	 * Forwards Messenger callbacks to the outer fragment's hooks.
	 */
	private final class OnMessengerListener extends OnBaseRequestListener {

		@Override
		protected void onRequestFinish(Request request) {
			MessengerFragment.this.onRequestFinish(request);
		}

		@Override
		protected void onServerApiError(Request request, ServerApiException error) {
			String reason = error.getReason();
			String message = error.getMessage();

			String errorMessage;
			// If both message and reason are empty, a generic API error string is used; otherwise
			// the two are combined through the "%s: %s" pattern.
			if (TextUtils.isEmpty(reason) && TextUtils.isEmpty(message)) {
				errorMessage = MessengerFragment.this.getString(R.string.error_common_api);
			} else {
				errorMessage = GifstoryUtils.joinTwoStrings(message, reason, "%s: %s");
			}
		    // Here onRequestError runs before onServerApiError, while the transport path calls
		    // them in the opposite order.
		    MessengerFragment.this.onRequestError(request);
			MessengerFragment.this.onServerApiError(request, error, errorMessage);
		}

		@Override
		protected void onTransportError(Request request, TransportException error) {
			MessengerFragment.this.onTransportError(request, error);
			MessengerFragment.this.onRequestError(request);
		}
		
		@Override
		protected void onRequestSuccess(Request request, Object result) {
			MessengerFragment.this.onRequestSuccess(request, result);
		}
	}

}
