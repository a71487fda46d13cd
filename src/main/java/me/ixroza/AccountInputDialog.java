/*
 * Collects an account number typed twice, checks that both entries are non-empty, equal and made
 * only of digits, and then passes the account and the pack-log id on to ProcessingDialog.
 * newInstance puts the id and an optional prefilled account into the argument bundle.
 * onViewCreated reads them before the user can tap OK. The back key is swallowed, so a valid
 * submit is the only way out of this dialog.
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
import android.widget.EditText;
import android.widget.TextView;

import me.ixroza.util.AppUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AccountInputDialog extends DialogFragment {

    Activity activity;

    private EditText accountFirst;
    private EditText accountSecond;
    private Button okButton;
    private TextView errorText;

    /**
     * Copied from the arguments in onViewCreated and forwarded unchanged to
     * ProcessingDialog.newInstance. It is 0 until then.
     */
    private int packLogId;

    /**
     * The values travel in the arguments Bundle, so they survive the framework recreating the
     * fragment. account may be null or empty, in which case both fields start blank.
     */
    public static AccountInputDialog newInstance(int packLogId, String account) {
        AccountInputDialog self = new AccountInputDialog();
        Bundle args = new Bundle();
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
        // With no title and a translucent theme, the inflated layout supplies everything that is
        // visible.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.lucky_account, container, false);

        accountFirst = (EditText) view.findViewById(R.id.account_first);
        accountSecond = (EditText) view.findViewById(R.id.account_second);
        okButton = (Button) view.findViewById(R.id.account_ok);
        errorText = (TextView) view.findViewById(R.id.account_error);

        // okClickListener is a field initialised at construction, so it is already non-null here.
        okButton.setOnClickListener(okClickListener);

        return view;
    }

    View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String account1 = accountFirst.getText().toString();
            String account2 = accountSecond.getText().toString();

            // The checks run in order and only the first failure is shown. For example, "123" and
            // "124" fail the equality check, and "12a" typed twice fails the digit check. On any
            // failure canSubmit stays false and nothing is submitted.
            boolean canSubmit = false;


            /*
             * 校验用户输入
             */
            if (AppUtils.isEmpty(account1) || AppUtils.isEmpty(account2)) {
                errorText.setText("请填写您的账号");
            }
            else if (!account1.equals(account2)) {
                errorText.setText("两次账号填写不一致");
            }
            else if (!isNumeric(account1)) {
                errorText.setText("请填写正确的账号");
            }
            else {
                // Reached only when both entries are non-empty, identical and all digits.
                canSubmit = true;
            }

            if (canSubmit) {
                okButton.setEnabled(false);
                // account1 is passed; at this point it is known to equal account2.
                ProcessingDialog processingDialog = ProcessingDialog.newInstance(packLogId, account1);
                AppUtils.showDialogFragment(processingDialog);
                // ProcessingDialog is shown first, and this dialog is dismissed 500 ms later.
                // Until then both are up, but OK is disabled so it cannot submit again.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AccountInputDialog.this.dismissAllowingStateLoss();
                    }
                }, 500);
            }
        }
    };

    /**
     * With matches(), "[0-9]*" requires the whole string to be ASCII digits. It also matches the
     * empty string, but the isEmpty check in the click handler runs first and rejects that case.
     * The pattern is compiled again on every call.
     */
    public boolean isNumeric(String str) { 
        Pattern pattern = Pattern.compile("[0-9]*"); 
        Matcher isNum = pattern.matcher(str);

        return isNum.matches();
    }  

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();

        // getInt yields 0 if the key is absent, and newInstance always puts it.
        packLogId = args.getInt("pack_log_id");
        String currentAccount = args.getString("account");

        // Prefills both fields only when an account was supplied; the user still has to press OK
        // to confirm it.
        if (!AppUtils.isEmpty(currentAccount)) {
            accountFirst.setText(currentAccount);
            accountSecond.setText(currentAccount);
        }

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Returning true consumes every back event, both down and up, so back never
                // cancels the dialog. All other keys fall through to default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true; // 吞掉系统返回键事件
                }
                return false;
            }
        });
    }
}
