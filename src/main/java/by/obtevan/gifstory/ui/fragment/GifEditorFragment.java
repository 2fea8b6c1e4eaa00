/*
 * Shows an editing screen for one GIF. It plays the GIF in a MovieView, lists colour-curve filters
 * read from the app's assets in a horizontal strip, and lets the user cycle the play mode before
 * passing the result on for sharing. Its only input is a root directory path passed as a fragment
 * argument, and the Gif is rebuilt from that path once the views are bound. Each edit, whether a
 * filter tap or a play-mode press, replaces the gif field with a new Gif built from the previous
 * one, so Apply forwards the latest combination. Playback pauses and resumes with the fragment
 * through the view's controller.
 */
package by.obtevan.gifstory.ui.fragment;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;

import by.obtevan.gifstory.GifstoryApplication;
import by.obtevan.gifstory.R;
import by.obtevan.gifstory.gif.Gif;
import by.obtevan.gifstory.gif.filter.AcvFilter;
import by.obtevan.gifstory.gif.filter.AcvParser;
import by.obtevan.gifstory.ui.BaseFullScreenActivity;
import by.obtevan.gifstory.ui.view.HorizontalListView;
import by.obtevan.gifstory.ui.view.gif.MovieView;

import com.danikula.android.garden.ui.list.MutableListAdapter;
import com.danikula.android.garden.ui.list.ViewHolder;
import com.danikula.android.garden.utils.Bundles;
import com.google.api.client.util.Lists;
import com.google.common.collect.ImmutableList;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.FragmentArg;
import com.googlecode.androidannotations.annotations.ViewById;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

