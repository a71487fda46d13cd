/*
 * Runs a two-page code redemption flow in a ViewFlipper. The first page shows an account name and
 * a tap-to-copy public number, plus an input whose code CodeSubmitTask sends to Client.wxHongbao
 * along with the package name from the arguments. On success with package "bo" the fragment pops
 * the back stack; any other package slides to the finish page and resets the action bar's back
 * action. A global layout listener on the flipper watches the visible window height, adding
 * padding and scrolling so the input stays visible while the soft keyboard is open.
 */
package me.ixroza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import me.ixroza.util.ApiResult;
import me.ixroza.util.AppUtils;
import me.ixroza.util.Client;
import velvilia.plat.lib.LogUtil;
import me.ixroza.util.Task;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WxFollowFragment extends Fragment {
    private static final String logTag = LogUtil.makeLogTag(WxFollowFragment.class);
    @SuppressWarnings("hiding")
    Activity  activity;
    private ViewFlipper flipper;
    ScrollView scrollView;
    private View finishPage;
    private TextView nameText;
    private TextView numberText;
    private TextView noticeText;
    private EditText inputEdit;
    private Button commitButton;
    private Button doneButton;
    private String accountName;
    String publicNumber;
    View paddingView;
    /**
     * Kept in a field so onDestroyView can remove the same instance it registered.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }
    @SuppressWarnings("deprecation")
    @Override
    public void onDestroyView() {
        // Removing the listener stops it from scrolling views of a destroyed layout, and nulling
        // it prevents a second removal.
        if (flipper != null && layoutListener != null) {
            flipper.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            layoutListener = null;
        }
        super.onDestroyView();
    }
    /**
     * The task's description becomes the public number, and its package name is stored as
     * "field1", which is read later both as the submit type and to pick the path after success.
     */
    public static Fragment newInstance(Task task) {
        Fragment fragment = new WxFollowFragment();
        Bundle bundle = new Bundle();
        bundle.putString("name", task.getName());
        bundle.putString("description", task.getDescription());
        bundle.putString("field1", task.getPackageName());
        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.wx_hongbao, container, false);
        Bundle bundle = getArguments();
        accountName = bundle.getString("name");
        if (TextUtils.isEmpty(accountName))
            accountName = "示例账号";
        publicNumber = bundle.getString("description");
        if (TextUtils.isEmpty(publicNumber))
            publicNumber = "example_account";
        scrollView = (ScrollView) layout.findViewById(R.id.start_page);
        finishPage = layout.findViewById(R.id.finish_page);
        nameText = (TextView) layout.findViewById(R.id.wx_name);
        numberText = (TextView) layout.findViewById(R.id.wx_number);
        noticeText = (TextView) layout.findViewById(R.id.wx_notice);
        inputEdit = (EditText) layout.findViewById(R.id.wx_input);
        commitButton = (Button) layout.findViewById(R.id.wx_commit);
        doneButton = (Button) layout.findViewById(R.id.wx_done);
        flipper = (ViewFlipper) layout.findViewById(R.id.wx_vf);
        this.paddingView = layout.findViewById(R.id.padding);
        scrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                // Dragging the scroll view hides the keyboard, and returning false lets the scroll
                // view still handle the drag.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    InputMethodManager imm = (InputMethodManager) activity
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(scrollView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                return false;
            }
        });
        //监听键盘
        flipper.getViewTreeObserver().addOnGlobalLayoutListener(
                        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                            
                            @Override
                            public final void onGlobalLayout() {
                                Rect r = new Rect();
                                //r will be populated with the coordinates of your view that area still visible.
                                activity.getWindow().getDecorView()
                                                .getWindowVisibleDisplayFrame(r);

                                // If the visible frame ends above 420dp, the difference is
                                // scrolled away. For example, with 420dp at 1260 px and the
                                // keyboard leaving the frame bottom at 900 px, the padding shows
                                // and the view scrolls to 360.
                                int bottom = r.bottom;
                                int top = AppUtils.dipToPixels(activity, 420);
                                if (bottom < top) {
                                    paddingView.setVisibility(View.VISIBLE);
                                    scrollView.smoothScrollTo(0, top - bottom);
                                }else {
                                    // With no keyboard covering that height, the padding is
                                    // removed and the view returns to the top.
                                    paddingView.setVisibility(View.GONE);
                                    scrollView.smoothScrollTo(0, 0);
                                }
                                
                            }
                        });
        nameText.setText("第一步，关注“" + accountName + "”公众号");
        numberText.setText(publicNumber);
        numberText.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public final void onClick(View v) {
                // API level 11 brought the ClipData-based clipboard, and older versions fall back
                // to the text-only clipboard service.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clip.setPrimaryClip(ClipData.newPlainText("label", publicNumber));
                } else {
                    android.text.ClipboardManager clip = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clip.setText(publicNumber);
                }
                AppUtils.showToast(activity, "公众号已复制到剪贴板!");
            }
        });
        noticeText.setText("点击虚线框自动复制" + accountName + "公众号，到微信搜索并关注");
        commitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                // An AsyncTask can run only once, so each tap starts a new one.
                new CodeSubmitTask().execute();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                TabFragmentActivity.showHome();
            }
        });
        return layout;
    }
    final class CodeSubmitTask extends AsyncTask {
        private String code;
        private AlertDialog progressDialog;
        private String type;
        @Override
        public final void onPreExecute() {
            // The input is read here on the main thread, before doInBackground runs.
            code = inputEdit.getText().toString();
            if (TextUtils.isEmpty(code)) {
                // Cancelling before the work starts leads to onCancelled instead of onPostExecute.
                // progressDialog is still null on this path, which the null check in onCancelled
                // allows for.
                cancel(true);
                AppUtils.showLongToast(activity, "请填写验证码");
                return;
            }
            progressDialog = AppUtils.dialogProgress(activity);
            // The package name argument is sent as the request's type.
            type = getArguments().getString("field1");
        }
        @Override
        protected final Object doInBackground(Object[] params) {
            return Client.wxHongbao(activity, code, type);
        }
        @Override
        public final void onCancelled() {
            super.onCancelled();
            if (progressDialog != null)
                progressDialog.dismiss();
        }
        @Override
        protected final void onPostExecute(Object result) {
            ApiResult ar = (ApiResult) result;
            
            if (progressDialog != null)
                progressDialog.dismiss();
            // A result without the success flag skips the parsing and gets the generic toast at
            // the end.
            if (ar.isIsok()) {
                try {
                    JSONObject jo = (JSONObject) new JSONTokener(ar.getData()).nextValue();
                    String msg = jo.optString("msg");
                    int ok = jo.optInt("ok");
                    // optInt returns 0 for a missing key, so a reply without "ok" also shows the
                    // error dialog with the server's message.
                    if (ok == 0) {
                        AppUtils.showErrorDlg(activity, "温馨提示", msg, false);
                        return;
                    }
                    final String packageName = getArguments().getString("field1");
                    // For this package the flow ends here, with an optional toast and a pop of the
                    // back stack, and no finish page.
                    if("bo".equals(packageName)) {
                        if(!TextUtils.isEmpty(msg)) {
                            AppUtils.showToast(activity, msg);
                        }
                        TabFragmentActivity.popBackStack();
                        return;
                    }
                    // The finish page slides in from one full width to the right while the first
                    // page slides out to the left, both over 200 ms.
                    TranslateAnimation inAnim = new TranslateAnimation(
                            scrollView.getWidth(), 0.0f, 0.0f, 0.0f);
                    inAnim.setDuration(200);
                    TranslateAnimation outAnim = new TranslateAnimation(
                            0.0f, -scrollView.getWidth(), 0.0f, 0.0f);
                    outAnim.setDuration(200);
                    flipper.setInAnimation(inAnim);
                    flipper.setOutAnimation(outAnim);
                    flipper.showNext();
                    // The action bar gets a back icon whose click returns home.
                    TabFragmentActivity.setNick(R.drawable.ic_ab_back_holo_dark,
                                    null, new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            TabFragmentActivity.showHome();
                                        }
                                    }, "兑换一元微信红包", false);
                    // Returning here skips the generic failure toast below.
                    return;
                } catch (JSONException e) {
                }
            }
            // Reached when the result lacks the success flag or its data fails to parse as JSON.
            AppUtils.showToast(activity, "出现异常，请重新尝试");
        }
    }
}
