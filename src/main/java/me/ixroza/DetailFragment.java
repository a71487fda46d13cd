/*
 * Shows the detail screen for one Dps item. The item arrives as the "dps" parcelable argument and
 * is fetched from the server by LoadDetailTask. bindDetail then fills the icon, title,
 * description, guide web view, status flag and action buttons. isLoader is true once the item has
 * a guide or guide URL, and it gates both steps: the fetch runs only while guide content is
 * absent, and binding waits until it exists. AdsCallback events drive navigation through
 * TabFragmentActivity, with back popping the stack, uploads opening UploadFragment and HTML
 * opening WebPageFragment2.
 */
package me.ixroza;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import me.ixroza.util.ApiResult;
import me.ixroza.util.AppUtils;
import me.ixroza.util.Client;
import velvilia.plat.lib.LogUtil;
import me.ixroza.util.UserInfo;

import velvilia.plat.Ads;
import velvilia.plat.AdsCallback;
import velvilia.plat.Dps;
import velvilia.plat.util.DeviceUtil;
import velvilia.plat.util.PlatUtils;

import org.json.JSONObject;
import org.json.JSONTokener;

public class DetailFragment extends Fragment implements AdsCallback {
    private static final String logTag = LogUtil.makeLogTag(DetailFragment.class);
    /**
     * The item on screen. It is read from arguments or saved state in onActivityCreated, and
     * LoadDetailTask refreshes it in place via fromJson.
     */
    protected Dps dps;
    /**
     * Host activity captured in onAttach. It is used for intents, toasts, Picasso and the network
     * client.
     */
    private Activity activity;
    ImageView icon;
    TextView title;
    TextView award;
    ImageView flag;
    WebView guideWeb;
    LinearLayout buttonContainer;
    LinearLayout emptyView;
    TextView emptyText;
    ProgressBar emptyProgress;
    ScrollView body;
    ProgressBar loadProgress;
    /**
     * Pending detail fetch; onDestroyView cancels it if it is still running.
     */
    private AsyncTask<String, Void, ApiResult> loadTask;
    /**
     * Receives back, upload and completion events; newInstance points it at the fragment itself.
     */
    private AdsCallback adsListener;

    public void setAdsCallbackListener(AdsCallback adsListener) {
        this.adsListener = adsListener;
    }

    public DetailFragment() {
    }

