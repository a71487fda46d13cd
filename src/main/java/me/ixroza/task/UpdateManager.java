/*
 * Checks the server for a newer app version, shows an update or share dialog, downloads the
 * package and hands it to the system installer. UpdateTask calls Client.checkUpdate. A newer
 * version opens showUpdateDialog in MZ_UPDATE mode; otherwise it may run NoticeTask, which fetches
 * a notice and shows it with rewritten link spans. downLoadShare and browserDownload open the same
 * dialog in the share modes. The update button starts one DownloadTask, held in the shared task
 * field until its onPostExecute clears it, and the volatile state field lets the cancel button
 * stop the download loop on the worker thread.
 */
package me.ixroza.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import me.ixroza.InstallState;
import me.ixroza.R;
import me.ixroza.util.ApiResult;
import me.ixroza.util.AppUtils;
import me.ixroza.util.Client;
import velvilia.plat.lib.LogUtil;
import me.ixroza.util.Prefs;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 版本更新相关逻辑: 普通更新, 分享下载, 浏览器分享下载, 以及公告提示
 */
public class UpdateManager {
	private static final String TAG = LogUtil.makeLogTag(UpdateManager.class);
	/**
	 * Modes passed to showUpdateDialog as what: MZ_UPDATE uses the update layout, keeps the
	 * version text and leaves the dialog open after install starts; SHARE and BROWSER_SHARE use
	 * the share layout and close it.
	 */
	public static final int MZ_UPDATE = 1;
	public static final int SHARE = 2;
	public static final int BROWSER_SHARE = 3;
	private Activity activity;
	private String url;
	/**
	 * Written by the cancel button on the UI thread and read by the download loop on a worker
	 * thread, hence volatile; nothing in this class sets it back after SHUTDOWN.
	 */
	private volatile int state;
	/**
	 * Non-null while a download runs, so repeated taps on the update button start nothing;
	 * DownloadTask.onPostExecute sets it back to null.
	 */
	protected AsyncTask<String, Integer, String> task;

	/**
	 * url is what UpdateTask sends to Client.checkUpdate, and the value "about" makes a no-update
	 * answer show a toast instead of checking for a notice.
	 */
	public UpdateManager(Activity activity, String url) {
		this.activity = activity;
		this.url = url;
	}

	/**
	 * Cancelable share dialog; the button is relabelled only when desc equals the
	 * upgrade_share_desc string.
	 */
	public void downLoadShare(String title,String desc,String url) {
		showUpdateDialog(false, title, desc, url,SHARE);
	}
	
	public void browserDownload(String desc,String url) {
		// The "1.0" version is never seen, because every mode other than MZ_UPDATE hides the
		// version text.
		showUpdateDialog(false,"1.0",desc,url,BROWSER_SHARE);
	}

