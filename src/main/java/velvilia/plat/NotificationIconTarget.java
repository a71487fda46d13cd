/*
 * Holds the notification manager, builder and id of a notification that is already shown. When
 * Picasso delivers the bitmap, it sets it as the large icon and posts under the same id, which
 * replaces that notification in place. A failed load or a placeholder leaves the notification
 * unchanged.
 */
package velvilia.plat;

import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.NotificationCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Puts an ad's icon, once Picasso has it, as the large icon of a shown notification.
 */
public class NotificationIconTarget implements Target {
	private final NotificationManager notificationManager;
	private final NotificationCompat.Builder builder;
	private final int notificationId;

	public NotificationIconTarget(NotificationManager notificationManager, NotificationCompat.Builder builder,
			int notificationId) {
		this.notificationManager = notificationManager;
		this.builder = builder;
		this.notificationId = notificationId;
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		builder.setLargeIcon(bitmap);
		notificationManager.notify(notificationId, builder.build());
	}

	@Override
	public void onBitmapFailed(Drawable errorDrawable) {
	}

	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {
	}
}
