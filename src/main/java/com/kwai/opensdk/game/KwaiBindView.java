/*
 * Shows a view, pushed onto a ViewStackContainer, that binds the current game token to an account,
 * either through app-based authorization (GameBindKwaiRequest) or through a phone number by SMS
 * code or password-free quick login. The constructor reads the requested login type from the
 * intent. The APP type hides the view and sends the bind request at once, while any other
 * non-negative type forces the phone modes, and initViews wires the widgets and picks a starting
 * mode through switchLoginMode. Authorization results arrive in onActivityResult, which exchanges
 * the code for a binding on a background thread and hands the response to onBindResult on the UI
 * thread. onBindResult marks the token bound and starts the handler activity on success or reports
 * failures to the registered IBindListener list, and finish releases the managers and reports a
 * cancel when no result was recorded.
 */
package com.kwai.opensdk.game;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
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

import com.kwai.opensdk.IBindListener;
import com.kwai.opensdk.IKwaiAPI;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.certification.CertificationApi;
import com.kwai.opensdk.certification.CertificationCallback;
import com.kwai.opensdk.certification.CertificationManager;
import com.kwai.opensdk.certification.antiaddiction.TimerListener;
import com.kwai.opensdk.common.KwaiWebViewActivity;
import com.kwai.opensdk.common.ToastManager;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.data.PWFreeType;
import com.kwai.opensdk.common.dialog.CommonDialog;
import com.kwai.opensdk.common.dialog.LoadingDialog;
import com.kwai.opensdk.common.util.CertificationCache;
import com.kwai.opensdk.common.util.KeyboardUtils;
import com.kwai.opensdk.common.util.Log;
import com.kwai.opensdk.common.util.ResourceManager;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.gamebind.GameBindKwaiRequest;
import com.kwai.opensdk.login.KwaiLoginType;
import com.kwai.opensdk.login.UserSelectLoginMode;
import com.kwai.opensdk.login.auth.response.AuthResponse;
import com.kwai.opensdk.phonelogin.LoginListener;
import com.kwai.opensdk.phonelogin.PhoneCodeLoginManager;
import com.kwai.opensdk.phonelogin.PhonePWFreeManager;
import com.kwai.opensdk.phonelogin.pwfree.auth.PwFreeCallback;
import com.kwai.opensdk.phonelogin.callback.SendCodeCallback;
import com.kwai.opensdk.gametoken.GameTokenManager;
import com.kwai.opensdk.view.BaseActivityView;
import com.kwai.opensdk.view.ViewStackContainer;

import java.io.Serializable;
import java.util.List;

