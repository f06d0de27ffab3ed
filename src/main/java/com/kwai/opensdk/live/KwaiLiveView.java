/*
 * Shows a panel where the user grants live-streaming permission, or watch-live permission when the
 * intent says the user is not the anchor, either through the installed Kwai app or through
 * phone-number login by SMS code or carrier quick login. The constructor reads the game id, game
 * token and anchor flag from the intent, inflates the layout and lets switchLoginMode pick one of
 * three UI states. Results that reach onActivityResult under REQUEST_CODE_LOGIN have their token
 * exchanged by GameTokenManager.authLive on a background thread. handleGrantResult then shows the
 * outcome on the UI thread and, on success, calls the registered live or watch listeners. finish
 * reports a cancel to those listeners whenever no successful LiveInfo was stored.
 */
package com.kwai.opensdk.live;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kwai.opensdk.IKwaiAPI;
import com.kwai.opensdk.ILiveListener;
import com.kwai.opensdk.IWatchLiveListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.AuthConstants;
import com.kwai.opensdk.common.KwaiWebViewActivity;
import com.kwai.opensdk.common.ToastManager;
import com.kwai.opensdk.common.data.PWFreeType;
import com.kwai.opensdk.common.dialog.CommonDialog;
import com.kwai.opensdk.common.dialog.LoadingDialog;
import com.kwai.opensdk.common.util.Log;
import com.kwai.opensdk.common.util.ResourceManager;
import com.kwai.opensdk.common.util.CertificationCache;
import com.kwai.opensdk.common.util.KeyboardUtils;
import com.kwai.opensdk.login.KwaiLoginType;
import com.kwai.opensdk.login.LoginResponse;
import com.kwai.opensdk.login.UserSelectLoginMode;
import com.kwai.opensdk.login.request.KwaiLoginRequest;
import com.kwai.opensdk.login.request.result.LoginResultParser;
import com.kwai.opensdk.phonelogin.BindLoginCallback;
import com.kwai.opensdk.phonelogin.PhoneCodeLoginManager;
import com.kwai.opensdk.phonelogin.PhonePWFreeManager;
import com.kwai.opensdk.phonelogin.callback.SendCodeCallback;
import com.kwai.opensdk.phonelogin.pwfree.auth.PwFreeCallback;
import com.kwai.opensdk.gametoken.GameTokenManager;
import com.kwai.opensdk.view.BaseActivityView;

import java.util.List;

import org.json.JSONObject;

/**
 * Implements TextWatcher so that afterTextChanged can enable or disable the next button while the
 * phone number is typed, and LiveHandler so that KwaiAPIFactory can deliver grant results to
 * handleGrantResult.
 */
public class KwaiLiveView extends BaseActivityView implements TextWatcher, LiveHandler {
    private final View rootView;
    private IKwaiAPI api;
    private String gameId;
    private String gameToken;
    private boolean isAnchor = true; //申请直播还是观看直播
    /**
     * Carrier type found by requestPhoneInfo; it stays null until that succeeds.
     * switchLoginMode(null) uses it to prefer quick login over SMS input, and the quick-login tip
     * text uses it to pick the carrier name and protocol page.
     */
    private PWFreeType pwFreeType = null;
    /**
     * Set only when a grant returns result code 1. finish checks it to decide whether listeners
     * get a cancel callback.
     */
    private LiveInfo liveInfo;

    /**
     * phoneLoginHelper drives carrier quick login and phoneNumLoginHelper drives SMS-code login;
     * both get the activity in the constructor and are released in finish.
     */
    private PhonePWFreeManager phoneLoginHelper = new PhonePWFreeManager();
    private PhoneCodeLoginManager phoneNumLoginHelper = new PhoneCodeLoginManager();

