/*
 * Lets the logged-in user edit their profile. On view injection the form is filled from the
 * session user and marked clean; later text edits, a changed spinner or a new avatar set
 * isDataUnsaved, which the Up and Back handlers check before leaving. Gallery and camera images
 * both pass through decodeBitmap, which subsamples, center-crops to a square and writes a new JPEG
 * into photoFile. Saving validates the form, builds a fresh User through unbind and hands it with
 * photoFile to the messenger, whose request callbacks close the progress dialog. A location
 * client, connected from onStart to onStop, supplies the last location, which GetAddressTask turns
 * into a "Country, City" string off the UI thread.
 */
package by.obtevan.gifstory.ui.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.GifstoryApplication;
import by.obtevan.gifstory.R;
import by.obtevan.gifstory.file.FileHelper;
import by.obtevan.gifstory.model.User;
import by.obtevan.gifstory.transport.request.user.EditProfileRequest;
import by.obtevan.gifstory.ui.BaseActivity;
import by.obtevan.gifstory.ui.fragment.account.ChangePasswordFragment_;
import by.obtevan.gifstory.ui.fragment.support.AlertDialogFragment;
import by.obtevan.gifstory.ui.fragment.support.ImageChoosersDialogFragment;
import by.obtevan.gifstory.ui.support.Dialogs;
import by.obtevan.gifstory.ui.support.OnBackPressedListener;
import by.obtevan.gifstory.utils.Dates;
import by.obtevan.gifstory.utils.GifstoryUtils;
import by.obtevan.gifstory.utils.ImageHelper;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.danikula.android.garden.io.IoUtils;
import com.danikula.android.garden.task.Request;
import com.danikula.android.garden.utils.UiUtils;
import com.danikula.android.garden.utils.Version;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.common.base.Preconditions;
import com.googlecode.androidannotations.annotations.AfterTextChange;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.InstanceState;
import com.googlecode.androidannotations.annotations.ItemSelect;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.ViewById;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

