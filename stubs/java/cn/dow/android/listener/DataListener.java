// Stand-in for the Domob offer-wall SDK (cn.dow.android): data request callback.
package cn.dow.android.listener;

public interface DataListener {
    void onResponse(Object... data);

    void onError(String message);
}
