/*
 * Lets the user fill one image slot per screenshot the task asks for, then uploads those images
 * with the typed inputs on a background task. Each slot's index is also the activity request code,
 * so onActivityResult maps a picked image back to its slot. The images map is keyed by that index,
 * and submit goes ahead only when every slot has an entry. Only one UploadTask runs at a time: it
 * is held in uploadTask from submit until onPostExecute. onDestroy cancels a running upload and
 * recycles the slot thumbnails.
 */
package velvilia.plat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import velvilia.plat.lib.LogUtil;
import velvilia.plat.util.ApiResponse;
import velvilia.plat.util.DecodedImage;
import velvilia.plat.util.PlatUtils;
import velvilia.plat.util.ResourceUtils;

/**
 * Screenshot upload of a deep task (arguments "dps" and "from"): one image slot per screenshot the
 * task asks for (upic), the texts typed in the layout's input fields, and a submit button that
 * sends them with VelviliaPlat.deepUpload. On success the lists are told (DPS.UPLOAD.DONE with the
 * task, ADS.UPLOAD.DONE with its ad) and the host is called back to leave the screen.
 */
public class DpsUploadFragment extends UploadFragment {
	private static final String TAG = LogUtil.makeLogTag(DpsUploadFragment.class);
	public static final String INTENT_ACTION_DPS_UPLOAD_DONE = "velvilia.plat.intent.action.DPS.UPLOAD.DONE";

	/**
	 * Chosen in onCreateView unless the host set it first; it is used both by the back button and
	 * to leave after a successful upload.
	 */
	private AdsCallback adsCallback;
	private Activity activity;
	private Dps dps;
	private int from;
	/**
	 * Keyed by slot index and filled in onActivityResult; deepUpload reads it on the worker
	 * thread, and onDestroy recycles the thumbnails.
	 */
	private final SparseArray<DecodedImage> images = new SparseArray<DecodedImage>();
	/**
	 * Empty until the view exists, so onActivityResult's bounds check rejects every result that
	 * arrives before then.
	 */
	private ImageView[] slots = new ImageView[0];
	private LinearLayout inputsLayout;
	/**
	 * Non-null while an upload runs, so that repeated taps on the action button do not start a
	 * second upload.
	 */
	private UploadTask uploadTask;

