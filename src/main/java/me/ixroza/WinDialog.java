/*
 * Shows a prize icon loaded by Picasso together with HTML guide text. Its OK button opens
 * AccountInputDialog and passes on the pack-log id and account. All arguments are read in
 * onViewCreated, before the user can tap. Back is swallowed. OK disables itself on the first tap,
 * and the dialog dismisses itself 500 ms after opening the next one.
 */
package me.ixroza;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import me.ixroza.util.AppUtils;
import velvilia.plat.lib.LogUtil;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class WinDialog extends DialogFragment {

    private static final String logTag = LogUtil.makeLogTag(WinDialog.class);

    private Activity activity;

    private ImageView iconView;
    HtmlTextView guideView;
    private Button okButton;

    private String icon;
    private String guide;
    private int packLogId;
    private String account;

    /**
     * icon is handed to Picasso's load and guide is rendered as HTML. packLogId and account are
     * only forwarded to AccountInputDialog.
     */
    public static WinDialog newInstance(String icon, String guide, int packLogId, String account) {
        WinDialog self = new WinDialog();
        Bundle args = new Bundle();
        args.putString("icon", icon);
        args.putString("guide", guide);
        args.putInt("pack_log_id", packLogId);
        args.putString("account", account);
        self.setArguments(args);
        return self;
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

        LogUtil.LOGI(logTag, "onCreateView");
        View view = inflater.inflate(R.layout.lucky_win, container, false);

        guideView = (HtmlTextView) view.findViewById(R.id.win_guide);
        okButton = (Button) view.findViewById(R.id.win_ok);
        iconView = (ImageView) view.findViewById(R.id.win_icon);

        okButton.setOnClickListener(okClickListener);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LogUtil.LOGI(logTag, "onViewCreated");

        Bundle args = getArguments();
        icon = args.getString("icon");
        guide = args.getString("guide");
        packLogId = args.getInt("pack_log_id");
        account = args.getString("account");

        // The same drawable serves as the placeholder while loading and as the image on failure,
        // so the icon slot is never empty.
        Picasso.with(activity).load(icon)
            .placeholder(R.drawable.lucky_game_item)
            .error(R.drawable.lucky_game_item)
            .into(iconView);
        // HtmlHttpImageGetter lets img tags inside the guide HTML load into guideView.
        guideView.setHtml(guide, new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(guideView));
        // Set in code, so it overrides any label in the layout.
        okButton.setText("立即领取");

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

    View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Disabled first, so a second tap during the 500 ms before dismissal cannot open
            // another AccountInputDialog.
            okButton.setEnabled(false);
            AccountInputDialog ai = AccountInputDialog.newInstance(packLogId, account);
            AppUtils.showDialogFragment(ai);

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // dismissAllowingStateLoss lets the dismissal go ahead even if the activity
                    // saved its state during the delay; plain dismiss would throw in that case.
                    WinDialog.this.dismissAllowingStateLoss();
                }
            }, 500);
        }
    };
}
