/*
 * A reusable message box whose OK action depends on a category number stored in its arguments.
 * NORMAL only closes, DAMI calls TabFragmentActivity.showHome, ACCOUNT opens a fragment through a
 * Task, and VERIFY opens a new VerifyDialog. onViewCreated applies the title, text and button
 * label from the Bundle built by newInstance. The category is read in onCreateView to arrange the
 * buttons, and again in onViewCreated. ProcessingDialog and VerifyDialog create it to report their
 * results.
 */
package me.ixroza;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.ixroza.util.AppUtils;
import me.ixroza.util.Task;
import me.ixroza.util.UserInfo;

public final class MessageDialog extends DialogFragment {

    Activity activity;

    private TextView titleView;
    private TextView infoView;
    private Button okButton;
    private Button cancelButton;

    private String info;
    private String title;
    private String buttonText;
    /**
     * Selects the OK behaviour in okClickListener. A value outside 0 to 3 matches no case, and OK
     * then leaves the dialog open.
     */
    private int category;

    public static final int NORMAL = 0;
    public static final int DAMI = 1;
    public static final int ACCOUNT = 2;
    public static final int VERIFY = 3;

    /**
     * title may be null, which hides the title view. category should be one of the constants
     * below.
     */
    public static MessageDialog newInstance(String title, String info, String okText, int category) {
        MessageDialog self = new MessageDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("info", info);
        args.putString("button", okText);
        args.putInt("cat", category);
        self.setArguments(args);
        return self;
    }

    /**
     * Uses category 0, NORMAL: OK only dismisses, and the cancel button is hidden.
     */
    public static MessageDialog newInstance(String title, String info, String okText) {
        return newInstance(title, info, okText, NORMAL);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lucky_error, container, false);

        titleView = (TextView)view.findViewById(R.id.error_title);
        infoView = (TextView) view.findViewById(R.id.error_info);
        okButton = (Button) view.findViewById(R.id.error_ok);
        cancelButton = (Button) view.findViewById(R.id.error_cancle);

        // Cancel only closes, whatever the category. It is visible for every category except
        // NORMAL.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDialog.this.dismiss();
            }
        });

        okButton.setOnClickListener(okClickListener);

        category = getArguments().getInt("cat");

        // Hiding cancel leaves OK alone, so it gets a left margin computed by AppUtils.dipToPixels
        // from 70 dip.
        if (category == NORMAL) {
            cancelButton.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) okButton.getLayoutParams();
            // The params object is changed in place. The view is not attached yet, so the first
            // layout pass picks up the new margin.
            params.leftMargin = AppUtils.dipToPixels(activity, 70f);
        }

        return view;
    }

    View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch(category) {

                // DAMI calls the static TabFragmentActivity.showHome and then closes this dialog.
                case DAMI:
                    TabFragmentActivity.showHome();
                    MessageDialog.this.dismiss();
                    break;
                case ACCOUNT:
                    // ACCOUNT builds a Task with cat 205 and field2 set to the string form of
                    // userInfo.isPass(). It hands the Task to AppUtils.startFragment and then
                    // closes.
                    UserInfo userInfo = UserInfo.getInstance(activity);
                    Task task = new Task();
                    task.setCat(205);
                    task.setField2(String.valueOf(userInfo.isPass()));
                    AppUtils.startFragment(activity, task);
                    MessageDialog.this.dismiss();
                    break;
                case VERIFY:
                    // VERIFY closes first and then shows a fresh VerifyDialog with the static
                    // LuckyPageFragment.verify_msg.
                    MessageDialog.this.dismiss();
                    AppUtils.showDialogFragment(VerifyDialog.newInstance(LuckyPageFragment.verify_msg));
                    break;
                case NORMAL:
                    MessageDialog.this.dismiss();
                    break;
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();

        title = args.getString("title");
        info = args.getString("info");
        buttonText = args.getString("button");
        // Reads the same bundle value that onCreateView already used, so category does not change.
        category = args.getInt("cat");

        // Only null hides the title; an empty string leaves an empty visible view.
        if (title == null) {
            titleView.setVisibility(View.GONE);
        }
        else {
            titleView.setText(title);
        }
        infoView.setText(info);
        okButton.setText(buttonText);

        // Back is swallowed, so a NORMAL dialog, which has no cancel button, closes only through
        // OK.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true; // 吞掉系统返回键事件
                }
                return false;
            }
        });
    }
}