    public KwaiLiveView(Activity activity, Intent intent) {
        super(activity,intent);
        // Registers this view as the receiver of grant results so handleGrantResult gets called.
        // detachedActivity clears it while it is still this view; only one handler is held at a time.
        KwaiAPIFactory.setLiveHandler(this);
        // Intent fields are read before initViews, which may call showPhoneNumLoginMode at once
        // and reads isAnchor in several places.
        processIntent(intent);
        rootView = LayoutInflater.from(activity).inflate(ResourceManager.findLayoutByName(getActivity(), "view_kwai_bind"), null);
        phoneLoginHelper.setActivity(activity);
        phoneNumLoginHelper.setActivity(activity);
        initViews();
    }

    @Override
    public View getView() {
        return this.rootView;
    }

    @Override
    public void processIntent(Intent intent) {
        // Missing extras leave gameId and gameToken null and default isAnchor to true, which is
        // the anchor (start live) path.
        gameId = intent.getStringExtra("extra_game_id");
        gameToken = intent.getStringExtra("extra_game_token");
        isAnchor = intent.getBooleanExtra("extra_is_anchor", true);

    }

    // 短信登录标识，是否初次进行获取本机号码请求
    private boolean phoneNumRequested = true;
    private LinearLayout loginTypeArea;
    private LinearLayout phoneQuickLoginArea;
    private TextView phoneQuickLoginBtn;
    private TextView phoneNumText;
    private LinearLayout phoneArea;
    private EditText phoneNumInput;
    private TextView phoneNumNextBtn;
    private LinearLayout kwaiLoginArea;
    private TextView kwaiUserProtoTip;
    private ImageView closeBtn;
    private LinearLayout bottomArea;
    private TextView kwaiLoginBtn;
    private ImageView phoneIcon;
    private LinearLayout phoneNumBottomArea;
    private TextView phoneNumBottomText;
    private LinearLayout kwaiBottomArea;
    private TextView kwaiBottomText;
    private ImageView kwaiIcon;