public class KwaiBindView extends BaseActivityView implements TextWatcher,
        BindCallback {
    /**
     * True until showPhoneNumMode first runs; it gates the one-time phone info request and the
     * prefill of the cached number.
     */
    private boolean firstShow = true;
    /**
     * The widgets below are looked up by resource name in initViews and stay null when the login
     * type is APP, because initViews returns early in that case.
     */
    private LinearLayout phoneQuickLoginArea;
    private TextView phoneNumText;
    private TextView phoneQuickLoginBtn;

    private LinearLayout phoneArea;
    private EditText phoneNumInput;
    private TextView phoneNumNextBtn;

    private LinearLayout kwaiLoginArea;
    private TextView kwaiLoginBtn;

    private TextView userProtoTip;

    private LinearLayout bottomArea;
    private LinearLayout loginTypeArea;
    private ImageView phoneIv;
    private ImageView kwaiIv;

    private LinearLayout phoneNumBottomArea;
    private TextView phoneNumBottomTv;

    private LinearLayout kwaiBottomArea;
    private TextView kwaiBottomTv;

    /**
     * Assigned in processIntent and again in initViews; used for the app availability checks and
     * to sync anti-addiction status after certification.
     */
    private IKwaiAPI kwaiApi;
    /**
     * Layout inflated in the constructor before processIntent, because processIntent may already
     * call getView().setAlpha on it.
     */
    private final View bindView;
    private ImageView closeBtn;
    /**
     * Null until requestPhoneInfo succeeds. Once set, switchLoginMode(null) prefers quick login
     * when the app is unavailable, and showPhoneProtocol picks its page by this value.
     */
    private PWFreeType pwFreeType = null;
    /**
     * Three states: null means no result yet, which finish treats as a user cancel; true after a
     * successful bind; false after a failed one. finish stops antiAddictionCallback unless it is
     * true.
     */
    private Boolean bindSuccess;
    /**
     * Ordinal of the requested KwaiLoginType, or -1 when none was given; when it is set,
     * onBindResult closes the view after any outcome.
     */
    private int loginType = -1;
    /**
     * Set for any requested type other than APP; it makes isKwaiAppAvailable return false so only
     * the phone modes are offered.
     */
    private boolean forcePhoneLogin = false;
    /**
     * Started when a bind succeeds, stopped in finish when it did not.
     */
    private TimerListener antiAddictionCallback;

    /**
     * Both managers get the activity in the constructor, receive every forwarded onActivityResult
     * and are released in finish.
     */
    private PhonePWFreeManager pwFreeManager = new PhonePWFreeManager();
    private PhoneCodeLoginManager phoneLoginManager = new PhoneCodeLoginManager();

    /**
     * Variant with no close button request and no anti-addiction callback.
     */
    public static void show(Activity activity, KwaiLoginType loginType) {
        show(activity, loginType, false, null);
    }

    /**
     * Stores the type as an Integer ordinal so getIntExtra in processIntent can read it back; a
     * null type stores null, which reads back as the -1 default. An existing ViewStackContainer is
     * reused; otherwise one is created with the requested close button setting.
     */
    public static void show(Activity activity, KwaiLoginType loginType, boolean requestCloseBtn, TimerListener antiAddictionCallback) {
        Intent data = new Intent();
        data.putExtra("EXTRA_CODE_LOGIN_V2_TYPE",
                loginType != null ? (Serializable) Integer.valueOf(loginType.ordinal()) : (Serializable) loginType);
        KwaiBindView bindView = new KwaiBindView(activity, data);
        bindView.antiAddictionCallback = antiAddictionCallback;
        ViewStackContainer container = ViewStackContainer.getCurrent();
        if (container == null) {
            container = ViewStackContainer.createContainer(activity, requestCloseBtn);
        }
        container.push(bindView);
    }

    /**
     * Registers this view as the bind handler, which finish clears again. processIntent must run
     * before initViews because initViews depends on loginType and forcePhoneLogin.
     */
    public KwaiBindView(Activity context, Intent intent) {
        super(context, intent);
        LayoutInflater inflater = LayoutInflater.from(context);
        bindView = inflater.inflate(
                ResourceManager.findLayoutByName(getActivity(),
                        "view_kwai_bind"), null);
        KwaiAPIFactory.setBindHandler(this);
        pwFreeManager.setActivity(context);
        phoneLoginManager.setActivity(context);
        processIntent(intent);
        initViews();
    }

    @Override
    public View getView() {
        return bindView;
    }

    @Override
    public void processIntent(Intent intent) {
        // For APP the view is made fully transparent and the bind request is sent straight away
        // with this view as its callback; -1 leaves the mode choice to app availability.
        kwaiApi = KwaiAPIFactory.createKwaiAPI();
        loginType = intent.getIntExtra(
                "EXTRA_CODE_LOGIN_V2_TYPE", -1);
        if (loginType > -1) {
            if (loginType == KwaiLoginType.APP.ordinal()) {
                getView().setAlpha(0);
                new GameBindKwaiRequest().sendRequest(this);
            } else {
                forcePhoneLogin = true;
            }
        }
    }

    /**
     * Returns at once for the APP type, since that view stays transparent and only waits for
     * onBindResult. Otherwise it finds every widget, labels the app-binding controls with the bind
     * text, picks the initial mode and attaches the click handlers.
     */
    private void initViews() {
        if (loginType == KwaiLoginType.APP.ordinal()) {
            return;
        }
        closeBtn = bindView.findViewById(ResourceManager.findIdByName(getActivity(), "close_btn"));
        phoneQuickLoginArea = bindView
                .findViewById(ResourceManager.findIdByName(getActivity(), "phone_quick_login_area"));
        phoneNumText = bindView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_num"));
        phoneQuickLoginBtn = bindView
                .findViewById(ResourceManager.findIdByName(getActivity(), "phone_quick_login_btn"));

        phoneArea = bindView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_area"));
        phoneNumInput = bindView
                .findViewById(ResourceManager.findIdByName(getActivity(), "phone_num_input_edt"));
        phoneNumNextBtn = bindView
                .findViewById(ResourceManager.findIdByName(getActivity(), "phone_num_next_btn"));

        kwaiLoginArea = bindView.findViewById(ResourceManager.findIdByName(getActivity(), "kwai_login_area"));
        kwaiLoginBtn = bindView.findViewById(ResourceManager.findIdByName(getActivity(), "kwai_login_btn"));

        userProtoTip = bindView
                .findViewById(ResourceManager.findIdByName(getActivity(), "kwai_user_proto_tip"));

        bottomArea = bindView.findViewById(ResourceManager.findIdByName(getActivity(), "bottom_area"));

        loginTypeArea = bindView.findViewById(ResourceManager.findIdByName(getActivity(), "login_type_area"));
        phoneIv = bindView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_iv"));
        kwaiIv = bindView.findViewById(ResourceManager.findIdByName(getActivity(), "kwai_iv"));

        phoneNumBottomArea = bindView
                .findViewById(ResourceManager.findIdByName(getActivity(), "phone_num_bottom_area"));
        phoneNumBottomTv = bindView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_num_bottom_tv"));

        kwaiBottomArea = bindView.findViewById(ResourceManager.findIdByName(getActivity(), "kwai_bottom_area"));
        kwaiBottomTv = bindView.findViewById(ResourceManager.findIdByName(getActivity(), "kwai_bottom_tv"));

        kwaiApi = KwaiAPIFactory.createKwaiAPI();

        final String kwaiBindTxt = ResourceManager.getString(getActivity(),
                "kwai_opensdk_bind_by_kwai");
        final String phoneBindTxt = ResourceManager.getString(getActivity(),
                "kwai_opensdk_bind_by_phone");

        if (kwaiLoginBtn != null) {
            kwaiLoginBtn.setText(kwaiBindTxt);
        }

        if (kwaiBottomTv != null) {
            kwaiBottomTv.setText(kwaiBindTxt);
        }

        if (phoneNumBottomTv != null) {
            phoneNumBottomTv.setText(phoneBindTxt);
        }

        // A null mode lets switchLoginMode choose automatically between app, quick and phone
        // number modes.
        switchLoginMode(null);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // bindSuccess is still null here, so finish reports this as a user cancel to the
                // bind listeners.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        // One listener shared by the icon, the main button and the bottom link, so all three start
        // the same app-based bind request.
        View.OnClickListener bind = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new GameBindKwaiRequest().sendRequest(KwaiBindView.this);
            }
        };

        kwaiIv.setOnClickListener(bind);
        kwaiLoginBtn.setOnClickListener(bind);
        kwaiBottomTv.setOnClickListener(bind);

        // afterTextChanged keeps the next button enabled only while the field holds text; finish
        // removes this watcher again.
        phoneNumInput.addTextChangedListener(this);

        phoneNumNextBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();
                final String phoneNum = phoneNumInput.getText().toString();
                // The number is cached under the "kwai" key so showPhoneNumMode can prefill it on
                // a later first show.
                CertificationCache.put(getActivity(), "kwai", phoneNum);
                // While a code for this number is still in its send cooldown, no new SMS is sent
                // and the code input opens directly. Its LoginListener hides this view while the
                // input is open and shows it again when the input finishes.
                if (phoneLoginManager.isInSendCooldown(phoneNum)) {
                    // REQUEST_CODE_LOGIN is the request code that onActivityResult handles as a
                    // returning authorization.
                    phoneLoginManager.showSmsCodeInput(KwaiWebViewActivity.REQUEST_CODE_LOGIN, phoneNum, new LoginListener() {
                        @Override
                        public void onStart() {
                            KwaiBindView.this.getView().setVisibility(View.GONE);
                        }

                        @Override
                        public void onFinish() {
                            KwaiBindView.this.getView().setVisibility(View.VISIBLE);
                        }
                    });
                    return;
                }
                phoneLoginManager.sendSmsCode(phoneNum, new SendCodeCallback() {
                    @Override
                    public void onSendSuccess() {
                        phoneLoginManager.showSmsCodeInput(KwaiWebViewActivity.REQUEST_CODE_LOGIN, phoneNum, new LoginListener() {
                            @Override
                            public void onStart() {
                                KwaiBindView.this.getView().setVisibility(View.GONE);
                            }

                            @Override
                            public void onFinish() {
                                KwaiBindView.this.getView().setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    @Override
                    public void onSendFailure(int errorCode, String errorMsg) {
                        // A null or empty errorMsg falls back to the generic send-error string, so
                        // the user always sees a message.
                        if (TextUtils.isEmpty(errorMsg)) {
                            ToastManager.showToast(getActivity(),
                                    ResourceManager.getString(getActivity(), "kwai_opensdk_kwai_sms_send_error"));
                        } else {
                            ToastManager.showToast(getActivity(), errorMsg);
                        }
                    }
                });

            }
        });

        // The phone icon and the bottom phone link both switch explicitly to phone number entry.
        phoneIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switchLoginMode(UserSelectLoginMode.PHONE_NUM_LOGIN);
            }
        });
        phoneNumBottomTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switchLoginMode(UserSelectLoginMode.PHONE_NUM_LOGIN);
            }
        });

        phoneQuickLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Quick login reports back under REQUEST_CODE_LOGIN, so its result reaches
                // onActivityResult like the SMS flow; this view is hidden while it runs.
                pwFreeManager.bindListener(KwaiWebViewActivity.REQUEST_CODE_LOGIN, new LoginListener() {
                    @Override
                    public void onStart() {
                        KwaiBindView.this.getView().setVisibility(View.GONE);
                    }

                    @Override
                    public void onFinish() {
                        KwaiBindView.this.getView().setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    /**
     * The title comes from a localized string while the page address is fixed.
     */
    private void showUserProtocol() {
        openWebPage(ResourceManager.getString(getActivity(), "kwai_opensdk_user_proto"),
                "https://games.example/game/gmpolicy");
    }

    /**
     * Opens the operator's terms page chosen by pwFreeType, using the address as its own title; a
     * null or any other type does nothing.
     */
    private void showPhoneProtocol() {
        if (pwFreeType != null) {
            String url = "";
            switch (pwFreeType) {
                case CUCC:
                    url = "https://opencloud.wostore.cn/authz/resource/html/disclaimer.html?fromsdk=true";
                    openWebPage(url, url);
                    break;
                case CMCC:
                    url = "https://wap.cmpassport.com/resources/html/contract.html";
                    openWebPage(url, url);
                    break;
            }
        }
    }

    /**
     * Hands title, address and a show-title flag to KwaiWebViewActivity as extras.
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
     * Shows only the app-login area and offers a bottom link to phone entry instead of the icon
     * row, then hides the keyboard.
     */
    private void showKwaiLoginMode() {
        kwaiLoginArea.setVisibility(View.VISIBLE);
        phoneQuickLoginArea.setVisibility(View.GONE);
        phoneArea.setVisibility(View.GONE);
        String tip = ResourceManager.getString(getActivity(),
                "kwai_opensdk_phone_num_tip");
        SpannableString ss = new SpannableString(tip);
        // The span covers the last 《…》 pair including both brackets, hence end + 1: with 《 at
        // index 5 and 》 at 9 it covers indices 5 through 9. The string must contain both brackets,
        // since lastIndexOf returns -1 otherwise and setSpan rejects that range.
        int start = tip.lastIndexOf("《");
        int end = tip.lastIndexOf("》");
        ClickableSpan clickSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showUserProtocol();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
            }
        };
        ss.setSpan(clickSpan, start, end + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ForegroundColorSpan protoColor = new ForegroundColorSpan(Color.parseColor("#FF5000"));
        ss.setSpan(protoColor, start, end + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        userProtoTip.setText(ss);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
        userProtoTip.setMovementMethod(LinkMovementMethod.getInstance());
        bottomArea.setVisibility(View.VISIBLE);
        loginTypeArea.setVisibility(View.GONE);
        kwaiBottomArea.setVisibility(View.GONE);
        phoneNumBottomArea.setVisibility(View.VISIBLE);
        hideKeyboard();
    }

    /**
     * Shows the quick-login area with a tip naming the operator. The tip has two links: the first
     * 《…》 pair opens the user terms and the last pair opens the operator's terms.
     */
    private void showQuickLoginMode() {
        phoneQuickLoginArea.setVisibility(View.VISIBLE);
        kwaiLoginArea.setVisibility(View.GONE);
        phoneArea.setVisibility(View.GONE);
        String tip = ResourceManager.getString(getActivity(),
                "kwai_opensdk_phone_quick_login_tip");
        // For CMCC and CUCC the operator name fills the format placeholder; any other type leaves
        // the tip unformatted.
        if (pwFreeType != null) {
            switch (pwFreeType) {
                case CMCC:
                    tip = String.format(tip, ResourceManager.getString(getActivity(), "kwai_opensdk_cmcc"));
                    break;
                case CUCC:
                    tip = String.format(tip, ResourceManager.getString(getActivity(), "kwai_opensdk_cucc"));
                    break;
                default:
                    break;
            }
        }
        SpannableString ss = new SpannableString(tip);
        int start = tip.indexOf("《");
        int end = tip.indexOf("》");
        ClickableSpan clickSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showUserProtocol();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
            }
        };
        ss.setSpan(clickSpan, start, end + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ForegroundColorSpan protoColor = new ForegroundColorSpan(Color.parseColor("#FF5000"));
        ss.setSpan(protoColor, start, end + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // lastIndexOf finds the second pair: with pairs at 3..8 and 20..27, the first span is 3..8
        // and this one is 20..27.
        end = tip.lastIndexOf("》");
        start = tip.lastIndexOf("《");
        clickSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showPhoneProtocol();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
            }
        };
        ss.setSpan(clickSpan, start, end + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        protoColor = new ForegroundColorSpan(Color.parseColor("#FF5000"));
        ss.setSpan(protoColor, start, end + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        userProtoTip.setText(ss);
        userProtoTip.setMovementMethod(LinkMovementMethod.getInstance());
        bottomArea.setVisibility(View.VISIBLE);
        // With the app available, the icon row offers both app and phone entry; otherwise only the
        // bottom phone link remains.
        if (isKwaiAppAvailable()) {
            loginTypeArea.setVisibility(View.VISIBLE);
            kwaiIv.setVisibility(View.VISIBLE);
            phoneIv.setVisibility(View.VISIBLE);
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
     * Shows manual phone number entry. Only the first call asks the password-free manager for
     * phone info and prefills the cached number. A success stores pwFreeType on the UI thread and
     * switches to quick login with the returned number. An error is only logged and leaves this
     * mode in place.
     */
    private void showPhoneNumMode() {
        if (firstShow) {
            pwFreeManager.requestPhoneInfo(new PwFreeCallback() {
                @Override
                public void onSuccess(final PWFreeType pwFreeType, final String phoneNumCM) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            KwaiBindView.this.pwFreeType = pwFreeType;
                            switchLoginMode(UserSelectLoginMode.QUICK_LOGIN);
                            phoneNumText.setText(phoneNumCM);
                        }
                    });
                }

                @Override
                public void onError(PWFreeType type, int errorCode, String errorInfo) {
                    Log.e("KwaiBindView", " getPhoneNum error" + " type:" + type + " code:" + errorCode + " msg:" + errorInfo);
                }
            });
            String phoneNum = CertificationCache.get(getActivity(), "kwai");
            if (!TextUtils.isEmpty(phoneNum)) {
                phoneNumInput.setText(phoneNum);
                // The cursor is moved to the end of the prefilled number so typing continues it.
                phoneNumInput.setSelection(phoneNum.length());
            }
        }
        firstShow = false;
        phoneArea.setVisibility(View.VISIBLE);
        kwaiLoginArea.setVisibility(View.GONE);
        phoneQuickLoginArea.setVisibility(View.GONE);
        String tip = ResourceManager.getString(getActivity(),
                "kwai_opensdk_phone_num_tip");
        SpannableString ss = new SpannableString(tip);
        int start = tip.lastIndexOf("《");
        int end = tip.lastIndexOf("》");
        ClickableSpan clickSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showUserProtocol();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
            }
        };
        ss.setSpan(clickSpan, start, end + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ForegroundColorSpan protoColor = new ForegroundColorSpan(Color.parseColor("#FF5000"));
        ss.setSpan(protoColor, start, end + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        userProtoTip.setText(ss);
        userProtoTip.setMovementMethod(LinkMovementMethod.getInstance());
        bottomArea.setVisibility(View.VISIBLE);
        // Sets the next button to the same state afterTextChanged would, because setText may have
        // run before this mode became visible.
        if (phoneNumInput.getText().length() > 0) {
            phoneNumNextBtn.setClickable(true);
            phoneNumNextBtn.setEnabled(true);
        } else {
            phoneNumNextBtn.setClickable(false);
            phoneNumNextBtn.setEnabled(false);
        }
        // With the app available, the bottom offers app binding; otherwise the whole bottom area
        // is hidden, since phone entry is the only way left.
        if (isKwaiAppAvailable()) {
            loginTypeArea.setVisibility(View.GONE);
            phoneNumBottomArea.setVisibility(View.GONE);
            kwaiBottomArea.setVisibility(View.VISIBLE);
        } else {
            bottomArea.setVisibility(View.GONE);
        }
        postShowKeyboard();
    }

    /**
     * The keyboard opens after 200 ms. hideKeyboard removes this pending runnable, so switching to
     * another mode within that time keeps it from opening.
     */
    private void postShowKeyboard() {
        getView().postDelayed(showKeyboardRunnable, 200);
    }

    /**
     * A single shared instance, so removeCallbacks in hideKeyboard can match the posted runnable.
     */
    private Runnable showKeyboardRunnable = new Runnable() {
        @Override
        public void run() {
            KeyboardUtils.showSoftKeyboard(getActivity(), phoneNumInput);
        }
    };

    private void hideKeyboard() {
        getView().removeCallbacks(showKeyboardRunnable);
        KeyboardUtils.hideSoftKeyboard(getActivity(), phoneNumInput);
    }

    /**
     * With null the order is app login, then quick login when pwFreeType is known, then phone
     * number entry. With forcePhoneLogin set and no pwFreeType yet, phone entry is shown. An
     * explicit mode is shown as given; any other value changes nothing.
     */
    private void switchLoginMode(UserSelectLoginMode userSelectLoginMode) {
        if (userSelectLoginMode == null) {
            if (isKwaiAppAvailable()) {
                showKwaiLoginMode();
            } else if (pwFreeType != null) {
                showQuickLoginMode();
            } else {
                showPhoneNumMode();
            }
        } else {
            if (userSelectLoginMode == UserSelectLoginMode.KWAI_LOGIN) {
                showKwaiLoginMode();
            } else if (userSelectLoginMode == UserSelectLoginMode.PHONE_NUM_LOGIN) {
                showPhoneNumMode();
            } else if (userSelectLoginMode == UserSelectLoginMode.QUICK_LOGIN) {
                showQuickLoginMode();
            }
        }
    }

    /**
     * Always false when phone login is forced; otherwise the app must be installed and support the
     * API.
     */
    private boolean isKwaiAppAvailable() {
        return !forcePhoneLogin && kwaiApi.isKwaiAppInstalled()
                && kwaiApi.isKwaiAppSupportAPI();
    }

    /**
     * When a game token exists, it is marked bound and republished through onGetGameToken. The
     * handler activity is then started and the view finishes with request 2001 and RESULT_OK.
     * bindSuccess is true before finish, so finish neither reports a cancel nor stops the
     * anti-addiction callback.
     */
    private void handleBindSuccess(GameBindKwaiResponse response) {
        GameToken token = KwaiAPIFactory.getGameToken();
        if (token != null) {
            token.bindSuccess();
            KwaiAPIFactory.onGetGameToken(token);
        }
        bindSuccess = true;
        launchHandlerActivity(this.getActivity(), response);
        ToastManager.showToast(getActivity(), ResourceManager.getString(getActivity(), "kwai_opensdk_bind_success"));
        setRequest(2001);
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Does nothing while the view is not attached, so no listener is told. It may be called from
     * the background thread of onActivityResult, so all work is posted to the UI thread. An error
     * code of 1 means success.
     */
    @Override
    public void onBindResult(final GameBindKwaiResponse response) {
        if (mIsAttach) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (response != null) {
                        if (response.getErrorCode() == 1) {
                            bindSuccess = true;
                            if (antiAddictionCallback != null) {
                                antiAddictionCallback.start();
                            }
                            handleBindSuccess(response);
                            // Certification runs only when the response reports isCertified().
                            // Success syncs the anti-addiction status.
                            if (response.isCertified()) {
                                // The failure callback posts to the UI thread. Only when the
                                // response is authorized does it show the not-certified toast,
                                // close a hosting KwaiWebViewActivity and trigger a forced logout
                                // through the anti-addiction listener.
                                startCertification(new CertificationCallback() {
                                    @Override
                                    public void onCertificationSuccess() {
                                        kwaiApi.syncAntiAddictStatus();
                                    }

                                    @Override
                                    public void onCertificationFailure(int errCode, String errMsg) {
                                        ThreadUtil.executeUI(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (response.isAuthorized()) {
                                                    ToastManager.showToast(KwaiAPIFactory.getContext(), ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_bind_account_not_certification"));
                                                    if (getActivity() instanceof KwaiWebViewActivity) {
                                                        getActivity().finish();
                                                    }
                                                    if (CertificationApi.getAntiAddictListener() != null) {
                                                        CertificationApi.getAntiAddictListener().onForceLogout();
                                                    }
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        } else {
                            // The message shown and the one sent to the listeners both come from
                            // GameTokenManager.getErrorMessage for the same code and text.
                            showBindFailDialog(
                                    ResourceManager.getString(getActivity(), "kwai_opensdk_bind_faild"),
                                    GameTokenManager.getErrorMessage(response.getErrorCode(), response.getErrorMsg()));
                            notifyBindFail(response.getErrorCode(), GameTokenManager.getErrorMessage(response.getErrorCode(), response.getErrorMsg()));
                            bindSuccess = false;
                        }
                    } else {
                        // A null response is treated as a network failure and reported with code
                        // 1013.
                        notifyBindFail(1013, ResourceManager.getString(getActivity(), "kwai_opensdk_check_network"));
                        showBindFailDialog(
                                ResourceManager.getString(getActivity(), "kwai_opensdk_bind_faild"),
                                ResourceManager.getString(getActivity(), "kwai_opensdk_check_network"));
                        bindSuccess = false;
                    }
                    // Runs for every outcome, so the loading dialog from onActivityResult is
                    // always closed.
                    dismissLoading();
                    // With a requested login type the view closes after any result; after a
                    // failure bindSuccess is false, so finish stops the anti-addiction callback
                    // but sends no cancel.
                    if (loginType > -1) {
                        KwaiBindView.this.finish();
                    }
                }
            });
        }
    }

    /**
     * Skips when the activity is null or finishing. Otherwise it starts an activity in the host's
     * own package: for package com.sample.game the class is
     * com.sample.game.kwai.KwaiHandlerActivity. The response, tagged with the bind-success
     * command, is written into the intent.
     */
    public void launchHandlerActivity(final Activity activity,
                                      final GameBindKwaiResponse response) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                response.setCommand("kwai.bind.success");
                Intent intent = new Intent();
                intent.setClassName(activity.getPackageName(),
                        activity.getPackageName()
                                + ".kwai.KwaiHandlerActivity");
                response.writeToIntent(intent);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Hides this view while the dialog is shown; the confirm button makes it visible again.
     */
    private void showBindFailDialog(String title, String msg) {
        getView().setVisibility(View.GONE);
        CommonDialog.show(getActivity(), title, msg,
                ResourceManager.getString(getActivity(), "kwai_opensdk_sure"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getView().setVisibility(View.VISIBLE);
                    }
                });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Only checks that the field is not empty; the number format is not checked here.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (phoneNumInput.getText().length() > 0) {
            phoneNumNextBtn.setClickable(true);
            phoneNumNextBtn.setEnabled(true);
        } else {
            phoneNumNextBtn.setClickable(false);
            phoneNumNextBtn.setEnabled(false);
        }
    }

    /**
     * Holds the dialog most recently shown by showLoading; dismissLoading does nothing if none was
     * shown.
     */
    private LoadingDialog loadingDialog;

    private void showLoading(String msg) {
        loadingDialog = LoadingDialog.show(getActivity(), false);
    }

    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Both managers see every result first, so their own flows can finish before this view acts on
     * the login request code. A null data intent under REQUEST_CODE_LOGIN is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        phoneLoginManager.onActivityResult(requestCode, resultCode, data);
        pwFreeManager.onActivityResult(requestCode, resultCode, data);
        // REQUEST_CODE_LOGIN with data carries an auth code. It is exchanged for a binding on a
        // background thread, and onBindResult posts the outcome back to the UI thread.
        if (requestCode == KwaiWebViewActivity.REQUEST_CODE_LOGIN) {
            if (data != null) {
                showLoading(ResourceManager.getString(getActivity(), "kwai_opensdk_binding"));
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        AuthResponse resp = new AuthResponse(data);
                        String code = resp.getCode();
                        GameBindKwaiResponse response;
                        // Without a game token there is nothing to bind, so a response with error
                        // code -1003 goes to onBindResult as a failure.
                        if (KwaiAPIFactory.getGameToken() != null) {
                            response = GameTokenManager.bindAccount(
                                    getActivity(),
                                    KwaiAPIFactory.getAppId(),
                                    code,
                                    KwaiAPIFactory.getGameToken().getGameId(),
                                    KwaiAPIFactory.getGameToken().getGameToken());
                        } else {
                            response = new GameBindKwaiResponse();
                            response.setErrorCode(-1003);
                        }
                        KwaiBindView.this.onBindResult(response);
                    }
                });
            }
        } else {
            if (resultCode == 1000 && resultCode == Activity.RESULT_CANCELED && (loginType != KwaiLoginType.APP.ordinal())) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    public void detachedActivity() {
        super.detachedActivity();
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void finish() {
        super.finish();
        Log.d("bind", "finish bind view:" + bindSuccess);
        // Null means neither onBindResult nor handleBindSuccess recorded an outcome, so the
        // listeners receive a cancel with code 1014.
        if (bindSuccess == null) {
            notifyBindCancel();
        }
        KwaiAPIFactory.setBindHandler(null);
        pwFreeManager.release();
        phoneLoginManager.release();
        if (phoneNumInput != null) {
            phoneNumInput.removeTextChangedListener(this);
        }
        if (antiAddictionCallback != null) {
            if (bindSuccess == null || !bindSuccess) {
                antiAddictionCallback.stop();
            }
        }
    }

    /**
     * Posts one onFail(1014) per registered listener to the main looper; a null or empty list does
     * nothing.
     */
    private void notifyBindCancel() {
        final List<IBindListener> bindListenerList = KwaiAPIFactory.getClientBindListenerList();
        if (bindListenerList != null && bindListenerList.size() > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            for (final IBindListener listener : bindListenerList) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFail(1014, "bind cancel by user");
                    }
                });
            }
        }
    }

    /**
     * Same delivery as notifyBindCancel, with the caller's code and message.
     */
    private void notifyBindFail(final int errorCode, final String errorMsg) {
        final List<IBindListener> bindListenerList = KwaiAPIFactory.getClientBindListenerList();
        if (bindListenerList != null && bindListenerList.size() > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            for (final IBindListener listener : bindListenerList) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFail(errorCode, errorMsg);
                    }
                });
            }
        }
    }

    /**
     * Runs on the UI thread and needs a game token; without one CertificationManager is not called
     * and the callback is never invoked.
     */
    private void startCertification(final CertificationCallback callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("KwaiBindView", " 所在的activity " + getActivity());
                if (KwaiAPIFactory.getGameToken() != null) {
                    CertificationManager.startCertification(
                            KwaiBindView.this.getActivity(),
                            callback,
                            KwaiAPIFactory.getAppId(),
                            KwaiAPIFactory.getGameToken().getGameId(),
                            KwaiAPIFactory.getGameToken().getGameToken(),
                            false);
                }
            }
        });
    }
}
