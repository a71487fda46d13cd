/*
 * Shows ad-related user feedback: a remaining-time string built from string resources, a dialog
 * for a failed download, and a status-bar notification for points earned. The notification path
 * can fetch the ad's icon asynchronously with Picasso, and the two static target fields carry the
 * pending icon load from one call to the next so a newer call can cancel an older one.
 * getNotificationIcon also supplies the small icon for that notification.
 */
package velvilia.plat.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.ref.WeakReference;

import velvilia.plat.Ads;
import velvilia.plat.NotificationIconTarget;
import velvilia.plat.downloads.DownloadDao;
import velvilia.plat.downloads.DownloadInfo;
import velvilia.plat.lib.LogUtil;

/**
 * 广告通知
 */
public class AdNotifications extends PlatUtils {
	private static final String logTag = LogUtil
			.makeLogTag(AdNotifications.class);

	/**
	 * Lets showFailedDialog get an Activity for the dialog, and lets the retry button ask the host
	 * to reload its list.
	 */
	public interface HostActivity {

		/** 获得宿主 Activity */
		Activity getActivity();

		/**
		 * 重新载入游标
		 */
		void startLoadCursorTask();
	}

	/** 上一次通知图标的加载目标，用于取消尚未完成的图片请求 */
	public static WeakReference<Target> mTarget = null;

	/** 当前通知图标的加载目标，强引用保持其存活直到图片加载完成 */
	private static Target sIconTarget = null;

	/**
	 * 格式化积分实效秒
	 */
	public static String getExptimeformatElapsedTime(Context context,
			long secondsRemaining) {
		// Splits the total into whole minutes and leftover seconds, e.g. 125 becomes 2 minutes and
		// 5 seconds; values under 60, including zero or negatives, stay as plain seconds.
		long minutesRemaining = 0;
		if (secondsRemaining >= 60) {
			minutesRemaining = secondsRemaining / 60;
			secondsRemaining -= minutesRemaining * 60;
		}
		String remainingString;
		// Picks the format from the split: 125 gives the minutes-and-seconds format, 120 gives the
		// minutes-only format, and 45 or 0 gives the seconds format.
		if (minutesRemaining > 0 && secondsRemaining > 0) {
			remainingString = context
					.getString(ResourceUtils.getStringIdentifier(context,
							"velvilia_exptime_format_mm_ss"),
							minutesRemaining, secondsRemaining);
		} else if (minutesRemaining > 0) {
			remainingString = context.getString(
					ResourceUtils.getStringIdentifier(context,
							"velvilia_exptime_format_mm"), minutesRemaining);
		} else {
			remainingString = context.getString(
					ResourceUtils.getStringIdentifier(context,
							"velvilia_exptime_format_ss"), secondsRemaining);
		}
		return remainingString;
	}

