/*
 * Screen where the user types the six-digit SMS code sent to a phone number. One EditText takes
 * the input, and six TextViews mirror it one character each. A Timer counts down the resend wait
 * once a second and enables the resend link when it reaches zero. Six characters hand the code to
 * the listener with a ResultCallback: success closes the screen, failure clears the input and
 * shows a toast. finish() detaches the text listeners and cancels the timer so no callbacks arrive
 * after the screen closes.
 */
package com.kwai.opensdk.view;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kwai.opensdk.common.EventReporter;
import com.kwai.opensdk.common.ToastManager;
import com.kwai.opensdk.common.util.DensityUtils;
import com.kwai.opensdk.common.util.KeyboardUtils;
import com.kwai.opensdk.common.util.ResourceManager;
import com.kwai.opensdk.phonelogin.callback.ResultCallback;
import com.kwai.opensdk.phonelogin.callback.SendCodeCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PhoneSmsInputView extends BaseActivityView implements TextWatcher, TextView.OnEditorActionListener {

    /**
     * Callbacks to the screen's owner; each passes in a callback object that this view uses to
     * learn the result.
     */
    public interface UserInputSmsCodeListener {
        void onInputEnd(String number, String smsCode, ResultCallback codeListener);

        void onResendCode(String number, SendCodeCallback codeListener);

        void onVerifySuccess();

        void onUserCancel();
    }

    /**
     * Seconds to wait before a code may be resent; also the default when the intent carries no
     * remaining time.
     */
    public static final int SMS_CODE_SEND_INTERVAL = 60;
    private static final int EDIT_ITEM_MARGIN = 8;
    private static final String TAG = "PhoneSmsInputView";

    public static final String EXTRA_PHONE_NUM = "extra_phone_num";
    public static final String EXTRA_LAST_TIME = "extra_last_time";
    /**
     * Timer period in milliseconds: one countdown tick per second.
     */
    private static final int SMS_CODE_SEND_DELAY = 1000;

    private ImageView mCloseBtn;//关闭手机号码输入界面
    private ImageView mBackBtn;//返回手机号码输入界面

    private EditText mEditText;//输入验证码
    private LinearLayout mNumberInputArea;//启动时添加 6 个TextView，用来显示 输入部分
    private TextView mSuccessTipTv;
    private TextView mResendTv;

    /**
     * Holds the six display boxes in order; index i shows character i of the input.
     */
    private List<TextView> mTextViews = new ArrayList<>();
    private View mView;

    /**
     * Decremented on the timer thread and read on the UI thread.
     */
    private int mLastTime;//发送的剩余时间
    private String mPhoneNumber;//手机号

    private UserInputSmsCodeListener mListener;
    /**
     * Set to null once cancelled, because a cancelled Timer cannot schedule again;
     * getSendCodeTimer() then creates a new one.
     */
    private Timer mSendCodeTimer = new Timer();
    /**
     * Makes the first text change of this screen reported only once.
     */
    private boolean mHasStaticsInputCode = false;

    public PhoneSmsInputView(Activity activity, Intent intent, UserInputSmsCodeListener listener) {
        super(activity, intent);
        mListener = listener;
        mView = LayoutInflater.from(activity)
                .inflate(ResourceManager.findLayoutByName(getActivity(), "view_kwai_sms_input"), null);
        // Must run before initView(), which reads the phone number and remaining time.
        processIntent(intent);
        initView();
    }

    @Override
    public View getView() {
        return mView;
    }

    private void initView() {
        mCloseBtn = (ImageView) mView.findViewById(ResourceManager.findIdByName(getActivity(), "close_btn"));
        mBackBtn = (ImageView) mView.findViewById(ResourceManager.findIdByName(getActivity(), "back_btn"));
        mNumberInputArea = (LinearLayout) mView.findViewById(ResourceManager.findIdByName(getActivity(), "number_input_area"));
        mSuccessTipTv = (TextView) mView.findViewById(ResourceManager.findIdByName(getActivity(), "send_success_tip_tv"));
        mResendTv = (TextView) mView.findViewById(ResourceManager.findIdByName(getActivity(), "resend_tv"));
        mEditText = (EditText) mView.findViewById(ResourceManager.findIdByName(getActivity(), "number_input_edt"));

        //初始化 6 个输入框
        for (int i = 0; i < 6; i++) {
            TextView numberItem = (TextView) LayoutInflater.from(getActivity()).inflate(ResourceManager.findLayoutByName(getActivity(), "view_kwai_sms_input_item"), null);
            // Each box is 36 dp wide, and every box after the first has an 8 dp gap on its left.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DensityUtils.dip2px(getActivity(), 36f), LinearLayout.LayoutParams.MATCH_PARENT);
            if (i > 0) {
                lp.leftMargin = DensityUtils.dip2px(getActivity(), EDIT_ITEM_MARGIN);
            }
            mNumberInputArea.addView(numberItem, lp);
            mTextViews.add(numberItem);
        }

        //增加监听器，返回和关闭，统计上报数据
        mEditText.addTextChangedListener(this);
        mEditText.setOnEditorActionListener(this);

        // Close and back behave the same: notify cancel, hide the keyboard, close, then report the
        // event name kept in the button's tag.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onUserCancel();
                }
                hideSoftKeyBoard();
                finish();
                if (v.getTag() != null) {
                    EventReporter.report(v.getTag() + "", new HashMap<String, String>());
                }
            }
        };

        mCloseBtn.setTag("allin_sdk_login_enter_OTP_cancel_click");
        mBackBtn.setTag("allin_sdk_enter_OTP_return_click");
        mCloseBtn.setOnClickListener(onClickListener);
        mBackBtn.setOnClickListener(onClickListener);

        //验证码发送的提示
        mSuccessTipTv.setText(String.format(ResourceManager.getString(getActivity(), "kwai_opensdk_please_send_sms_code_success"), String.valueOf(mPhoneNumber)));

        // Shows the starting countdown before the first tick, which comes one second later; a
        // remaining time of 0 or less enables resend at once.
        updateLastSendTime();
        getSendCodeTimer().schedule(getTimerTask(), SMS_CODE_SEND_DELAY, SMS_CODE_SEND_DELAY);
        // 重新发送验证码
        mResendTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventReporter.report("allin_sdk_resend_OTP_click", new HashMap<String, String>());
                // The link is disabled while counting down, and this check also rejects clicks
                // until the time reaches zero.
                if (mListener != null && mLastTime <= 0) {
                    mListener.onResendCode(mPhoneNumber, new SendCodeCallback() {
                        @Override
                        public void onSendSuccess() {
                            // 监控上报获取验证码结果
                            HashMap<String, String> params = new HashMap<>();
                            params.put("result", "1");
                            EventReporter.report("allin_sdk_mobile_number_send_code_result", params);
                            // A successful resend restarts the full wait; delay 0 makes the first
                            // tick immediate, so the text shows 59 right away. The earlier timer
                            // was set to null at zero, so the getter builds a new one.
                            mLastTime = SMS_CODE_SEND_INTERVAL;
                            getSendCodeTimer().schedule(getTimerTask(), 0, SMS_CODE_SEND_DELAY);
                        }

                        @Override
                        public void onSendFailure(int code, String msg) {
                            HashMap<String, String> params = new HashMap<>();
                            params.put("result", code + "");
                            params.put("errorMsg", msg);
                            EventReporter.report("allin_sdk_mobile_number_send_code_result", params);
                            if (TextUtils.isEmpty(msg)) {
                                ToastManager.showToast(getActivity(), ResourceManager.getString(getActivity(), "kwai_opensdk_kwai_sms_send_error"));
                            } else {
                                ToastManager.showToast(getActivity(), msg);
                            }
                        }
                    });
                }
            }
        });

        // 弹出软键盘
        mEditText.requestFocus();
        // Shows the keyboard after a 200 ms delay instead of at once.
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showSoftKeyboard(getActivity(), mEditText);
            }
        }, 200);

        EventReporter.report("allin_sdk_enter_OTP_page_show", new HashMap<String, String>());
    }

    /**
     * 隐藏软键盘对，所有关闭界面的地方都应该加上，否则就需要用户自己点击屏幕隐藏
     */
    private void hideSoftKeyBoard() {
        KeyboardUtils.hideSoftKeyboard(getActivity(), mEditText);
    }

    @Override
    public void processIntent(Intent intent) {
        super.processIntent(intent);
        if (intent != null) {
            mPhoneNumber = intent.getStringExtra(EXTRA_PHONE_NUM);
            // A missing extra means a full 60-second wait.
            mLastTime = intent.getIntExtra(EXTRA_LAST_TIME, SMS_CODE_SEND_INTERVAL);
        }
    }

    /**
     * Gives back the current timer, or a new one when the last was cancelled.
     */
    private Timer getSendCodeTimer() {
        if (mSendCodeTimer != null) {
            return mSendCodeTimer;
        }
        mSendCodeTimer = new Timer();
        return mSendCodeTimer;
    }

    private TimerTask getTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread, so the text update is posted to the UI thread.
                mLastTime--;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateLastSendTime();
                    }
                });
            }
        };
    }

    /**
     * While time remains, shows the seconds left and blocks clicks. At zero or below it enables
     * resend and cancels the timer, which ends the countdown.
     */
    private void updateLastSendTime() {
        if (mLastTime > 0) {
            mResendTv.setEnabled(false);
            mResendTv.setClickable(false);
            mResendTv.setText(String.format(ResourceManager.getString(getActivity(), "kwai_opensdk_please_resend_sms_code"), mLastTime));
        } else {
            mResendTv.setText(ResourceManager.getString(getActivity(), "kwai_opensdk_please_resend_sms_code_now"));
            mResendTv.setEnabled(true);
            mResendTv.setClickable(true);
            if (mSendCodeTimer != null) {
                mSendCodeTimer.cancel();
                mSendCodeTimer = null;
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Refreshes the boxes before checking for six characters, so the boxes match the text when
        // the code is sent.
        updateTextView();
        checkIsInputEnd();
        // Reports only the first change on this screen.
        if (!mHasStaticsInputCode) {
            EventReporter.report("allin_sdk_enter_OTP_click", new HashMap<String, String>());
            mHasStaticsInputCode = true;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard's Next action also tries to submit; any other action goes to default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            checkIsInputEnd();
            return true;
        }
        return false;
    }

    private void updateTextView() {
        String text = mEditText.getText().toString();
        if (TextUtils.isEmpty(text)) {
            for (TextView tv : mTextViews) {
                tv.setText("");
            }
        } else {
            // Input longer than six characters is cut to six. Writing it back fires
            // afterTextChanged again with the shorter text.
            if (text.length() > mTextViews.size()) {//避免输入超过 6 个
                String newText = text.substring(0, mTextViews.size());
                for (int i = 0; i < mTextViews.size(); i++) {
                    mTextViews.get(i).setText("" + newText.charAt(i));
                }
                mEditText.setText(newText);
            } else {
                for (int i = 0; i < text.length(); i++) {
                    mTextViews.get(i).setText("" + text.charAt(i));
                }

                // Clears the boxes past the last typed character, as after a deletion.
                for (int i = text.length(); i < mTextViews.size(); i++) {
                    mTextViews.get(i).setText("");
                }
            }
        }
    }

    /**
     * 判断是否输入完成
     */
    private void checkIsInputEnd() {
        String text = mEditText.getText().toString();
        // Only exactly six characters counts as complete; this runs after every change that brings
        // the length to six.
        boolean end = text.length() == mTextViews.size();
        if (end) {
            if (mListener != null) {
                // Hides the keyboard before verifying; onFailure shows it again.
                hideSoftKeyBoard();
                mListener.onInputEnd(mPhoneNumber, text, mPhoneCodeInvalidListener);
            }
        }
    }

    /**
     * Verification result from the listener; each branch moves to the UI thread before touching
     * views.
     */
    private ResultCallback mPhoneCodeInvalidListener = new ResultCallback() {
        @Override
        public void onSuccess() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onVerifySuccess();
                    }
                    HashMap<String, String> params = new HashMap<>();
                    params.put("result", "1");
                    EventReporter.report("allin_sdk_mobile_number_verify", params);
                    // A verified code closes the screen after notifying the owner.
                    finish();
                }
            });
        }

        @Override
        public void onFailure() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clears the wrong code so it can be typed again from the first box.
                    mEditText.setText("");
                    for (TextView tv : mTextViews) {
                        tv.setText("");
                    }
                    HashMap<String, String> params = new HashMap<>();
                    params.put("result", "0");
                    EventReporter.report("allin_sdk_mobile_number_verify", params);
                    // Brings back the keyboard hidden when the code was submitted.
                    getView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            KeyboardUtils.showSoftKeyboard(getActivity(), mEditText);
                        }
                    }, 200);
                    ToastManager.showToast(getActivity(), ResourceManager.getString(getActivity(), "kwai_opensdk_please_sms_verify_error"));
                }
            });
        }
    };

    @Override
    public void finish() {
        super.finish();
        // Removing the watcher first keeps later text changes from firing the input or submit
        // logic after close.
        mEditText.setOnKeyListener(null);
        mEditText.removeTextChangedListener(this);
        mEditText.setOnEditorActionListener(null);
        mTextViews.clear();

        // Stops further ticks so they cannot update views after the screen has closed.
        if (mSendCodeTimer != null) {
            mSendCodeTimer.cancel();
            mSendCodeTimer = null;
        }
    }
}