@EFragment(R.layout.fragment_profile_edit)
public class ProfileEditFragment
		extends MessengerFragment
		implements ImageChoosersDialogFragment.OnImageChooserSelectedListener,
		OnBackPressedListener,
		AlertDialogFragment.OnDialogButtonsClickListener,
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener,
		DatePickerDialog.OnDateSetListener {
	private static final String IMAGE_CHOOSER_TAG = "ImageChooserDialog";
	/**
	 * Request codes that onActivityResult uses to tell a gallery pick from a camera capture.
	 */
	private static final int REQUEST_CODE_CHOOSE_GALLERY_IMAGE = 201;
	private static final int REQUEST_CODE_MAKE_PHOTO = 202;
	/**
	 * Folder that newPhotoFile creates on demand; it holds both the camera's full-size output and
	 * every re-encoded avatar copy.
	 */
	private static final File ALBUM_DIR =
			new File(Environment.getExternalStorageDirectory(), "Pictures");
	/**
	 * Extra key under which a camera app returns a thumbnail bitmap.
	 */
	private static final String EXTRAS_SMALL_PHOTO = "data";
	/**
	 * Target edge in pixels for subsampling and the square crop; the final avatar may be somewhat
	 * smaller or larger than this.
	 */
	private static final int MAX_AVATAR_SIZE = 400;
	/**
	 * Shared by joinLocation and unbindLocation; String.split reads it as a regex, and ", " has no
	 * special characters, so it matches literally.
	 */
	public static final String LOCATION_SEPARATOR = ", ";
	@ViewById(R.id.avatarImageView)
	ImageView avatarImageView;
	@ViewById(R.id.sexSpinner)
	Spinner sexSpinner;
	@ViewById(R.id.datePickerButton)
	Button datePickerButton;
	@ViewById(R.id.geolocationtTextView)
	TextView geolocationTextView;
	@ViewById(R.id.emailEditText)
	EditText emailEditText;
	@ViewById(R.id.phoneEditText)
	EditText phoneEditText;
	@ViewById(R.id.nickNameEditText)
	EditText nickNameEditText;
	@ViewById(R.id.siteEditText)
	EditText siteEditText;
	@ViewById(R.id.descriptionEditText)
	EditText descriptionEditText;
	@ViewById(R.id.fullNameEditText)
	EditText fullNameEditText;

	/**
	 * Null until an avatar is chosen; an unchanged avatar is therefore sent to editProfile as
	 * null.
	 */
	private File photoFile;
	/**
	 * Kept in instance state because the fragment can be recreated while the camera app is in
	 * front, and onPhotoMade still needs to know which file the camera was asked to write.
	 */
	@InstanceState
	File cameraPhotoFile;
	private boolean isDataUnsaved = false;
	/**
	 * Created in onInjected, which runs before onStart, so connect and disconnect always have a
	 * client.
	 */
	private LocationClient locationClient;

	@AfterViews
	void onInjected() {
		setUpActionBar(R.string.create_profile_title);
		User mainUser = AppService.getSession(this).getLoggedInUser();

		locationClient = new LocationClient(getActivity(), this, this);
		initSpinner();
		bind(mainUser);
		// The setText calls in bind fire afterTextChangedOnSomeTextViews, so the flag is reset
		// only after binding finishes.
		isDataUnsaved = false;
	}

	@Override
	public void onStart() {
		super.onStart();
		locationClient.connect();
	}

	@Override
	public void onStop() {
		locationClient.disconnect();
		super.onStop();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.edit_profile, menu);
	}

	@OptionsItem(android.R.id.home)
	void onUpMenuItemSelected() {
		// The positive button of this dialog saves and finishes the activity; the negative button
		// finishes it without saving.
		if (isDataUnsaved) {
			Dialogs.showAlertDialogFragment(this, R.string.edit_profile_save_dialog_title,
					R.string.edit_profile_save_dialog_message);
		} else {
			getActivity().finish();
		}
	}

	@Click(R.id.changeAvatarImageButton)
	void onChangeAvatarImageButtonClick() {
		// The chooser dialog is built with this fragment's tag, so an empty tag fails here with
		// IllegalArgumentException before anything is shown.
		Preconditions.checkArgument(!TextUtils.isEmpty(getTag()),
				"To show attachments chooser fragment's tag must be specified!");
		DialogFragment dialog = ImageChoosersDialogFragment.newInstance(getTag());
		dialog.show(getFragmentManager(), IMAGE_CHOOSER_TAG);
	}

	@Click(R.id.changePasswordButton)
	void onChangePasswordButtonClick() {
		BaseActivity.start(this, ChangePasswordFragment_.class);
	}

	@Click(R.id.datePickerButton)
	void onDatePickerButtonClick() {
		User user = AppService.getSession(this).getLoggedInUser();
		// The picker opens on the stored birthday, not on whatever date the button currently
		// shows.
		Dialogs.showDatePickerDialog(getActivity(), this, user.getBirthday());
	}

	/**
	 * Spinner positions must follow the User.Sex enum order, because bind selects sex.ordinal()
	 * and unbind indexes User.Sex.values() by position.
	 */
	private void initSpinner() {
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.sex_spinner,
				R.layout.row_sex);

		adapter.setDropDownViewResource(R.layout.row_sex);
		sexSpinner.setAdapter(adapter);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored; both accepted cases end in one of the
		// onImageChosen overloads.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case REQUEST_CODE_CHOOSE_GALLERY_IMAGE:
					Uri selectedImage = data.getData();
					onImageChosen(selectedImage);
					break;
				case REQUEST_CODE_MAKE_PHOTO:
					onPhotoMade(data);
					break;
			}
		}
	}

	private File getFileForUri(Uri uri) {
		File file = new File(uri.getPath());
		if (!file.exists()) {
			file = GifstoryUtils.getGalleryImageFile(getActivity(), uri);
		}
		if (file == null || !file.exists()) {
			file = null;
		}
		return file;
	}

	private void onPhotoMade(Intent data) {
		// cameraPhotoFile was set in onPhotoChooserSelected. When storage was available, the camera
		// was asked to write there. Otherwise only the thumbnail in the "data" extra can be used.
		if (FileHelper.isExternalStorageAvailable() && cameraPhotoFile.canRead()) {
			onImageChosen(cameraPhotoFile);
		} else if (isIntentContainSmallPhoto(data)) {
			Bitmap smallPhoto = (Bitmap) data.getExtras().get(EXTRAS_SMALL_PHOTO);
			onSmallPhotoChosen(smallPhoto);
		} else {
			Dialogs.showErrorCrouton(this, R.string.edit_profile_photo_error);
		}
	}

	private boolean isIntentContainSmallPhoto(Intent data) {
		// A camera that wrote to EXTRA_OUTPUT may return a null Intent, so null is treated as
		// having no thumbnail.
		return (data != null) && data.hasExtra(EXTRAS_SMALL_PHOTO);
	}

	/**
	 * The thumbnail is written to the cache dir under cameraPhotoFile's name and then takes the
	 * same path as a full photo; an IOException is only logged, and the avatar stays as it was.
	 */
	private void onSmallPhotoChosen(Bitmap bitmap) {
		try {
			File file = saveBitmapToCacheDir(bitmap, cameraPhotoFile.getName());
			onImageChosen(file);
		} catch (IOException e) {
			Log.e(GifstoryApplication.LOG_TAG, "Error saving bitmap", e);
		}
	}

	private File saveBitmapToCacheDir(Bitmap bitmap, String fileName)
			throws IOException {
		OutputStream output = null;
		File file;
		try {
			file = new File(getActivity().getCacheDir(), fileName);
			output = new FileOutputStream(file);
			// Quality 100 keeps the thumbnail at full JPEG quality before decodeBitmap samples and
			// crops it again.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
		} finally {
			IoUtils.closeSilently(output);
		}
		return file;
	}

	private void onImageChosen(File imageFile) {
		Uri imageUri = Uri.fromFile(imageFile);
		// The broadcast asks the media scanner to index the file so it shows up in gallery apps.
		scanFile(imageUri);
		onImageChosen(imageUri);
	}

	private void scanFile(Uri imageUri) {
		Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		scanFileIntent.setData(imageUri);
		getActivity().sendBroadcast(scanFileIntent);
	}

	private void onImageChosen(Uri imageUri) {
		// Null when the uri resolves to no file or the image cannot be decoded, which triggers the
		// not-found error.
		Bitmap bitmap = decodeBitmap(imageUri, MAX_AVATAR_SIZE, MAX_AVATAR_SIZE);
		if (bitmap != null) {
			// photoFile is replaced by a re-encoded copy of the cropped bitmap. That copy, not the
			// picked original, is what saveProfile uploads; null when the copy cannot be written.
			photoFile = saveToNewPhotoFile(bitmap);
			avatarImageView.setImageBitmap(bitmap);
			isDataUnsaved = true;
		} else {
			Dialogs.showErrorCrouton(this, R.string.image_chooser_image_not_found);
		}
	}

	private Bitmap decodeBitmap(Uri imageUri, int reqWidth, int reqHeight) {
		Bitmap bitmap = null;
		File file = getFileForUri(imageUri);
		if (file != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass decodes only the bounds into outWidth/outHeight so the sample size
			// can be picked without loading the pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), options);

			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;
			// After this pass outWidth/outHeight hold the subsampled size, and that size is what
			// the crop uses. A 3000x2000 image with sample size 5 decodes to about 600x400, or
			// 750x500 if the decoder rounds 5 down to the power of two 4.
			Bitmap sourceBitmap = BitmapFactory.decodeFile(file.getPath(), options);
			if (sourceBitmap != null) {
				bitmap = cropSquareCenter(sourceBitmap, options.outWidth, options.outHeight);
				// createBitmap may return the source itself when the crop covers all of it, so
				// that case is excluded; before Honeycomb the source pixels are freed explicitly,
				// later versions leave it to the garbage collector.
				if (sourceBitmap != bitmap && !Version.hasHoneycomb()) {
					sourceBitmap.recycle();
				}
			}
		}
		return bitmap;
	}

	/**
	 * Cuts the largest centered square. For 600x400: cropW = (600-400)/2 = 100, cropH = 0, side
	 * 400, so columns 100..499 are kept; a 400x600 portrait gets cropH = 100 instead.
	 */
	private Bitmap cropSquareCenter(Bitmap bitmap, int width, int height) {
		int cropW = (width > height) ? (width - height) / 2 : 0;
		int cropH = (width < height) ? (height - width) / 2 : 0;
		int cropWidth = Math.min(width, height);
		int cropHeight = cropWidth;
		return Bitmap.createBitmap(bitmap, cropW, cropH, cropWidth, cropHeight, null, true);
	}

	/**
	 * Returns 1 when the image already fits, else the smaller of the two rounded ratios. For
	 * 3000x2000 at 400: heightRatio = 5, widthRatio = round(7.5) = 8, giving 5. For 1000x1000:
	 * round(2.5) = 3, so the sampled side drops to about 333.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	/**
	 * Each call writes a new timestamped JPEG; when the file cannot be opened it shows an error
	 * and returns null, leaving photoFile null.
	 */
	private File saveToNewPhotoFile(Bitmap bitmap) {
		File imageFile = newPhotoFile();
		OutputStream output = null;
		try {
			output = new BufferedOutputStream(new FileOutputStream(imageFile));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
		} catch (FileNotFoundException e) {
			Dialogs.showErrorCrouton(this, R.string.image_chooser_image_not_found);
			Log.e(GifstoryApplication.LOG_TAG, String.format("Image %s not found", imageFile.getAbsolutePath()), e);
			imageFile = null;
		} finally {
			IoUtils.closeSilently(output);
		}

		return imageFile;
	}

	@Override
	public void onGalleryChooserSelected() {
		// The picked image's uri returns to onActivityResult under
		// REQUEST_CODE_CHOOSE_GALLERY_IMAGE.
		Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, REQUEST_CODE_CHOOSE_GALLERY_IMAGE);
	}

	@Override
	public void onPhotoChooserSelected() {
		Intent getPhotoIntent = new Intent("android.media.action.IMAGE_CAPTURE");
		// Assigned before the launch so onPhotoMade can find it. EXTRA_OUTPUT is set only with
		// external storage available; without it the camera returns only a thumbnail.
		cameraPhotoFile = newPhotoFile();
		if (FileHelper.isExternalStorageAvailable()) {
			Uri imageUri = Uri.fromFile(cameraPhotoFile);
			getPhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		}
		startActivityForResult(getPhotoIntent, REQUEST_CODE_MAKE_PHOTO);
	}

	private File newPhotoFile() {
		ALBUM_DIR.mkdirs();
		// The name comes from the current time in milliseconds, so calls within the same
		// millisecond produce the same name.
		String photoFileName = "gifstory_" + String.valueOf(new Date().getTime()) + ".jpg";
		return new File(ALBUM_DIR, photoFileName);
	}

	@Override
	public boolean onBackPressed() {
		// True means the save dialog was shown in place of leaving; false leaves the back press to
		// the default handling.
		boolean isUsed = false;
		if (isDataUnsaved) {
			Dialogs.showAlertDialogFragment(this, R.string.edit_profile_save_dialog_title,
					R.string.edit_profile_save_dialog_message);
			isUsed = true;
		}
		return isUsed;
	}

	@OptionsItem(R.id.menuSave)
	void onSaveMenuItemSelected() {
		// Keeps the screen open and shows a progress dialog, which onRequestFinish hides.
		saveProfile(false);
	}

	@Override
	public void onPositiveButtonClick(String tag) {
		// The tag is not checked; every positive click saves and then finishes.
		saveProfile(true);
	}

	private void saveProfile(boolean finishActivity) {
		UiUtils.hideKeyboard(getActivity(), emailEditText, phoneEditText, fullNameEditText, nickNameEditText, descriptionEditText);

		// On a validation failure nothing is sent and isDataUnsaved keeps its value, so leaving
		// still prompts.
		if (validate()) {
			User user = unbind();
			getMessenger().editProfile(user, photoFile);
			isDataUnsaved = false;
			// On the finishing path the activity closes right after the request is handed off, so
			// no progress dialog is shown.
			if (finishActivity) {
				getActivity().finish();
			} else {
				Dialogs.showProgressDialog(this);
			}
		}
	}

	/**
	 * Checks the email first and the nickname second, and shows only the first failure.
	 */
	private boolean validate() {
		boolean valid = false;
		String email = emailEditText.getText().toString();
		if (!GifstoryUtils.isValidEmail(email)) {
			Dialogs.showErrorCrouton(this, R.string.edit_profile_error_email);
		} else if (TextUtils.isEmpty(nickNameEditText.getText().toString())) {
			Dialogs.showErrorCrouton(this, R.string.edit_profile_error_empty_nickname);
		} else {
			valid = true;
		}
		return valid;
	}

	@Override
	public void onNegativeButtonClick(String tag) {
		// Leaves the screen and drops the unsaved edits.
		getActivity().finish();
	}

	@AfterTextChange({
			R.id.fullNameEditText,
			R.id.nickNameEditText,
			R.id.emailEditText,
			R.id.phoneEditText,
			R.id.siteEditText,
			R.id.descriptionEditText,
			R.id.geolocationtTextView,
			R.id.datePickerButton,
			R.id.phoneEditText
	})
	void afterTextChangedOnSomeTextViews() {
		// Also fires for programmatic setText, such as the date from onDateSet or the address from
		// GetAddressTask.
		isDataUnsaved = true;
	}

	@ItemSelect(R.id.sexSpinner)
	public void onSexSpinnerItemSelected (boolean selected, int position) {
		// Compares with the sex stored on the session user, not with the previous selection, so
		// choosing the original value again does not clear the flag.
		User user = AppService.getSession(this).getLoggedInUser();
		User.Sex oldSex = User.Sex.getByCode(user.getSex());
		if (oldSex.ordinal() != position) {
			isDataUnsaved = true;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// Only the button text changes; unbind later converts that text with
		// Dates.toServerDateFormat, and the text change marks the form unsaved.
		String dateString = Dates.formatDatePickerDate(year, monthOfYear, dayOfMonth);
		datePickerButton.setText(dateString);
	}

	private User unbind() {
		// A fresh User is built rather than changing the session user, so fields not set here keep
		// whatever values a new User has.
		User userBuilder = new User();
		userBuilder.setFirstName(getText(fullNameEditText));
		userBuilder.setNickName(getText(nickNameEditText));
		userBuilder.setWebsite(getText(siteEditText));
		userBuilder.setBio(getText(descriptionEditText));
		userBuilder.setEmail(getText(emailEditText));
		userBuilder.setPhone(getText(phoneEditText));
		userBuilder.setSex(User.Sex.values()[sexSpinner.getSelectedItemPosition()].code);
		String date = Dates.toServerDateFormat(getText(datePickerButton));
		userBuilder.setBirthday(date);
		unbindLocation(userBuilder);

		return userBuilder;
	}

	private String getText(TextView textView) {
		return textView.getText().toString().trim();
	}

	/**
	 * "France, Lyon" gives country "France" and city "Lyon"; text without the separator all
	 * becomes the country, and tokens after the second are dropped. Empty text leaves both unset.
	 */
	private void unbindLocation(User userBuilder) {
		String location = getText(geolocationTextView);
		if (!TextUtils.isEmpty(location)) {
			String[] locationTokens = location.split(LOCATION_SEPARATOR);
			userBuilder.setCountry(locationTokens[0]);
			if (locationTokens.length > 1) {
				userBuilder.setCityState(locationTokens[1]);
			}
		}
	}

	/**
	 * Builds the "Country, City" form that unbindLocation splits on LOCATION_SEPARATOR, or the
	 * country alone when there is no city.
	 */
	private static String joinLocation(String country, String city) {
		return country + (TextUtils.isEmpty(city) ? "" : LOCATION_SEPARATOR + city);
	}

	private void bind(User user) {
		fullNameEditText.setText(user.getFirstName());
		nickNameEditText.setText(user.getNickName());
		siteEditText.setText(user.getWebsite());
		descriptionEditText.setText(user.getBio());
		emailEditText.setText(user.getEmail());
		phoneEditText.setText(user.getPhone());
		User.Sex sex = User.Sex.getByCode(user.getSex());
		sexSpinner.setSelection(sex.ordinal());
		String date = Dates.toClientDateFormat(user.getBirthday());
		datePickerButton.setText(date);
		// Without a country the location view keeps the text from the layout.
		if (!TextUtils.isEmpty(user.getCountry())) {
			geolocationTextView.setText(joinLocation(user.getCountry(), user.getCityState()));
		}
		// Shows the current server avatar; photoFile stays null until the user picks another
		// image.
		ImageHelper.loadUserAvatar(user.getAvatar(), avatarImageView);
	}

	@Override
	protected void onRequestFinish(Request request) {
		// Only edit-profile requests own the progress dialog that saveProfile opened.
		if(request.isSame(EditProfileRequest.class)) {
			Dialogs.hideProgressDialog(this);
		}
	}

	@Override
	protected void onRequestSuccess(Request request, Object data) {
		if (request.isSame(EditProfileRequest.class)) {
			Dialogs.showCrouton(this, R.string.edit_profile_saved);
		}
	}

	@Click(R.id.geolocationButton)
	void onGeolocationButtonClick() {
		// Geocoder.isPresent is false when the device has no geocoding backend, so the Play
		// Services check is skipped.
		if (!Geocoder.isPresent()) {
			Dialogs.showErrorCrouton(this, R.string.edit_profile_error_no_location);
			Log.e(GifstoryApplication.LOG_TAG, "Failed to get address: no geocoder available.");
		} else if (servicesConnected()) {
			// The last known location can be null when nothing is cached yet, which shows a plain
			// crouton.
			Location location = locationClient.getLastLocation();
			if (location != null) {
				Dialogs.showProgressDialog(this);
				new GetAddressTask().execute(location);
			} else {
				Dialogs.showCrouton(this, R.string.edit_profile_error_no_location);
			}
		}
	}

	/**
	 * Checks only that Google Play services is installed and usable, not that locationClient has
	 * connected. When it is not usable, the platform's error dialog, created with request code 0,
	 * is shown in an ErrorDialogFragment.
	 */
	private boolean servicesConnected() {
		boolean connected = false;
		int resultCode =
				GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		if (resultCode == ConnectionResult.SUCCESS) {
			connected = true;
		} else {
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(), 0);
			if (dialog != null) {
				ErrorDialogFragment errorFragment = new ErrorDialogFragment();
				errorFragment.setDialog(dialog);
				errorFragment.show(getChildFragmentManager(), "Location Updates");
			}
		}
		return connected;
	}

	/*
		Called by Location Services if the attempt to
		Location Services fails.
	*/
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		/*
		* Google Play services can resolve some errors it detects.
		* If the error has a resolution, try sending an Intent to
		* start a Google Play services activity that can resolve
		* error.
		*/
		try {
			if (connectionResult.hasResolution()) {
				// The resolution activity reports back to the hosting activity under
				// CONNECTION_FAILURE_RESOLUTION_REQUEST.
				connectionResult.startResolutionForResult(
						getActivity(),
						CONNECTION_FAILURE_RESOLUTION_REQUEST
				);
			} else {
				showErrorDialog(connectionResult.getErrorCode());
			}
		} catch (IntentSender.SendIntentException e) {
			Log.e(GifstoryApplication.LOG_TAG, "Connection to Google Play Service is failed", e);
		}
	}
	/*
		 * Called by Location Services when the request to connect the
		 * client finishes successfully. At this point, you can
		 * request the current location or start periodic updates
		 */

	@Override
	public void onConnected(Bundle dataBundle) {
	}

	/*
	* Called by Location Services if the connection to the
	* location client drops because of an error.
	*/
	@Override
	public void onDisconnected() {
	}

	/**
	 * Wraps the Play services error dialog in an ErrorDialogFragment on the child fragment
	 * manager; no dialog is shown for codes that have none.
	 */
	private void showErrorDialog(int errorCode) {
		Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, getActivity(), CONNECTION_FAILURE_RESOLUTION_REQUEST);
		if (errorDialog != null) {
			ErrorDialogFragment errorFragment = new ErrorDialogFragment();
			errorFragment.setDialog(errorDialog);
			errorFragment.show(getChildFragmentManager(), ProfileEditFragment.class.getName());
		}
	}

	/**
	 * Turns a Location into "Country, City" in the background and returns an empty string when the
	 * lookup fails or finds nothing; onPostExecute treats empty as an error.
	 */
	private class GetAddressTask extends AsyncTask<Location, Void, String> {
		// Made while the screen is attached: it may close before the lookup runs.
		private final Geocoder geocoder = new Geocoder(getActivity());

		@Override
		protected String doInBackground(Location... params) {
			String addressString = "";
			Location location = params[0];
			List<Address> addresses = null;
			try {
				// Requests at most one address; an IOException such as an unavailable service, or
				// an out-of-range coordinate, leaves addresses null.
				addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			} catch (IOException ioException) {
				Log.e(GifstoryApplication.LOG_TAG, "Error retrieving address from location", ioException);
			} catch (IllegalArgumentException illegalArgException) {
				Log.e(GifstoryApplication.LOG_TAG, String.format("Illegal arguments: Latitude %1$.8f Longitude %2$.8f", location.getLatitude(), location.getLongitude()), illegalArgException);
			}

			if (addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);
				// Uses the same joinLocation format that unbindLocation splits; a missing locality
				// yields the country alone.
				addressString += joinLocation(address.getCountryName(), address.getLocality());
			}
			return addressString;
		}

		@Override
		protected void onPostExecute(String address) {
			// A screen closed or recreated during the lookup has no views or dialogs to update.
			if (!isAdded()) {
				return;
			}
			// Closes the progress dialog that onGeolocationButtonClick opened before starting the
			// task.
			Dialogs.hideProgressDialog(ProfileEditFragment.this);
			if (!TextUtils.isEmpty(address)) {
				geolocationTextView.setText(address);
			} else {
				Dialogs.showErrorCrouton(ProfileEditFragment.this, R.string.edit_profile_error_no_location);
			}
		}
	}

	/**
	 * Passed to the resolution and error dialogs so their results can be told apart.
	 */
	public final static int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	/**
	 * Holds a ready-made Dialog and hands it back from onCreateDialog, which lets the fragment
	 * manager show a platform Dialog.
	 */
	public static class ErrorDialogFragment extends DialogFragment {
		// Global field to contain the error dialog
		private Dialog dialog = null;

		public ErrorDialogFragment() {
			super();
			dialog = null;
		}

		public void setDialog(Dialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return dialog;
		}
	}
}
