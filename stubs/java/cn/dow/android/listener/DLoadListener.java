// Stand-in for the Domob offer-wall SDK (cn.dow.android), which no registry serves: init
// progress callback.
package cn.dow.android.listener;

public interface DLoadListener {
    void onStart();

    void onLoading();

    void onSuccess();

    void onFail();
}