@EFragment(R.layout.fragment_gif_editor)
public class GifEditorFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Asset subfolder, relative to the assets root; every entry listed in it is parsed as a filter
	 * file.
	 */
	private final static String ASSETS_FILTERS_FOLDER = "filter";
	private static final String ARG_GIF_ROOT = "ArgGifRoot";

	@ViewById(R.id.movieView)
	MovieView movieView;
	@ViewById(R.id.playModeButton)
	Button playModeButton;
	@ViewById(R.id.filtersListView)
	HorizontalListView filtersListView;
	@FragmentArg(ARG_GIF_ROOT)
	String gifRoot;

	/**
	 * Current edit state. It is replaced, not mutated, on every filter or play-mode change, and
	 * stays null until onInjected runs.
	 */
	private Gif gif;
	private FiltersAdapter filtersAdapter;

	/**
	 * The Gif is passed as the absolute path of its root directory, because only a string goes
	 * into the argument Bundle; the editor rebuilds the Gif from that path.
	 */
	public static void startInActivity(Context context, Gif gif) {
		Bundle args = Bundles.newStringValueBundle(ARG_GIF_ROOT, gif.getRootDirectory().getAbsolutePath());
		BaseFullScreenActivity.startFullScreen(context, GifEditorFragment_.class, args);
	}

	/**
	 * The strip gets its adapter and click listener and is filled with filters, then the Gif is
	 * rebuilt from gifRoot and playback starts; updatePlayModeButton reads gif, so it runs last.
	 */
	@AfterViews
	void onInjected() {
		filtersAdapter = new FiltersAdapter(getActivity());
		filtersListView.setAdapter(filtersAdapter);
		filtersListView.setOnItemClickListener(this);

		List<AcvFilter> acvFilters = parseFilters();
		filtersAdapter.setObjects(acvFilters);

		gif = new Gif(new File(gifRoot));
		movieView.setPauseMode(MovieView.PauseMode.NONE);
		playGif();
		updatePlayModeButton();
	}

	private void playGif() {
		movieView.getController().animateGif(gif, true);
	}

	/**
	 * Shows the current mode's icon at the start edge of the button, next to its label.
	 */
	private void updatePlayModeButton() {
		Gif.PlayMode playMode = gif.getPlayMode();
		playModeButton.setCompoundDrawablesWithIntrinsicBounds(playMode.getIconId(), 0, 0, 0);
		playModeButton.setText(playMode.getNameStringId());
	}

	/**
	 * Resumes animation with the fragment; onPause pauses it, so the GIF does not play while the
	 * screen is hidden.
	 */
	@Override
	public void onResume() {
		super.onResume();
		movieView.getController().resumeAnimation();
	}

	@Override
	public void onPause() {
		super.onPause();
		movieView.getController().pauseAnimation();
	}

	/**
	 * Parses each file in the filter asset folder as an ACV curve filter and names it after the
	 * file without its extension, so "warm.acv" gives a filter named "warm". An IOException from
	 * listing, opening or parsing ends the loop and is only logged; the list then holds only the
	 * filters parsed before it, and it is empty if the listing itself failed.
	 */
	private List<AcvFilter> parseFilters() {
		List<AcvFilter> filters = Lists.newArrayList();
		try {
			AssetManager assetManager = getResources().getAssets();
			String filtersNameList[] = assetManager.list(ASSETS_FILTERS_FOLDER);
			List<String> filtersNames = ImmutableList.copyOf(filtersNameList);
			for (String filterName : filtersNames) {
				InputStream filterStream = assetManager.open(ASSETS_FILTERS_FOLDER + "/" + filterName);
				AcvFilter filter = AcvParser.parseAndClose(filterStream);
				// The name is cut at the last dot, so "a.b.acv" becomes "a.b".
				String filterDisplayName = filterName.substring(0, filterName.lastIndexOf('.'));
				filter.setName(filterDisplayName);
					
				filters.add(filter);
			}
		} catch (IOException e) {
			Log.d(GifstoryApplication.LOG_TAG, "Error parsing filter", e);
		}
		return filters;
	}

	@Click(R.id.applyButton)
	void onApplyButtonClick() {
		// Passes the current gif, which already holds the chosen filter and play mode.
		SharePhotoFragment.startForUploading(this, gif);
	}

	@Click(R.id.playModeButton)
	void onPlayModeButtonClick() {
		// Modes cycle through nextMode. The gif is replaced and the button updated, then playback
		// restarts so the view shows the new mode.
		Gif.PlayMode nextPlayMode = gif.getPlayMode().nextMode();
		gif = new Gif(gif, nextPlayMode);
		updatePlayModeButton();
		playGif();
	}

	@Click(R.id.cancelButton)
	void onCancelButtonClick() {
		getActivity().finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		filtersAdapter.setSelectedFilterIndex(position);
		AcvFilter filter = filtersAdapter.getObject(position);
		movieView.getController().applyFilter(filter);
		gif = new Gif(gif, filter);
	}

	/**
	 * Adapter for the filter strip. Each row shows a preview made by running its filter over one
	 * shared icon bitmap, the filter name, and a check mark on the selected row.
	 */
	private static final class FiltersAdapter extends MutableListAdapter<AcvFilter> {

		/**
		 * -1 means no row is selected, so no check mark is drawn until the first tap.
		 */
		private int selectedFilterIndex = -1;
		/**
		 * Decoded once in the constructor and used as the source for every row's preview.
		 */
		private Bitmap originalFilterBitmap;

		public FiltersAdapter(Context context) {
			super(context, R.layout.row_filter, new int[] { R.id.filterImageView, R.id.filterCheckMark, R.id.nameTextView });
			originalFilterBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_filter);
		}

		private void setSelectedFilterIndex(int selectedFilterIndex) {
			this.selectedFilterIndex = selectedFilterIndex;
			// Redraws all rows so the old check mark clears and the new one appears.
			notifyDataSetChanged();
		}

		@Override
		protected void bind(ViewHolder viewHolder, AcvFilter filter, int position) {
			// The preview is recomputed each time a row is bound, so scrolling runs the filter
			// over the icon again.
			Bitmap filterIcon = filter.applyToBitmap(originalFilterBitmap);

			ImageView filterImageView = viewHolder.findImageView(R.id.filterImageView);
			filterImageView.setBackgroundDrawable(new BitmapDrawable(getContext().getResources(), filterIcon));

			ImageView checkmark = (ImageView) viewHolder.findView(R.id.filterCheckMark);
			// Resource id 0 clears the image on rows that are not selected, which matters when a
			// row view is reused.
			checkmark.setImageResource(position == selectedFilterIndex ? R.drawable.btn_check_filter_on : 0);

			viewHolder.setText(R.id.nameTextView, filter.getName());
		}
	}

}
