package velvilia.plat;

/**
 * Host hooks for deep-task pages, set with AdChannel.setCustomCallback.
 */
public interface CustomCallback {
	/** Turns a guide_url that is no http URL into one to load; empty means load nothing. */
	String customURL(String guideUrl);

	/** Opens an in-app link instead of AdsCallback.onDetailHtml. */
	void onDetailHtml(String url, int inside);
}