	/**
	 * 下载失败对话框
	 * 
	 * @param downloadDao
	 *            设置下载状态
	 * @param hostActivity
	 *            宿主 Activity
	 * @param downloadInfo
	 *            下载信息
	 * @param text
	 *            将要显示的信息
	 * @param ads
	 *            广告信息
	 */
	public static void showFailedDialog(final DownloadDao downloadDao,
			final HostActivity hostActivity, final DownloadInfo downloadInfo,
			String text, final Ads ads) {
		final Activity activity = hostActivity.getActivity();
		// The dialog starts empty and is shown before its window content is set, because an
		// AlertDialog builds its own layout on first show and would otherwise overwrite the custom
		// one.
		final AlertDialog dialog = new AlertDialog.Builder(activity).create();
		dialog.setCanceledOnTouchOutside(false);
		// A failed show is only logged; the window setup below still runs.
		try {
			dialog.show();
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
		Window window = dialog.getWindow();
		window.setContentView(ResourceUtils.getLayoutIdentifier(activity,
				"velvilia_activity_dlg"));

		((TextView) window.findViewById(ResourceUtils.getIdIdentifier(activity,
				"velvilia_activity_title")))
				.setText(ResourceUtils.getStringIdentifier(activity,
						"velvilia_dialog_title_not_available"));
		((TextView) window.findViewById(ResourceUtils.getIdIdentifier(activity,
				"velvilia_activity_message"))).setText(text);

		// The left button deletes the download row by its id and logs how many rows were marked.
		Button button = (Button) window.findViewById(ResourceUtils
				.getIdIdentifier(activity, "velvilia_gotit"));
		button.setText(ResourceUtils.getStringIdentifier(activity,
				"velvilia_delete_download"));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				int count = downloadDao.markRowDeleted(downloadInfo.mId);
				LogUtil.LOGV(logTag, "count:" + count);
			}
		});

		// The right button retries: it closes the dialog, starts the ad download again, then asks
		// the host to reload its cursor.
		Button button_action = (Button) window.findViewById(ResourceUtils
				.getIdIdentifier(activity, "velvilia_action"));
		button_action.setText(ResourceUtils.getStringIdentifier(activity,
				"velvilia_retry_download"));
		button_action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				download(hostActivity.getActivity(), ads);

				hostActivity.startLoadCursorTask();
			}
		});
	}

	/**
	 * 积分 Notify
	 * 
	 * @param context
	 *            上下文
	 * @param text
	 *            将要显示的信息
	 * @param ads
	 *            广告
	 */
	public static void pointNotify(final Context context, String text,
			Ads ads) {
		NotificationManager NM = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context);

		builder.setSmallIcon(getNotificationIcon(context));
		String contextTitle = getApplicationName(context);

		builder.setContentTitle(contextTitle);
		builder.setContentText(text);
		builder.setTicker(text);
		builder.setDefaults(Notification.DEFAULT_ALL);
		builder.setAutoCancel(true);

		// Icon loading and the accent colour apply only on Lollipop and later, and only when the
		// ad has an icon URL.
		boolean useLollipopNotifications = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? false
				: true;

		if (useLollipopNotifications) {
			if (!TextUtils.isEmpty(ads.getIcon())) {
				// Cancels the earlier icon request if one may still be pending, so a slow old load
				// cannot post its icon after this one.
				if (mTarget != null) {
					Picasso.with(context).cancelRequest(mTarget.get());
				}
				builder.setColor(context.getResources().getColor(
						ResourceUtils.getColorIdentifier(context,
								"velvilia_main_color")));
				// The target gets the manager, the builder and the same notification id used
				// below, so it can reissue this notification once the icon arrives.
				NotificationIconTarget notificationIconTarget = new NotificationIconTarget(
						NM, builder,
						ResourceUtils.getIdIdentifier(context,
								"VELVILIA_TAG_POINT_NOTIFY_ID"));
				Picasso.with(context).load(ads.getIcon())
						.into(notificationIconTarget);
				// The loader holds targets weakly, so a strong reference keeps this one alive until the icon loads.
				sIconTarget = notificationIconTarget;
				mTarget = new WeakReference<Target>(notificationIconTarget);
			}
		}

		String action;
		// CPL ads use a separate action, so their PendingIntent stays distinct from the one for
		// other ads.
		if (ads.isCpl()) {
			action = "velvilia.plat.intent.action.CPL.ADS.NOTIFIER.CLICKED";
		} else {
			action = "velvilia.plat.intent.action.ADS.NOTIFIER.CLICKED";
		}
		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		intent.putExtra("ads", ads);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		// With request code 0 and FLAG_UPDATE_CURRENT, each call with the same action reuses one
		// PendingIntent and replaces its "ads" extra with the newest ad.
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setContentIntent(pi);

		// Cancelling first removes any earlier points notification, so the new one is posted
		// afresh instead of updating it in place.
		NM.cancel(ResourceUtils.getIdIdentifier(context, "VELVILIA_TAG_POINT_NOTIFY_ID"));

		NM.notify(ResourceUtils.getIdIdentifier(context, "VELVILIA_TAG_POINT_NOTIFY_ID"),
				builder.build());
	}

	/**
	 * Lollipop and later get the silhouette drawable; earlier versions get the regular message
	 * icon.
	 */
	public static int getNotificationIcon(Context context) {
		boolean useLollipopNotifications = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? false
				: true;
		return useLollipopNotifications ? ResourceUtils.getDrawableIdentifier(
				context, "velvilia_ic_stat_notify_silhouette_msg")
				: ResourceUtils.getDrawableIdentifier(context,
						"velvilia_ic_stat_notify_msg");
	}
}