	public void setAdsCallbackListener(AdsCallback callback) {
		this.adsCallback = callback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Required: onCreateView uses dps without a null check. "from" defaults to 1 and is passed
		// on to deepUpload.
		dps = getArguments().getParcelable("dps");
		from = getArguments().getInt("from", 1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = getActivity();
		// The callback set by the host wins, then the activity, then this fragment itself.
		if (adsCallback == null) {
			if (activity instanceof AdsCallback) {
				adsCallback = (AdsCallback) activity;
			} else if (this instanceof AdsCallback) {
				adsCallback = (AdsCallback) this;
			}
		}
		View view = inflater.inflate(ResourceUtils.getLayoutIdentifier(activity, "velvilia_detail_upload"),
				container, false);
		view.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_upload_btnBack"))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (adsCallback != null) {
							adsCallback.onBack();
						}
					}
				});
		TextView title = (TextView) view.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_tvTitle"));
		title.setText(dps.getName());
		TextView guide = (TextView) view.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_guideText"));
		guide.setText(TextUtils.isEmpty(dps.getGuide()) ? "" : Html.fromHtml(dps.getGuide()));
		inputsLayout = (LinearLayout) view.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_inputs_layout"));

		LinearLayout uploadContainer = (LinearLayout) view.findViewById(
				ResourceUtils.getIdIdentifier(activity, "velvilia_upload_container"));
		// There is always at least one slot, even when upic is 0 or negative; with upic 0, submit
		// still needs one image.
		int count = Math.max(1, dps.getUpic());
		slots = new ImageView[count];
		int size = PlatUtils.dipToPixels(activity, 96);
		for (int i = 0; i < count; i++) {
			// The index is copied into a final local for the listener; its value becomes the
			// request code in pickImage.
			final int index = i;
			ImageView slot = new ImageView(activity);
			slot.setScaleType(ImageView.ScaleType.CENTER_CROP);
			slot.setImageResource(ResourceUtils.getDrawableIdentifier(activity, "velvilia_icon_upload"));
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.rightMargin = PlatUtils.dipToPixels(activity, 8);
			slot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pickImage(index);
				}
			});
			uploadContainer.addView(slot, lp);
			slots[i] = slot;
		}

		view.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_btnAction"))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						submit();
					}
				});
		return view;
	}

	private void pickImage(int index) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		// If no app can handle the pick, this shows a toast instead of crashing.
		try {
			startActivityForResult(intent, index);
		} catch (Exception e) {
			LogUtil.LOGE(TAG, e.getMessage(), e);
			PlatUtils.showToast(activity, "没有可用的相册");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks and request codes outside the slot range are dropped; for example, code
		// 3 with two slots does nothing.
		if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null
				|| requestCode < 0 || requestCode >= slots.length) {
			return;
		}
		String path = pathOf(data.getData());
		if (path == null) {
			PlatUtils.showToast(activity, "无法读取该图片");
			return;
		}
		DecodedImage image = decode(path);
		if (image == null) {
			PlatUtils.showToast(activity, "无法读取该图片");
			return;
		}
		// Picking again for the same slot replaces that slot's entry and its shown image.
		images.put(requestCode, image);
		slots[requestCode].setImageBitmap(image.bitmap);
	}

	/**
	 * A file URI gives its path directly. A content URI is resolved through the DATA column. The
	 * result is null when the query finds no row or fails.
	 */
	private String pathOf(Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			cursor = activity.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA },
					null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			LogUtil.LOGE(TAG, e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Reads the image's size and the sample size that brings it within the upload bounds, and a
	 * small thumbnail for the slot.
	 */
	private DecodedImage decode(String path) {
		// The first pass reads only the dimensions, so no pixel memory is allocated.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// A file that is not a readable image leaves the sizes unset, and the pick is rejected.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		DecodedImage image = new DecodedImage();
		image.filePath = path;
		image.outWidth = options.outWidth;
		image.outHeight = options.outHeight;
		int longSide = Math.max(options.outWidth, options.outHeight);
		int shortSide = Math.min(options.outWidth, options.outHeight);
		int sample = 1;
		// The long side is checked against IMAGE_MAX_HEIGHT and the short side against
		// IMAGE_MAX_WIDTH, and the sample doubles until both fit. For example, a long side four
		// times its bound stops at 4.
		while (longSide / sample > PlatUtils.IMAGE_MAX_HEIGHT || shortSide / sample > PlatUtils.IMAGE_MAX_WIDTH) {
			sample *= 2;
		}
		// Only the sample size is kept for the upload; the full image is not decoded here.
		image.inSampleSize = sample;
		BitmapFactory.Options thumb = new BitmapFactory.Options();
		// The thumbnail sample is the long side over 256; for example, 3000 / 256 gives 11. Images
		// shorter than 256 give 0, so it is raised to 1.
		thumb.inSampleSize = Math.max(1, longSide / 256);
		image.bitmap = BitmapFactory.decodeFile(path, thumb);
		return image;
	}

	private void submit() {
		if (uploadTask != null) {
			return;
		}
		// Because keys stay within the slot range, a size equal to slots.length means every slot
		// is filled.
		if (images.size() < slots.length) {
			PlatUtils.showToast(activity, "请先选择需要上传的截图");
			return;
		}
		// Only the direct EditText children of the inputs layout are read, in layout order.
		// Without that layout, an empty array is sent.
		JSONArray inputs = new JSONArray();
		if (inputsLayout != null) {
			for (int i = 0; i < inputsLayout.getChildCount(); i++) {
				View child = inputsLayout.getChildAt(i);
				if (child instanceof EditText) {
					inputs.put(((EditText) child).getText().toString());
				}
			}
		}
		// uploadTask is assigned before execute, so a tap during the upload returns early in
		// submit.
		uploadTask = new UploadTask(inputs);
		uploadTask.execute();
	}

	private final class UploadTask extends AsyncTask<Void, Void, ApiResponse> {
		private final JSONArray inputs;
		private AlertDialog progressDialog;

		UploadTask(JSONArray inputs) {
			this.inputs = inputs;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = PlatUtils.dialogProgress(activity);
		}

		@Override
		protected ApiResponse doInBackground(Void... params) {
			// This runs off the UI thread and reads images, dps and from as they are when it
			// starts.
			return new ApiResponse(PlatUtils.getVelviliaConnect(activity).deepUpload(dps.getId(), images, inputs, from));
		}

		@Override
		protected void onPostExecute(ApiResponse result) {
			// uploadTask is cleared first, so the user can submit again after a failed reply.
			uploadTask = null;
			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					LogUtil.LOGE(TAG, e.getMessage(), e);
				}
			}
			// When the activity is finishing or handleResult returns false, there are no
			// broadcasts and the screen stays open.
			if (activity.isFinishing() || !result.handleResult(activity, "upload")) {
				return;
			}
			try {
				// A reply that cannot be parsed is only logged; the broadcasts still go out with
				// dps unchanged.
				JSONObject jo = (JSONObject) new JSONTokener(result.getData()).nextValue();
				String msg = jo.optString("msg");
				if (!TextUtils.isEmpty(msg)) {
					PlatUtils.showToast(activity, msg);
				}
				JSONObject dp = jo.optJSONObject("dp");
				if (dp != null && dp.has("deep")) {
					// dps is updated in place from the reply's dp.deep, so the broadcasts carry
					// the task's new state.
					dps.fromJson(dp.getJSONObject("deep"));
				}
			} catch (Exception e) {
				LogUtil.LOGE(TAG, e.getMessage(), e);
			}
			Intent done = new Intent(INTENT_ACTION_DPS_UPLOAD_DONE);
			// setPackage limits the broadcast to receivers in the host app.
			done.setPackage(activity.getPackageName());
			done.putExtra("dps", dps);
			activity.sendBroadcast(done);
			if (dps.getAds() != null) {
				Intent adsDone = new Intent(Ads.INTENT_ACTION_ADS_UPLOAD_DONE);
				adsDone.setPackage(activity.getPackageName());
				adsDone.putExtra("ads", dps.getAds());
				activity.sendBroadcast(adsDone);
			}
			// The screen is left only after both broadcasts have been sent.
			if (adsCallback != null) {
				adsCallback.onBack();
			}
		}

		@Override
		protected void onCancelled() {
			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					LogUtil.LOGE(TAG, e.getMessage(), e);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancel(true) may interrupt the request; onCancelled then closes the progress dialog.
		if (uploadTask != null) {
			uploadTask.cancel(true);
		}
		for (int i = 0; i < images.size(); i++) {
			DecodedImage image = images.valueAt(i);
			// Thumbnails that failed to decode are null and are skipped.
			if (image.bitmap != null && !image.bitmap.isRecycled()) {
				image.bitmap.recycle();
			}
		}
	}
}
