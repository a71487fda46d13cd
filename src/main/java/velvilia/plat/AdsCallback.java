package velvilia.plat;

/**
 * What a detail screen reports to its host: going back, a task done for today, or another
 * detail screen to open.
 */
public interface AdsCallback {
	void onBack();

	void onAppTodayDone(Ads ads);

	void onDeepTodayDone(Dps dps);

	void onHandleException(Throwable e);

	void onDetailInstall(Ads ads);

	void onDetailCPL(Ads ads);

	void onDetailUpload(Dps dps, int from);

	void onDetailDeep(Dps dps);

	void onDetailHtml(String url, int inside);
}