    /**
     * Binds every view by resource name, sets the localized button texts, picks the first UI state
     * and wires the click listeners for all three login paths.
     */
    private void initViews() {
        closeBtn = (ImageView) rootView.findViewById(ResourceManager.findIdByName(getActivity(), "close_btn"));
        phoneQuickLoginArea = (LinearLayout) rootView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_quick_login_area"));
        phoneNumText = (TextView) rootView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_num"));
        phoneQuickLoginBtn = (TextView) rootView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_quick_login_btn"));
        phoneArea = (LinearLayout) rootView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_area"));
        phoneNumInput = (EditText) rootView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_num_input_edt"));
        phoneNumNextBtn = (TextView) rootView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_num_next_btn"));
        kwaiLoginArea = (LinearLayout) rootView.findViewById(ResourceManager.findIdByName(getActivity(), "kwai_login_area"));
        kwaiLoginBtn = (TextView) rootView.findViewById(ResourceManager.findIdByName(getActivity(), "kwai_login_btn"));
        kwaiUserProtoTip = (TextView) rootView.findViewById(ResourceManager.findIdByName(getActivity(), "kwai_user_proto_tip"));
        bottomArea = (LinearLayout) rootView.findViewById(ResourceManager.findIdByName(getActivity(), "bottom_area"));
        loginTypeArea = (LinearLayout) rootView.findViewById(ResourceManager.findIdByName(getActivity(), "login_type_area"));
        phoneIcon = (ImageView) rootView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_iv"));
        kwaiIcon = (ImageView) rootView.findViewById(ResourceManager.findIdByName(getActivity(), "kwai_iv"));
        phoneNumBottomArea = (LinearLayout) rootView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_num_bottom_area"));
        phoneNumBottomText = (TextView) rootView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_num_bottom_tv"));
        kwaiBottomArea = (LinearLayout) rootView.findViewById(ResourceManager.findIdByName(getActivity(), "kwai_bottom_area"));
        kwaiBottomText = (TextView) rootView.findViewById(ResourceManager.findIdByName(getActivity(), "kwai_bottom_tv"));
        // api must be created before switchLoginMode below, because isKwaiAppAvailable calls it.
        api = KwaiAPIFactory.createKwaiAPI();

        //快手授权直播面板

        String kwaiAuthTip = ResourceManager.getString(getActivity(), "kwai_opensdk_live_by_kwai");
        String phoneNumLoginBtnTip = ResourceManager.getString(getActivity(), "kwai_opensdk_live_by_phone");

        if (kwaiLoginBtn != null) {
            kwaiLoginBtn.setText(kwaiAuthTip);
        }
        if (kwaiBottomText != null) {
            kwaiBottomText.setText(kwaiAuthTip);
        }
        if (phoneNumBottomText != null) {
            phoneNumBottomText.setText(phoneNumLoginBtnTip);
        }
        // A null mode means the state is chosen automatically: the Kwai app if it is usable,
        // otherwise quick login if a carrier is known, otherwise SMS input.
        switchLoginMode((UserSelectLoginMode) null);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // One listener is shared by the Kwai login button, the Kwai icon and the Kwai bottom text,
        // so all three start the same request.
        View.OnClickListener kwaiLoginListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject args = new JSONObject();

                    // Game id and token travel inside the request as a JSON string.
                    args.put("extra_game_id", gameId);
                    args.put("extra_game_token", gameToken);

                    // 根据直播类型选择appId、scope
                    String appId = isAnchor ? AuthConstants.getLiveAppId() : AuthConstants.getWatchLiveAppId();
                    // App id and scope switch together: an anchor asks for scope "kwai.live", a
                    // viewer for "kwai.watchlive".
                    String scope = isAnchor ? "kwai.live" : "kwai.watchlive";

                    KwaiLoginRequest kwaiLoginRequest =
                            new KwaiLoginRequest(
                                    appId,
                                    args.toString(),
                                    AuthConstants.LOGIN_PARAM,
                                    KwaiLoginType.APP, scope);
                    // The request is started off the UI thread by requestKwaiLogin.
                    requestKwaiLogin(kwaiLoginRequest);
                } catch (Exception e) {
                    Log.e("kwaiLive", e.getMessage());
                }
            }
        };
        kwaiLoginBtn.setOnClickListener(kwaiLoginListener);
        kwaiIcon.setOnClickListener(kwaiLoginListener);
        kwaiBottomText.setOnClickListener(kwaiLoginListener);

        //手机号登录
        phoneNumInput.addTextChangedListener(this);

        phoneNumNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();

                // The typed number is cached under the "kwai" key before anything is sent, so
                // showPhoneNumLoginMode can refill it the next time the panel opens.
                final String phoneNum = phoneNumInput.getText().toString();
                CertificationCache.put(getActivity(), "kwai", phoneNum);

                final BindLoginCallback bindLoginCallback = new BindLoginCallback() {
                    @Override
                    public void onLoginStart() {
                        // The panel is hidden while the SMS code input is shown and made visible
                        // again when that login finishes.
                        getView().setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoginFinish() {
                        getView().setVisibility(View.VISIBLE);
                    }
                };

                // Within the send cooldown no new code is requested, and the code input opens
                // directly. REQUEST_CODE_LOGIN is the request code handled in onActivityResult.
                if (phoneNumLoginHelper.isInSendCooldown(phoneNum)) {
                    phoneNumLoginHelper.showSmsCodeInput(KwaiWebViewActivity.REQUEST_CODE_LOGIN, phoneNum, bindLoginCallback);
                } else {
                    phoneNumLoginHelper.sendSmsCode(phoneNum, new SendCodeCallback() {
                        @Override
                        public void onSendSuccess() {
                            phoneNumLoginHelper.showSmsCodeInput(KwaiWebViewActivity.REQUEST_CODE_LOGIN, phoneNum, bindLoginCallback);
                        }

                        @Override
                        public void onSendFailure(int code, String msg) {
                            // An empty failure message falls back to a generic localized
                            // send-error text.
                            if (TextUtils.isEmpty(msg)) {
                                ToastManager.showToast(
                                        getActivity(),
                                        ResourceManager.getString(getActivity(), "kwai_opensdk_kwai_sms_send_error")
                                );
                            } else {
                                ToastManager.showToast(getActivity(), msg);
                            }
                        }
                    });
                }
            }
        });
        phoneIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchLoginMode(UserSelectLoginMode.PHONE_NUM_LOGIN);
            }
        });
        phoneNumBottomText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchLoginMode(UserSelectLoginMode.PHONE_NUM_LOGIN);
            }
        });

        //手机号快捷登录模块
        phoneQuickLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same REQUEST_CODE_LOGIN as the SMS flow, so its result also goes through
                // the same case below.
                phoneLoginHelper.bindListener(KwaiWebViewActivity.REQUEST_CODE_LOGIN, new BindLoginCallback() {
                    @Override
                    public void onLoginStart() {
                        getView().setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoginFinish() {
                        getView().setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    /**
     * Opens the user protocol page with a localized title.
     */
    private void showUserProtocol() {
        openWebPage(ResourceManager.getString(getActivity(), "kwai_opensdk_user_proto"), "https://policy.example/game/gmpolicy");
    }

    private void showOperatorProtocol() {
        // A null carrier type, or any type other than CMCC and CUCC, opens nothing.
        if (pwFreeType != null) {
            switch (pwFreeType) {
                case CMCC:
                    // The carrier pages use the URL as their title as well.
                    openWebPage("https://wap.cmpassport.com/resources/html/contract.html",
                            "https://wap.cmpassport.com/resources/html/contract.html");
                    break;
                case CUCC:
                    openWebPage("https://opencloud.wostore.cn/authz/resource/html/disclaimer.html?fromsdk=true",
                            "https://opencloud.wostore.cn/authz/resource/html/disclaimer.html?fromsdk=true");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Starts KwaiWebViewActivity with startActivity rather than for a result, so closing the page
     * sends nothing back to onActivityResult.
     */
    private void openWebPage(String title, String url) {
        Intent intent = new Intent(getActivity(), KwaiWebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("extra_title", title);
        bundle.putString("extra_url", url);
        bundle.putBoolean("extra_need_show_title", true);
        intent.putExtras(bundle);
        getActivity().startActivity(intent);
    }

    /**
     * ui state 1
     */
    private void showKwaiLoginMode() {
        // Kwai app state: only the Kwai login area is shown, with a single protocol link in the
        // tip.
        kwaiLoginArea.setVisibility(View.VISIBLE);
        phoneQuickLoginArea.setVisibility(View.GONE);
        phoneArea.setVisibility(View.GONE);


        String kwaiUserProtoText = ResourceManager.getString(getActivity(), "kwai_opensdk_phone_num_tip");
        SpannableString spannableString = new SpannableString(kwaiUserProtoText);
        // The link spans from the last 《 up to and including the last 》, which is why the end is
        // end + 1, since setSpan's end is exclusive. For example, in "agree《Terms》" the 《 is at 5
        // and the 》 at 11, so the span is 5 to 12. The tip string must contain both brackets in
        // that order.
        int start = kwaiUserProtoText.lastIndexOf("《");
        int end = kwaiUserProtoText.lastIndexOf("》");
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {

            }

            @Override
            public void onClick(View widget) {
                showUserProtocol();
            }
        }, start, end + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF5000")), start, end + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        kwaiUserProtoTip.setText(spannableString);
        // LinkMovementMethod is needed for clicks on a ClickableSpan to reach onClick.
        kwaiUserProtoTip.setMovementMethod(LinkMovementMethod.getInstance());


        // In this state the bottom area offers only the switch to phone-number login.
        bottomArea.setVisibility(View.VISIBLE);
        loginTypeArea.setVisibility(View.GONE);
        kwaiBottomArea.setVisibility(View.GONE);
        phoneNumBottomArea.setVisibility(View.VISIBLE);

        hideKeyboard();
    }

    /**
     * ui state 2
     */
    private void showPhoneQuickLoginMode() {
        phoneQuickLoginArea.setVisibility(View.VISIBLE);
        kwaiLoginArea.setVisibility(View.GONE);
        phoneArea.setVisibility(View.GONE);
        // The template takes the carrier name. With a null or other carrier type, String.format is
        // not called and the raw template is used as it is.
        String kwaiUserProtoText = ResourceManager.getString(getActivity(), "kwai_opensdk_phone_quick_login_tip");
        if (pwFreeType != null) {
            switch (pwFreeType) {
                case CMCC:
                    kwaiUserProtoText = String.format(kwaiUserProtoText, ResourceManager.getString(getActivity(), "kwai_opensdk_cmcc"));
                    break;
                case CUCC:
                    kwaiUserProtoText = String.format(kwaiUserProtoText, ResourceManager.getString(getActivity(), "kwai_opensdk_cucc"));
                    break;
                default:
                    break;
            }
        }
        SpannableString spannableString1 = new SpannableString(kwaiUserProtoText);
        // The first 《》 pair links to the user protocol and the last pair to the carrier protocol.
        // If the text holds only one pair, both spans cover the same range.
        int start1 = kwaiUserProtoText.indexOf("《");
        int end1 = kwaiUserProtoText.indexOf("》");
        spannableString1.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {

            }

            @Override
            public void onClick(View widget) {
                showUserProtocol();
            }
        }, start1, end1 + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString1.setSpan(new ForegroundColorSpan(Color.parseColor("#FF5000")), start1, end1 + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        int start2 = kwaiUserProtoText.lastIndexOf("《");
        int end2 = kwaiUserProtoText.lastIndexOf("》");
        spannableString1.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {

            }

            @Override
            public void onClick(View widget) {
                showOperatorProtocol();
            }
        }, start2, end2 + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString1.setSpan(new ForegroundColorSpan(Color.parseColor("#FF5000")), start2, end2 + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        kwaiUserProtoTip.setText(spannableString1);
        kwaiUserProtoTip.setMovementMethod(LinkMovementMethod.getInstance());

        bottomArea.setVisibility(View.VISIBLE);
        // With the Kwai app usable, both icons are offered for switching. Without it, only the
        // phone-number switch is shown in the bottom area.
        if (isKwaiAppAvailable()) {
            loginTypeArea.setVisibility(View.VISIBLE);
            kwaiIcon.setVisibility(View.VISIBLE);
            phoneIcon.setVisibility(View.VISIBLE);
            phoneNumBottomArea.setVisibility(View.GONE);
            kwaiBottomArea.setVisibility(View.GONE);
        } else {
            bottomArea.setVisibility(View.VISIBLE);
            loginTypeArea.setVisibility(View.GONE);
            phoneNumBottomArea.setVisibility(View.VISIBLE);
            kwaiBottomArea.setVisibility(View.GONE);
        }
        hideKeyboard();
    }

    /**
     * ui state 3
     */
    private void showPhoneNumLoginMode() {
        // Runs only on the first entry into this state: it asks the carrier for the local number
        // once and refills the cached number. The flag is cleared right below, so later switches
        // skip both steps.
        if (phoneNumRequested) {
            phoneLoginHelper.requestPhoneInfo(new PwFreeCallback() {
                @Override
                public void onSuccess(final PWFreeType pwFreeType, final String phoneNum) {
                    // The UI change is posted with runOnUiThread. A successful lookup stores the
                    // carrier type and jumps to quick login, showing the number that was found.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            KwaiLiveView.this.pwFreeType = pwFreeType;
                            switchLoginMode(UserSelectLoginMode.QUICK_LOGIN);
                            phoneNumText.setText(phoneNum);
                        }
                    });
                }

                @Override
                public void onError(PWFreeType pwFreeType, int code, String msg) {
                    // On error the lookup is only logged and the panel stays on SMS input.
                    Log.e("KwaiLiveView", " getPhoneNum error type:" + pwFreeType + " code:" + code +
                            " msg:" + msg);
                }
            });
            String cachedPhone = CertificationCache.get(getActivity(), "kwai");
            // The cached number is restored with the cursor placed at its end.
            if (!TextUtils.isEmpty(cachedPhone)) {
                phoneNumInput.setText(cachedPhone);
                phoneNumInput.setSelection(cachedPhone.length());
            }
        }
        phoneNumRequested = false;
        phoneArea.setVisibility(View.VISIBLE);
        kwaiLoginArea.setVisibility(View.GONE);
        phoneQuickLoginArea.setVisibility(View.GONE);
        String kwaiUserProtoText = ResourceManager.getString(getActivity(), "kwai_opensdk_phone_num_tip");
        SpannableString spannableString = new SpannableString(kwaiUserProtoText);
        int start = kwaiUserProtoText.lastIndexOf("《");
        int end = kwaiUserProtoText.lastIndexOf("》");
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {

            }

            @Override
            public void onClick(View widget) {
                showUserProtocol();
            }
        }, start, end + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        spannableString.setSpan
                (new ForegroundColorSpan(Color.parseColor("#FF5000")), start, end + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        kwaiUserProtoTip.setText(spannableString);
        kwaiUserProtoTip.setMovementMethod(LinkMovementMethod.getInstance());

        bottomArea.setVisibility(View.VISIBLE);
        // Uses the same rule as afterTextChanged: the next button is enabled only when the input
        // is not empty.
        if (phoneNumInput.getText().length() > 0) {
            phoneNumNextBtn.setClickable(true);
            phoneNumNextBtn.setEnabled(true);
        } else {
            phoneNumNextBtn.setClickable(false);
            phoneNumNextBtn.setEnabled(false);
        }
        // Without the Kwai app the whole bottom area is hidden, leaving SMS input as the only
        // option.
        if (isKwaiAppAvailable()) {
            loginTypeArea.setVisibility(View.GONE);
            phoneNumBottomArea.setVisibility(View.GONE);
            kwaiBottomArea.setVisibility(View.VISIBLE);
        } else {
            bottomArea.setVisibility(View.GONE);
        }
        // The keyboard opens after a 200 ms delay, once the phone area is visible.
        postShowKeyboard();
    }

    /**
     * A single Runnable instance is kept so that hideKeyboard can cancel a pending show with
     * removeCallbacks.
     */
    private Runnable showKeyboardTask = new Runnable() {
        @Override
        public void run() {
            KeyboardUtils.showSoftKeyboard(getActivity(), phoneNumInput);
        }
    };

    private void postShowKeyboard() {
        getView().postDelayed(showKeyboardTask, 200);
    }

    /**
     * Cancelling the pending show first stops a delayed task from reopening the keyboard after it
     * has been hidden.
     */
    private void hideKeyboard() {
        getView().removeCallbacks(showKeyboardTask);
        KeyboardUtils.hideSoftKeyboard(getActivity(), phoneNumInput);
    }

    /**
     * 切换登录模式
     *
     * @param mode null不指定，即自动指定，否则 指定
     */
    private void switchLoginMode(UserSelectLoginMode mode) {
        // With a non-null mode the state is forced. A mode not matched by any branch changes
        // nothing.
        if (mode == null) {
            if (isKwaiAppAvailable()) {
                showKwaiLoginMode();
            } else {
                if (pwFreeType != null) {
                    showPhoneQuickLoginMode();
                } else {
                    showPhoneNumLoginMode();
                }
            }
        } else if (mode == UserSelectLoginMode.KWAI_LOGIN) {
            showKwaiLoginMode();
        } else if (mode == UserSelectLoginMode.PHONE_NUM_LOGIN) {
            showPhoneNumLoginMode();
        } else if (mode == UserSelectLoginMode.QUICK_LOGIN) {
            showPhoneQuickLoginMode();
        }
    }

    private boolean isKwaiAppAvailable() {
        // The Kwai path needs the app to be both installed and supporting the API; otherwise the
        // phone paths are used.
        return api.isKwaiAppInstalled() && api.isKwaiAppSupportAPI();
    }

    private void requestKwaiLogin(final KwaiLoginRequest request) {
        // AsyncTask.execute queues the runnable on AsyncTask's shared serial executor, keeping the
        // request off the UI thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                request.startLoginRequest(getActivity());
            }
        });
    }

    //handle auth result
    @Override
    public void handleGrantResult(final LiveInfo result) {
        // Results that arrive while the view is not attached are dropped, so they show no dialog
        // and do not call finish.
        if (mIsAttach) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoading();
                    if (result != null) {
                        // Result code 1 is success. liveInfo is stored before finish runs, so
                        // finish does not also report a cancel.
                        if (result.getResultCode() == 1) {
                            //process grant success
                            KwaiLiveView.this.liveInfo = result;
                            notifyLiveSuccess(result);
                            finish();
                        } else {
                            // The error message carried by the result is shown first; otherwise
                            // the message from GameTokenManager is shown. If both are empty, no
                            // dialog appears and the panel simply stays open.
                            if (!TextUtils.isEmpty(result.getErrorMsg())) {
                                String title = isAnchor ? "kwai_opensdk_live_grant_fail" : "kwai_opensdk_watch_live_grant_fail";
                                showErrorDialog(ResourceManager.getString(getActivity(), title), result.getErrorMsg());
                            } else if (!TextUtils.isEmpty(GameTokenManager.getErrorMessage(result.getResultCode(), result.getErrorMsg()))) {
                                //need display error msg to user
                                String title = isAnchor ? "kwai_opensdk_live_grant_fail" : "kwai_opensdk_watch_live_grant_fail";
                                showErrorDialog(ResourceManager.getString(getActivity(), title), GameTokenManager.getErrorMessage(result.getResultCode(), result.getErrorMsg()));
                            }
                        }
                    } else {
                        // A null result is treated as a network failure and shows the
                        // check-network text.
                        String title = isAnchor ? "kwai_opensdk_live_grant_fail" : "kwai_opensdk_watch_live_grant_fail";
                        showErrorDialog(ResourceManager.getString(getActivity(), title), ResourceManager.getString(getActivity(), "kwai_opensdk_check_network"));
                    }
                }
            });
        }
    }

    private void showErrorDialog(String title, String msg) {
        // The panel is hidden while the dialog is shown and made visible again by the dialog's
        // confirm button.
        getView().setVisibility(View.GONE);
        CommonDialog.show(getActivity(), title, msg, ResourceManager.getString(getActivity(), "kwai_opensdk_sure"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getView().setVisibility(View.VISIBLE);
            }
        });
    }

    private LoadingDialog loadingDialog;

    /**
     * The dialog is kept in a field so that dismissLoading can close it later.
     */
    private void showLoading(String loadingMsg) {
        loadingDialog = LoadingDialog.show(getActivity(), false);
    }

    private void dismissLoading() {
        // The field is null until a loading dialog has been shown once.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Both login helpers are handed every activity result before this view's own switch runs.
        super.onActivityResult(requestCode, resultCode, data);
        phoneNumLoginHelper.onActivityResult(requestCode, resultCode, data);
        phoneLoginHelper.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case KwaiWebViewActivity.REQUEST_CODE_LOGIN:
                //login intent result
                if (data != null) {
                    // The loading text follows the anchor flag, in the same way as the error
                    // dialog titles.
                    final String loadingMsg = isAnchor ?
                            ResourceManager.getString(getActivity(), "kwai_opensdk_live_granting")
                            :
                            ResourceManager.getString(getActivity(), "kwai_opensdk_watch_live_granting");
                    showLoading(loadingMsg);
                    // Parsing the result and calling authLive run on a background thread;
                    // handleGrantResult then moves back to the UI thread.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            LoginResultParser resultParser = new LoginResultParser(data);
                            LiveInfo result;
                            // Without a token the result is a fresh LiveInfo that carries only the
                            // parser's error message, so it ends in the error-dialog branch of
                            // handleGrantResult.
                            if (!TextUtils.isEmpty(resultParser.getToken())) {
                                result = GameTokenManager.authLive(getActivity(),
                                        KwaiAPIFactory.getAppId(),
                                        gameId,
                                        gameToken,
                                        resultParser.getToken(),
                                        isAnchor);
                            } else {
                                result = new LiveInfo();
                                result.setErrorMsg(resultParser.getErrorMsg());
                            }
                            handleGrantResult(result);
                        }
                    });

                }
        }
    }

    @Override
    public void onLoginResponse(LoginResponse response) {

    }

    @Override
    public void detachedActivity() {
        super.detachedActivity();
        // Unregisters so later results are not delivered to a detached view; a newer view that
        // took its place stays registered.
        if (KwaiAPIFactory.getLiveHandler() == this) {
            KwaiAPIFactory.setLiveHandler(null);
        }
    }

    @Override
    public void finish() {
        // Cancel is reported only when no successful grant was stored. Every path through finish,
        // including the close button, releases both helpers and removes the text watcher.
        super.finish();
        if (liveInfo == null) notifyLiveCancelled();
        phoneLoginHelper.release();
        phoneNumLoginHelper.release();
        phoneNumInput.removeTextChangedListener(this);
    }

    /**
     * Anchors get error code 1008 and viewers get 1011. A null or empty listener list means
     * nothing is sent.
     */
    private void notifyLiveCancelled() {
        if (isAnchor) {
            final List<ILiveListener> observers = KwaiAPIFactory.getClientLiveListenerList();
            if (observers == null || observers.size() <= 0) {
                return;
            }
            // Each listener call is posted to the main looper, so listeners run later on the main
            // thread, not inside finish.
            Handler handler = new Handler(Looper.getMainLooper());
            for (final ILiveListener listener : observers) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFail(1008, "request live permission cancel by user");
                    }
                });
            }
        } else {
            final List<IWatchLiveListener> observers = KwaiAPIFactory.getClientWatchListenerList();
            if (observers == null || observers.size() <= 0) {
                return;
            }
            Handler handler = new Handler(Looper.getMainLooper());
            for (final IWatchLiveListener listener : observers) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFail(1011, "request watch live permission cancel by user");
                    }
                });
            }
        }
    }

    /**
     * Has the same shape as notifyLiveSuccess's cancel counterpart: it picks the listener list by
     * isAnchor and posts one onSuccess call per listener to the main thread.
     */
    public void notifyLiveSuccess(final LiveInfo liveInfo) {
        if (isAnchor) {
            final List<ILiveListener> observers = KwaiAPIFactory.getClientLiveListenerList();
            if (observers == null || observers.size() <= 0) {
                return;
            }
            Handler handler = new Handler(Looper.getMainLooper());
            for (final ILiveListener listener : observers) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(liveInfo);
                    }
                });
            }
        } else {
            final List<IWatchLiveListener> observers = KwaiAPIFactory.getClientWatchListenerList();
            if (observers == null || observers.size() <= 0) {
                return;
            }
            Handler handler = new Handler(Looper.getMainLooper());
            for (final IWatchLiveListener listener : observers) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(liveInfo);
                    }
                });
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
        // Reads the field rather than the argument; both refer to the phone number input.
        if (phoneNumInput.getText().length() > 0) {
            phoneNumNextBtn.setClickable(true);
            phoneNumNextBtn.setEnabled(true);
        } else {
            phoneNumNextBtn.setClickable(false);
            phoneNumNextBtn.setEnabled(false);
        }
    }


    /**
     * The empty body means back presses are ignored; the panel closes only through the close
     * button or a successful grant.
     */
    @Override
    public void onBackPressed() {

    }
}
