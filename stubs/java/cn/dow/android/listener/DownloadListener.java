// Stand-in for the Domob offer-wall SDK (cn.dow.android): download progress callback.
package cn.dow.android.listener;

public interface DownloadListener {
    void onDownloadStart(int id);

    void onProgressChange(int id, long totalSize, long downloadedSize);

    void onDownloadSuccess(int id);

    void onDownloadFailed(int id, String message);

    void onInstallSuccess(int id);
}