    /**
     * Stores the item under "dps" and registers the fragment as its own callback, so the fallback
     * lookup in onActivityCreated is skipped.
     */
    public static DetailFragment newInstance(Dps dps) {
        final DetailFragment df = new DetailFragment();
        df.setAdsCallbackListener(df);
        Bundle args = new Bundle();
        args.putParcelable("dps", dps);
        df.setArguments(args);
        return df;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        LogUtil.LOGI(logTag, "onCreateView");
        final View view = inflater.inflate(R.layout.ym_detail, container, false);
        icon = (ImageView) view.findViewById(R.id.ym_ivIcon);
        title = (TextView) view.findViewById(R.id.ym_tvTitle);
        award = (TextView) view.findViewById(R.id.ym_award);
        guideWeb = (WebView) view.findViewById(R.id.ym_guideText);
        guideWeb.getSettings().setJavaScriptEnabled(true);

        guideWeb.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A guide link stays in the app as a WebPageFragment2 page only when viewOut is 0
                // and the URL has no ".apk". Any other link goes to an external ACTION_VIEW
                // handler, or to a toast when no app can take it. Returning true stops the WebView
                // from loading the link itself.
                if (dps.getViewOut() == 0 && !url.contains(".apk")) {
                    TabFragmentActivity.changeFragment(WebPageFragment2.newInstance(url, 70));
                } else {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse(url));
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(intent);
                    } else {
                        AppUtils.showToast(activity, "手机没有应用支持此类型操作!");
                    }
                }

                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                // Only URLs starting with "http" hide the guide and show the spinner, and
                // onPageFinished reverses this under the same test. Other schemes leave both views
                // untouched.
                if (isHttpUrl(url)) {
                    guideWeb.setVisibility(View.GONE);
                    loadProgress.setVisibility(View.VISIBLE);
                    LogUtil.LOGI(logTag, "start " + url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (isHttpUrl(url)) {
                    loadProgress.setVisibility(View.GONE);
                    guideWeb.setVisibility(View.VISIBLE);
                    LogUtil.LOGI(logTag, "finish " + url);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError err) {
                // Any certificate error aborts the page load rather than proceeding.
                handler.cancel();
            }
        });

        // Assigned after the WebViewClient is set. The client callbacks that use it only run once
        // bindDetail loads a page.
        loadProgress = (ProgressBar) view.findViewById(R.id.ym_load_pb);
        buttonContainer = (LinearLayout) view.findViewById(R.id.ym_button_container);
        emptyView = (LinearLayout) view.findViewById(R.id.ym_empty);
        emptyText = (TextView) view.findViewById(R.id.ym_emptyText);
        flag = (ImageView) view.findViewById(R.id.ym_sp_flag);
        emptyProgress = (ProgressBar) view.findViewById(R.id.ym_emptyProgress);
        body = (ScrollView) view.findViewById(R.id.ym_body);
        // Starts in the loading state until a bind shows the body.
        setLoadingView();
        view.findViewById(R.id.ym_btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adsListener != null) {
                    adsListener.onBack();
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtil.LOGI(logTag, "onActivityCreated");
        DeviceUtil.getDeviceInfo(activity);
        // When no callback was set, for example after the system recreates the fragment through
        // the empty constructor, the activity is used if it implements AdsCallback. Otherwise the
        // fragment itself is used, which always implements it.
        if (null == adsListener) {
            if (activity instanceof AdsCallback) {
                setAdsCallbackListener((AdsCallback) activity);
            } else {
                if (this instanceof AdsCallback) {
                    setAdsCallbackListener(this);
                }
            }
        }
        dps = getArguments().getParcelable("dps");
        // Saved state overrides the arguments. A restored item has its guide fields blanked so
        // that isLoader turns false and the detail is fetched again. A restore with no item calls
        // onBack and stops here.
        if (savedInstanceState != null) {
            LogUtil.LOGE(logTag, "recover savedInstanceState ok");
            dps = savedInstanceState.getParcelable("dps");
            if (dps == null) {
                LogUtil.LOGW(logTag, "recover savedInstanceState ok dps is null");
                if (adsListener != null) {
                    adsListener.onBack();
                }
                return;

            } else {
                LogUtil.LOGW(logTag, "recover savedInstanceState ok dps is not null");
                dps.setGuide_url("");
                dps.setGuide("");
            }

        } else {
            LogUtil.LOGI(logTag, "recover null");
        }
        // Fetches only when no guide content exists yet; otherwise onResume binds straight from
        // the stored item.
        if (!isLoader()) {
            loadTask = new LoadDetailTask();
            loadTask.execute(String.valueOf(dps.getId()));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    private void bindDetail() {
        // Binding needs guide content, so an item that has not been loaded leaves the loading view
        // in place.
        if (!isLoader()) {
            LogUtil.LOGI(logTag, "init is not isLoader");
            return;
        }
        if (!TextUtils.isEmpty(dps.getIcon())) {

            // Picasso shows the default icon while loading and on failure; an empty icon URL uses
            // it directly.
            Picasso.with(activity).load(dps.getIcon()).placeholder(R.drawable.detailicon_default)
                    .error(R.drawable.detailicon_default).into(icon);
        } else {
            icon.setImageResource(R.drawable.detailicon_default);
        }

        title.setText(dps.getName());
        String sd = dps.getDescription();
        award.setText(sd);
        String guideUrl = dps.getGuide_url();
        // An absolute http(s) guide URL loads unchanged. A relative path gets Client.getDomain()
        // in front and the user's tk appended, joined with "&" if a query already exists and with
        // "?" otherwise. Example: "/g?id=3" becomes domain + "/g?id=3&tk=" + token.
        if (!AppUtils.isEmpty(guideUrl)) {
            if (isHttpUrl(guideUrl)) {
                guideWeb.loadUrl(guideUrl);
            } else {
                // relative guide path: prefix the server domain and append the user's token
                String domain = Client.getDomain();
                guideUrl = domain + guideUrl;
                if (guideUrl.contains("?")) {
                    guideUrl += "&";
                } else {
                    guideUrl += "?";
                }
                guideUrl += "tk=" + UserInfo.getInstance(activity).getTk();
                guideWeb.loadUrl(guideUrl);
            }
            LogUtil.LOGI(logTag, guideUrl);

        } else {
            // Without a guide URL, the guide text is rendered as inline UTF-8 HTML.
            guideWeb.loadDataWithBaseURL(null, dps.getGuide(), "text/html", "utf-8", null);
        }
        // bindDetail runs on every onResume and after each load. The tag check stops setButton
        // from adding duplicate buttons to the container.
        if (buttonContainer.getTag() == null) {
            setButton();
        }
        setBody();

        // Statuses 4 and 5 get their own flag image; other statuses leave the flag unchanged.
        switch (dps.getStatus()) {
            case 4:
                flag.setImageResource(R.drawable.expire);
                break;
            case 5:
                flag.setImageResource(R.drawable.ym_qw);
                break;

            default:
                break;
        }
    }

    /**
     * Adds up to two equal-weight buttons: a join button when the item has a URL, and an upload
     * button when upic is positive, labelled and enabled according to status.
     */
    public void setButton() {
        // the tag marks that the buttons have already been added
        buttonContainer.setTag("true");
        final String url = dps.getUrl();
        // getUrl must not return null here; an empty string means no join button is added.
        if (!url.equals("")) {
            Button buttonAction = new Button(activity);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            llp.weight = 1;
            buttonContainer.addView(buttonAction, llp);
            buttonAction.setText("立即参与");
            buttonAction.setBackgroundResource(R.drawable.velvilia_main_action);
            buttonAction.setTextSize(15);
            buttonAction.setTextColor(Color.WHITE);
            buttonAction.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The join call runs on its own thread to keep network work off the UI thread.
                    // viewOut 1 then opens the URL externally, and any other value opens it in
                    // WebPageFragment2.
                    final int view_out = dps.getViewOut();
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            PlatUtils.getVelviliaConnect(activity).ymJoin(dps.getId());
                        }
                    }).start();
                    if (view_out == 1) {
                        final Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));
                        if (intent.resolveActivity(activity.getPackageManager()) != null) {
                            activity.startActivity(intent);
                        } else {
                            AppUtils.showToast(activity, "手机没有应用支持此类型操作!");
                        }
                    } else {
                        TabFragmentActivity.changeFragment(WebPageFragment2.newInstance(url, 70));
                    }

                }
            });
        }

        if (dps.getUpic() > 0) {
            Button buttonUpload = new Button(activity);
            LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            llp2.weight = 1;
            buttonContainer.addView(buttonUpload, llp2);
            buttonUpload.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // No null check here; this relies on onActivityCreated having set adsListener.
                    // Upload mode 2 is passed.
                    adsListener.onDetailUpload(dps, 2);
                }
            });

            // Statuses 1, 4 and 5 share the same enabled label and 3 has its own enabled label. 2
            // and 9 disable the button with a different background. Any other status leaves the
            // button without text.
            switch (dps.getStatus()) {
                case 1:
                    buttonUpload.setText("上传截图得大米");
                    buttonUpload.setBackgroundResource(R.drawable.velvilia_blue_action);
                    buttonUpload.setEnabled(true);
                    break;
                case 2:
                    buttonUpload.setText("图片审核中");
                    buttonUpload.setBackgroundResource(R.drawable.blue_action);
                    buttonUpload.setEnabled(false);
                    break;
                case 3:
                    buttonUpload.setText("重新上传");
                    buttonUpload.setBackgroundResource(R.drawable.velvilia_blue_action);
                    buttonUpload.setEnabled(true);
                    break;
                case 4:
                    buttonUpload.setText("上传截图得大米");
                    buttonUpload.setBackgroundResource(R.drawable.velvilia_blue_action);
                    buttonUpload.setEnabled(true);
                    break;
                case 5:
                    buttonUpload.setText("上传截图得大米");
                    buttonUpload.setBackgroundResource(R.drawable.velvilia_blue_action);
                    buttonUpload.setEnabled(true);
                    break;
                case 9:
                    buttonUpload.setText("已完成");
                    buttonUpload.setBackgroundResource(R.drawable.blue_action);
                    buttonUpload.setEnabled(false);
                    break;
                default:
                    break;
            }
            buttonUpload.setTextSize(15);
            buttonUpload.setTextColor(Color.WHITE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.LOGI(logTag, "onResume");
        // Rebinds on every resume once guide content exists, which also covers returning from
        // pushed fragments.
        if (dps != null && isLoader()) {
            bindDetail();

        } else {
            LogUtil.LOGI(logTag, "onResume is not isLoader");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBack() {
        TabFragmentActivity.popBackStack();
    }

    /**
     * Reads an Integer status from the clicked view's tag, and only status 0 forwards the item
     * with upload mode 1. A view without an Integer tag would fail the cast.
     */
    View.OnClickListener uploadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int status = (Integer) v.getTag();
            if (status == 0) {
                if (adsListener != null) {
                    adsListener.onDetailUpload(dps, 1);
                }
            }
        }
    };

    /**
     * Both completion callbacks simply leave the screen.
     */
    @Override
    public void onAppTodayDone(Ads dps) {
        onBack();
    }

    @Override
    public void onDeepTodayDone(Dps dps) {
        onBack();
    }

    @Override
    public void onHandleException(Throwable e) {

    }

    @Override
    public void onDetailInstall(Ads dps) {

    }

    @Override
    public void onDetailCPL(Ads dps) {

    }

    @Override
    public void onDetailUpload(Dps dps, int status) {
        // Opens the upload screen, registering the new fragment as its own callback, as
        // newInstance does here.
        UploadFragment bf = UploadFragment.newInstance(dps, status);

        bf.setAdsCallbackListener(bf);
        TabFragmentActivity.changeFragment(bf);
    }

    @Override
    public void onDetailDeep(Dps dps) {
        // Writes the updated item back into the arguments before leaving.
        getArguments().putParcelable("dps", dps);
        onBack();
    }

    @Override
    public void onDetailHtml(String html, int rightImage) {
        TabFragmentActivity.changeFragment(WebPageFragment2.newInstance(html, 70));

    }

    /**
     * Hides both the body and the loading/error panel.
     */
    public void setEmptyView() {
        body.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Shows the message in the empty panel without the spinner and hides the body.
     */
    public void setEmptyViewError(final String text) {
        emptyView.setVisibility(View.VISIBLE);
        emptyProgress.setVisibility(View.GONE);
        body.setVisibility(View.GONE);
        emptyText.setVisibility(View.VISIBLE);
        emptyText.setText(text);
    }

    public void setLoadingView() {
        emptyView.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.VISIBLE);
        emptyProgress.setVisibility(View.VISIBLE);
        emptyText.setText(R.string.velvilia_loading);
        body.setVisibility(View.GONE);
    }

    public void setBody() {
        body.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Saves the current item so onActivityCreated can restore it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (dps != null) {
            outState.putParcelable("dps", dps);
        }
        super.onSaveInstanceState(outState);

    }

    /**
     * Fetches the item's detail by id off the UI thread, then shows a message, rebinds, or reports
     * the item as done, depending on the server's JSON.
     */
    private final class LoadDetailTask extends AsyncTask<String, Void, ApiResult> {

        @Override
        protected ApiResult doInBackground(String... params) {

            LogUtil.LOGI(logTag, "loadTask");
            final String json = PlatUtils.getVelviliaConnect(activity).ymDetail(dps.getId());
            ApiResult br = new ApiResult(json);
            // A result arriving after cancellation becomes null, so onPostExecute touches no
            // views.
            if (isCancelled()) {
                LogUtil.LOGI(logTag, "isCancelled");
                br = null;
            }
            return br;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setLoadingView();
        }

        @Override
        protected void onPostExecute(ApiResult br) {
            if (br == null) {
                LogUtil.LOGI(logTag, "br is null");
            } else {
                // In the returned JSON, "dlg" 1 shows "msg" in a dialog and "dlg" 2 in a toast.
                // When "open" is 1, the item is refreshed from dp.deep, bound, and broadcast with
                // the LOAD.DONE action, limited to this package. Any other "open" value calls
                // onDeepTodayDone, which goes back.
                if (br.isIsok()) {
                    try {

                        final JSONObject jsonObject = (JSONObject) new JSONTokener(br.getData())
                                .nextValue();

                        String msg = jsonObject.optString("msg");
                        int msg_type = jsonObject.optInt("dlg");
                        int is_validate = jsonObject.optInt("open");

                        if (msg_type == 1) {
                            AppUtils.showErrorDlg(activity, "温馨提示", msg, false);
                        } else if (msg_type == 2) {
                            AppUtils.showToast(activity, msg);
                        }
                        if (is_validate == 1) {

                            final JSONObject jsonObject2 = jsonObject.getJSONObject("dp")
                                    .getJSONObject("deep");
                            dps.fromJson(jsonObject2);
                            bindDetail();
                            Intent intent = new Intent("velvilia.plat.intent.action.DPS.LOAD.DONE");
                            intent.setPackage(activity.getPackageName());
                            intent.putExtra("dps", dps);
                            activity.sendBroadcast(intent);
                            return;
                        } else {
                            if (adsListener != null) {
                                adsListener.onDeepTodayDone(dps);
                            }
                            return;
                        }
                    } catch (Exception e) {
                        // Parse failures fall through to the error panel, as does a result that is
                        // not ok.
                        LogUtil.LOGE(logTag, e.getMessage(), e);
                    }
                }
                setEmptyViewError(getString(R.string.velvilia_no_search_results));
            }

        }
    }

    @Override
    public void onDestroyView() {
        LogUtil.LOGI(logTag, "onDestroyView");
        // Cancels an unfinished fetch with interruption so it cannot bind views that are being
        // torn down.
        if (loadTask != null) {
            if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                boolean cancel = loadTask.cancel(true);
                LogUtil.LOGI(logTag, "mAsyncTask cancel:" + cancel);
            } else {
                LogUtil.LOGI(logTag, "AsyncTask.Status.FINISHED");
            }
            loadTask = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        LogUtil.LOGI(logTag, "onDestroy");
        super.onDestroy();
    }

    /**
     * True when an item is present and has either inline guide HTML or a guide URL.
     */
    public boolean isLoader() {
        return dps != null && (!AppUtils.isEmpty(dps.getGuide())
                || !AppUtils.isEmpty(dps.getGuide_url()));
    }

    private static boolean isHttpUrl(String url) {
        // The "http" prefix test alone already matches "https" URLs.
        if (url != null && (url.startsWith("https") || url.startsWith("http"))) {
            return true;
        }
        return false;
    }

}