	private void showUpdateDialog(final boolean mustUpdate, String vName,
			final String vDesc, final String url, final int what) {
		
		// When mustUpdate is true, the cancel button and divider are hidden and every key is
		// consumed, so the dialog cannot be left until the download starts.
		final AlertDialog dialog = new AlertDialog.Builder(activity).create();
		dialog.setCancelable(false); // 不可取消
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			// 强制更新时拦截按键
			@Override
			public final boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Returning true consumes the key, including back, so a forced update cannot be
				// dismissed by key.
				return mustUpdate;
			}
		});
		// The window content is set after show(), replacing the layout the AlertDialog installs
		// when it is created; the lookups below search that content.
		dialog.show();
		
		Window window = dialog.getWindow();
		switch(what){
		case MZ_UPDATE:
			window.setContentView(R.layout.updatedlg);//更新对话框
			break;
		case SHARE:
			window.setContentView(R.layout.download_share);//分享对话框
			break;
		case BROWSER_SHARE:
			window.setContentView(R.layout.download_share);//分享对话框
			break;
		}


		// Both layouts must define upTvVersion, since it is looked up in every mode and only
		// hidden afterwards.
		TextView tvVersion = (TextView) window.findViewById(R.id.upTvVersion);
		tvVersion.setText("版本: " + vName);
		if(what!=MZ_UPDATE){
			tvVersion.setVisibility(View.GONE);
		}
		TextView tvContent = (TextView) window.findViewById(R.id.upTvContent);
		tvContent.setText(Html.fromHtml(vDesc));
		final ProgressBar progressBar = (ProgressBar) window
				.findViewById(R.id.upPbDownload);

		Button btnUpdate = (Button) window.findViewById(R.id.upBtnUpdate);
		// In SHARE mode, an exact match with the upgrade_share_desc string is what marks an
		// upgrade offer, so vDesc must be non-null here.
		if(what==SHARE){
			String upgrade = activity.getString(R.string.upgrade_share_desc);
			if(vDesc.equals(upgrade)){
				btnUpdate.setText("升级");
			}
		}
		Button btnCancelUpdate = (Button) window
				.findViewById(R.id.cancelBtnUpdate);
		if (mustUpdate) {
			btnCancelUpdate.setVisibility(View.GONE);

			View divider = window.findViewById(R.id.btn_divider);
			divider.setVisibility(View.GONE);
		}
		btnCancelUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				if (!mustUpdate) {
					// SHUTDOWN is set before dismissing so a running download breaks after its
					// current chunk and onPostExecute skips installing.
					state = InstallState.SHUTDOWN;
					dialog.dismiss();
				}
			}
		});

		btnUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				if (task == null) {
					// MZ_UPDATE passes no dialog, so its dialog stays open after the installer
					// starts; share modes pass it so it closes.
					if(what==MZ_UPDATE){
						task = new DownloadTask(progressBar);
					}else{
						task = new DownloadTask(progressBar, dialog);
					}
					task.execute(url);
				}
			}
		});
	}

	/**
	 * Runs the version check off the UI thread, then parses the answer on it; nothing happens
	 * unless handleResult(null, "upgrade") returns true.
	 */
	public final class UpdateTask extends
			AsyncTask<Object, Integer, Object> {

		@Override
		protected final Object doInBackground(Object[] params) {
			return Client.checkUpdate(activity, url);
		}

		@Override
		protected final void onPostExecute(Object result) {

			ApiResult apiResult = (ApiResult) result;

			if (apiResult.handleResult(null,"upgrade")) {
				try {
					// A payload that is not a JSON object makes this cast throw, and the catch
					// below only logs it.
					JSONObject dic = (JSONObject) new JSONTokener(apiResult
							.getData()).nextValue();
					// A missing isnew reads as false and takes the no-update path.
					if (!dic.optBoolean("isnew")) {
						if ("about".equals(url)) {
							Toast.makeText(activity, "当前为最新版", Toast.LENGTH_SHORT)
									.show();
						} else {
							// The notice is fetched only when the dlg_1 preference is non-empty.
							if (!AppUtils.isEmpty(Prefs.getString(activity,
									"dlg_1"))) {
								new NoticeTask().execute();
							}
						}
					} else {// 新更新
						String vName = dic.optString("ver");
						String vDesc = dic.optString("desc");
						String upurl = dic.optString("url");
						// A missing must reads as false, giving an optional update with a cancel
						// button.
						boolean mustUpdate = dic.optBoolean("must");
						showUpdateDialog(mustUpdate, vName, vDesc, upurl,MZ_UPDATE);
					}
				} catch (Exception e) {
					LogUtil.LOGE(TAG, e.getMessage(), e);
				}
			}
		}
	}

	final class DownloadTask extends AsyncTask<String, Integer, String> {

		/**
		 * Content length from the connection; it is -1 when the server sends none, which makes
		 * every computed percentage negative and keeps the bar indeterminate.
		 */
		private int totalBytes = 0;
		private int downloadedBytes = 0;
		private ProgressBar progressBar;
		private AlertDialog dialog;

		/**
		 * dialog 为 null 时安装后不关闭对话框
		 */
		public DownloadTask(ProgressBar progressBar, AlertDialog dialog) {
			this.progressBar = progressBar;
			this.dialog = dialog;
		}

		public DownloadTask(ProgressBar progressBar) {
			this(progressBar, null);
		}

		// 下载安装包
		@Override
		protected final String doInBackground(String... params) {
			return downloadApk(params);
		}

		private String downloadApk(String... params) {
			String target = null;
			InputStream in = null;
			FileOutputStream out = null;
			try {
				URL url = new URL(params[0]);
				URLConnection conn = url.openConnection();
				conn.connect();
				in = conn.getInputStream();
				totalBytes = conn.getContentLength();

				File downloadDir = Environment
						.getExternalStoragePublicDirectory(AppUtils
								.getDirectoryDownload());

				// The package always goes to the public download directory under
				// velvilia/ixroza_update.apk, and any older copy is deleted first.
				File velviliaDir = new File(downloadDir, "velvilia");
				File downloadFile = new File(velviliaDir, "ixroza_update.apk");
				velviliaDir.mkdirs();

				if (downloadFile.exists()) {
					downloadFile.delete();
				}
				
				// 没有输入流时不下载
				if(in==null){
				    // Returning null here means onPostExecute installs nothing.
				    return target;
				}
				out = new FileOutputStream(downloadFile);
				byte[] buffer = new byte[1024];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					downloadedBytes += len;
					// Percentage from bytes so far, e.g. 1024 of 2048 bytes gives 0.5 and progress
					// 50.
					float temp = (float) downloadedBytes / totalBytes;
					updateProgress((int) (temp * 100));
					// Cancellation is checked only after the current chunk is written.
					if (state == InstallState.SHUTDOWN) {
						break;
					}
				}
				// 读取完毕时进度置满
				if (len == -1) {
					updateProgress(100);
				}
				// Set even after a cancel break; onPostExecute checks state again before
				// installing. Any exception above leaves it null.
				target = downloadFile.getAbsolutePath();
			} catch (MalformedURLException e) {
				LogUtil.LOGE(TAG, e.getMessage(), e);
			} catch (IOException e) {
				LogUtil.LOGE(TAG, e.getMessage(), e);
			} finally {
				try {
					if (in != null) {
						in.close();
					}
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					LogUtil.LOGE(TAG, e.getMessage(), e);
				}
			}
			return target;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(0);
		}

		// 界面数据切潮 在主线程里面
		@Override
		protected final void onPostExecute(String result) {
			String target = result;
			try {
				if (target != null && state != InstallState.SHUTDOWN) {
					// 安装 intent
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.setDataAndType(Uri.parse("file://" + target),
							"application/vnd.android.package-archive");
					activity.startActivity(i);
					if (dialog != null) {
						dialog.dismiss();
					}
				}
			} catch (Exception e) {
				LogUtil.LOGE(TAG, e.getMessage(), e);
			}
			// Cleared in every case so another tap can start a new download.
			task = null;
		}

		private void updateProgress(final int progress) {
			// The first positive value turns an indeterminate bar determinate and resizes it; this
			// is posted to the bar's thread because the method runs on the worker thread.
			if (progress > 0 && progressBar.isIndeterminate()) {
				progressBar.post(new Runnable() {
					@Override
					public final void run() {
						RelativeLayout.LayoutParams vParams = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								AppUtils.dipToPixels(activity, 10));
						vParams.setMargins(0, 0, 0, 0);
						vParams.addRule(RelativeLayout.ABOVE,
								R.id.downlinearLayoutbt);
						progressBar.setLayoutParams(vParams);
						progressBar.setIndeterminate(false);
					}
				});
			}
			progressBar.setProgress(progress);
		}
	}

	/**
	 * Fetches a notice and, when is_new is true, shows its title and HTML content.
	 */
	private final class NoticeTask extends AsyncTask<Object, Integer, Object> {

		@Override
		protected final Object doInBackground(Object[] params) {
			return Client.fetchNotice(activity);
		}

		@Override
		protected final void onPostExecute(Object result) {
			ApiResult apiResult = (ApiResult) result;
			if (apiResult.isIsok()) {
				try {
					JSONObject dic = (JSONObject) new JSONTokener(apiResult
							.getData()).nextValue();
					boolean nv = dic.optBoolean("is_new");
					if (nv) {
						String version = dic.optString("version");
						String title = dic.optString("title");
						String content = dic.optString("content");
						showNotice(activity, title, content, true, version);
					}
				} catch (Exception e) {
					LogUtil.LOGE(TAG, e.getMessage(), e);
				}
			}
		}

		
		/**
		 * With source true, the tip is rendered as HTML and each URLSpan is replaced by an
		 * AppUtils.LinkClickSpan over the same range, built with this dialog.
		 */
		public final void showNotice(final Activity activity, String title,
				String tip, boolean source, final String version) {

			final AlertDialog alertDialog = new AlertDialog.Builder(activity)
					.create();
			alertDialog.setCanceledOnTouchOutside(false);
			try {
				// A failing show() is only logged; setup continues on the dialog's window.
				alertDialog.show();
			} catch (Exception e) {
				LogUtil.LOGE(TAG, e.getMessage(), e);
			}
			Window window = alertDialog.getWindow();
			window.setContentView(R.layout.activity_dlg);
			TextView atiTitle = (TextView) window
					.findViewById(R.id.activity_title);
			atiTitle.setText(title);
			TextView atiMsg = (TextView) window
					.findViewById(R.id.activity_message);
			if (source) {
				atiMsg.setText(Html.fromHtml(tip));
				atiMsg.setMovementMethod(LinkMovementMethod.getInstance());
				CharSequence text = atiMsg.getText();
				if (text instanceof Spannable) {
					int end = text.length();
					Spannable sp = (Spannable) atiMsg.getText();
					URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
					SpannableStringBuilder style = new SpannableStringBuilder(
							text);
					// Clearing every copied span leaves only the new link spans, dropping other
					// HTML styling.
					style.clearSpans();// should clear old spans
					for (URLSpan url : urls) {
						AppUtils.LinkClickSpan myURLSpan = new AppUtils.LinkClickSpan(activity,
								alertDialog, url.getURL());
						style.setSpan(myURLSpan, sp.getSpanStart(url),
								sp.getSpanEnd(url),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					atiMsg.setText(style);
				}
			} else {
				atiMsg.setText(tip);
			}
			Button gotIt = (Button) window.findViewById(R.id.gotit);
			gotIt.setText("知道了");
			gotIt.setOnClickListener(new View.OnClickListener() {

				@Override
				public final void onClick(View v) {
					alertDialog.dismiss();
				}
			});
			Button action = (Button) window.findViewById(R.id.action);
			action.setText("不再提醒");
			action.setOnClickListener(new View.OnClickListener() {

				@Override
				public final void onClick(View v) {
					alertDialog.dismiss();
					// Stores this notice's version under dlg_nv when the user asks not to be
					// reminded.
					Prefs.putString(activity, "dlg_nv", version);
				}
			});
		}
	}

}
