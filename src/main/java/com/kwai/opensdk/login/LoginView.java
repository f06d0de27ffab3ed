/*
 * Runs a login screen that offers app authorization, phone-number SMS code, operator quick login
 * and visitor login, or starts one of these at once, with the screen made invisible, for auto
 * login types. The constructor inflates the layout, reads the intent in processIntent, registers
 * this view with KwaiAPIFactory as the login handler and then builds the interactive views unless
 * an auto type was requested. Background work runs on AsyncTask. Results come back through
 * onLoginResponse, either from the request objects or from onActivityResult after an auth code is
 * exchanged, and are moved onto the UI thread. Success goes through launchKwaiHandler and failure
 * through the client listeners. finish uses tokenObtained, resultSent, loggedOff and the request
 * code to decide whether to report a cancel.
 */
package com.kwai.opensdk.login;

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

import com.kwai.opensdk.AuthConstants;
import com.kwai.opensdk.IKwaiAPI;
import com.kwai.opensdk.ILoginListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.common.EventReporter;
import com.kwai.opensdk.common.KwaiWebViewActivity;
import com.kwai.opensdk.common.ToastManager;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.data.PWFreeType;
import com.kwai.opensdk.common.dialog.CommonDialog;
import com.kwai.opensdk.common.dialog.LoadingDialog;
import com.kwai.opensdk.common.util.CertificationCache;
import com.kwai.opensdk.common.util.DensityUtils;
import com.kwai.opensdk.common.util.KeyboardUtils;
import com.kwai.opensdk.common.util.Log;
import com.kwai.opensdk.common.util.ResourceManager;
import com.kwai.opensdk.login.request.KwaiLoginRequest;
import com.kwai.opensdk.login.request.TouristLoginRequest;
import com.kwai.opensdk.login.request.result.AuthResult;
import com.kwai.opensdk.phonelogin.LoginListener;
import com.kwai.opensdk.phonelogin.PhoneCodeLoginManager;
import com.kwai.opensdk.phonelogin.PhonePWFreeManager;
import com.kwai.opensdk.phonelogin.callback.SendCodeCallback;
import com.kwai.opensdk.phonelogin.pwfree.auth.PwFreeCallback;
import com.kwai.opensdk.gametoken.GameTokenManager;
import com.kwai.opensdk.view.BaseActivityView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginView extends BaseActivityView implements TextWatcher, LoginResponseListener {
    /**
     * Root of the inflated layout. Every view field below is looked up from it in initViews, and
     * those fields stay null when an auto login type skips that method.
     */
    private final View rootView;
    private ImageView closeButton;
    private LinearLayout quickLoginArea;
    private TextView phoneNum;
    private TextView phoneQuickLoginBtn;
    private LinearLayout phoneArea;
    private EditText phoneNumInput;
    private TextView phoneNumNextBtn;
    private LinearLayout kwaiLoginArea;
    private TextView kwaiLoginBtn;
    private TextView kwaiUserProtoTip;
    private LinearLayout bottomArea;
    private LinearLayout loginTypeArea;
    private ImageView touristIv;
    private ImageView phoneIv;
    private ImageView kwaiIv;
    private LinearLayout phoneNumBottomArea;
    private TextView phoneNumBottomTv;
    private LinearLayout touristArea;
    private TextView touristTv;
    private LinearLayout kwaiBottomArea;
    private TextView kwaiBottomTv;
    /**
     * Created in processIntent. Used by canKwaiLogin and for the logoff in startVisitorLogin.
     */
    private IKwaiAPI kwaiApi;
    /**
     * Null until the first showLoading, which is why dismissLoading checks for null.
     */
    private LoadingDialog loadingDialog;
    /**
     * Read from the intent extra, falling back to KwaiAPIFactory.isTouristAllow(). It is forced
     * false for request code 3002 and for the H5 type, and it decides whether any visitor entry is
     * shown.
     */
    private boolean touristAllowed;
    /**
     * Set once a 3001 flow has logged off the previous account, either before a visitor login or
     * after a successful code login. Closing or backing out then returns RESULT_OK, and finish
     * sends no cancel.
     */
    private boolean loggedOff;
    /**
     * Set when a failure has already been reported to the listeners, so finish does not add a
     * cancel callback on top of it.
     */
    private boolean resultSent = false;
    /**
     * Set on every success path before finish runs, so finish returns early without any cancel
     * callback.
     */
    private boolean tokenObtained = false;
    /**
     * Debounce lock owned by isRepeatClick and released 500 ms after it is taken.
     */
    private boolean clickLocked = false;
    /**
     * Ordinal of a KwaiLoginType taken from the intent. The value -1, used when the extra is
     * absent, matches no ordinal and leaves the screen interactive.
     */
    private int loginType = -1;
    /**
     * Limits the phone-info request and the cached-number prefill to the first time
     * showPhoneNumView runs.
     */
    private boolean firstPhoneInit = true;
    /**
     * Null until the phone-info request succeeds. Once set, it routes the default mode to quick
     * login and selects the operator agreement link.
     */
    private PWFreeType operatorType = null;
    /**
     * True only for the H5 type. It makes canKwaiLogin return false.
     */
    private boolean isH5 = false;
    private PhonePWFreeManager quickLoginHelper = new PhonePWFreeManager();
    private PhoneCodeLoginManager phoneLoginHelper = new PhoneCodeLoginManager();
    /**
     * Codes gathered for one popup-show event: "1" when canKwaiLogin is true, "2" when visitors
     * are allowed, "3" always in the default switch, and "7" when an operator number is known.
     */
    private List<String> loginTypes = new ArrayList<>();
    /**
     * Makes sure reportLoginTypes sends its event at most once per view.
     */
    private boolean loginTypesReported = false;

    public LoginView(Activity activity, Intent intent) {
        super(activity, intent);
        rootView = LayoutInflater.from(activity).inflate(ResourceManager.findLayoutByName(getActivity(), "view_kwai_login"), null);
        // processIntent has to come after the inflation above. Its auto-login branches set the
        // alpha of getView(), which returns rootView and would be null before it.
        processIntent(intent);
        quickLoginHelper.setActivity(activity);
        phoneLoginHelper.setActivity(activity);
        // Registered so that login results reach this view. finish sets the handler back to null.
        KwaiAPIFactory.setLoginHandler(this);
        initViews();
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void processIntent(Intent intent) {
        kwaiApi = KwaiAPIFactory.createKwaiAPI();
        // Defaults to 0 when the extra is absent. That matches neither 3001 nor 3002, so none of
        // the code-specific branches in this class apply.
        mRequestCode = intent.getIntExtra("EXTRA_CODE", 0);
        touristAllowed = intent.getBooleanExtra("IS_TOURIST_ALLOW", KwaiAPIFactory.isTouristAllow());
        // Request code 3002 turns visitor login off whatever the extra says.
        if (mRequestCode == 3002) {
            touristAllowed = false;
        }
        loginType = intent.getIntExtra("EXTRA_CODE_LOGIN_V2_TYPE", -1);
        // Auto types hide the screen with alpha 0 rather than removing it, and start the login
        // right away. REFRESH counts as auto but matches none of the branches below, so for it
        // only the view setup in initViews is skipped.
        if (isAutoLoginType()) {
            if (loginType == KwaiLoginType.APP.ordinal()) {
                getView().setAlpha(0);
                KwaiLoginRequest request = new KwaiLoginRequest(AuthConstants.getScope(), AuthConstants.STATE, AuthConstants.TRANSACTION, KwaiLoginType.APP);
                startAppLogin(request);
            } else if (loginType == KwaiLoginType.VISITOR.ordinal()) {
                getView().setAlpha(0);
                // The VISITOR route shows the loading dialog and the STAND_ALONE route does not.
                // Both use the same token refresh and visitor request in startVisitorLogin.
                showLoading(ResourceManager.getString(getActivity(), "kwai_opensdk_logining"));
                startVisitorLogin(new TouristLoginRequest(KwaiLoginType.VISITOR));
            } else if (loginType == KwaiLoginType.STAND_ALONE.ordinal()) {
                getView().setAlpha(0);
                startVisitorLogin(new TouristLoginRequest(KwaiLoginType.STAND_ALONE));
            }
        } else if (loginType == KwaiLoginType.H5.ordinal()) {
            touristAllowed = false;
            isH5 = true;
        }
    }

    /**
     * True for REFRESH, APP, STAND_ALONE and VISITOR. False for H5 and for -1, which both lead to
     * the interactive screen.
     */
    public boolean isAutoLoginType() {
        if (loginType == KwaiLoginType.REFRESH.ordinal() ||
                loginType == KwaiLoginType.APP.ordinal() ||
                loginType == KwaiLoginType.STAND_ALONE.ordinal() ||
                loginType == KwaiLoginType.VISITOR.ordinal()) {
            return true;
        }
        return false;
    }

    /**
     * Public check that is true only when loginType holds the APP ordinal.
     */
    public boolean isAppLogin() {
        return loginType == KwaiLoginType.APP.ordinal();
    }

    private void initViews() {
        // Auto types return here, so every view field stays null. finish checks phoneNumInput for
        // null for this reason.
        if (isAutoLoginType()) {
            return;
        }
        closeButton = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "close_btn"));
        quickLoginArea = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_quick_login_area"));
        phoneNum = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_num"));
        phoneQuickLoginBtn = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_quick_login_btn"));
        phoneArea = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_area"));
        phoneNumInput = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_num_input_edt"));
        phoneNumNextBtn = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_num_next_btn"));
        kwaiLoginArea = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "kwai_login_area"));
        kwaiLoginBtn = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "kwai_login_btn"));
        kwaiUserProtoTip = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "kwai_user_proto_tip"));
        bottomArea = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "bottom_area"));
        loginTypeArea = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "login_type_area"));
        touristIv = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "tourist_iv"));
        phoneIv = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_iv"));
        kwaiIv = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "kwai_iv"));
        touristArea = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "tourist_area"));
        touristTv = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "tourist_tv"));
        phoneNumBottomArea = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_num_bottom_area"));
        phoneNumBottomTv = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_num_bottom_tv"));
        kwaiBottomArea = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "kwai_bottom_area"));
        kwaiBottomTv = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "kwai_bottom_tv"));
        // A null mode asks switchLoginMode for the default route and records the offered login
        // types. This happens before any listener below is attached.
        switchLoginMode((UserSelectLoginMode) null);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For 3001 the close button returns RESULT_OK when the old account was already
                // logged off, and RESULT_CANCELED otherwise. For 3002 it always returns
                // RESULT_CANCELED, and other request codes set no explicit result.
                if (mRequestCode == 3001) {
                    if (loggedOff) {
                        setResult(Activity.RESULT_OK, null);
                    } else {
                        setResult(Activity.RESULT_CANCELED);
                    }
                } else if (mRequestCode == 3002) {
                    setResult(Activity.RESULT_CANCELED);
                }
                HashMap<String, String> map = new HashMap<>();
                EventReporter.report("allin_sdk_login_popup_cancel_click", map);
                // finish then decides whether the client listeners get a cancel callback.
                finish();
            }
        });

        View.OnClickListener touristListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> map = new HashMap<>();
                // The tags set below, "1" on the icon and "2" on the text, become the position
                // field of the event.
                if (null != v.getTag()) {
                    map.put("position", v.getTag().toString());
                }
                EventReporter.report("allin_sdk_guest_login_click", map);
                showLoading(ResourceManager.getString(getActivity(), "kwai_opensdk_logining"));
                // Passes a null type, unlike the typed requests in processIntent. The loading
                // dialog shown above is dismissed on the success or failure path.
                startVisitorLogin(new TouristLoginRequest(null));
            }
        };
        touristIv.setTag("1");
        touristTv.setTag("2");
        touristIv.setOnClickListener(touristListener);
        touristTv.setOnClickListener(touristListener);

        View.OnClickListener kwaiListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap on any of the three app-login entries within 500 ms is dropped, so
                // only one login request starts.
                if (isRepeatClick(v)) {
                    return;
                }
                HashMap map = new HashMap();
                if (v.getTag() != null) {
                    map.put("position", "" + v.getTag());
                }
                EventReporter.report("allin_sdk_kwai_quick_login_click", map);
                KwaiLoginRequest request = new KwaiLoginRequest(AuthConstants.getScope(), AuthConstants.STATE, AuthConstants.TRANSACTION, KwaiLoginType.APP);
                startAppLogin(request);
            }
        };
        // Tags 1, 2 and 3 tell apart the main button, the icon and the bottom text in the click
        // event.
        kwaiLoginBtn.setTag("1");
        kwaiIv.setTag("2");
        kwaiBottomTv.setTag("3");
        kwaiLoginBtn.setOnClickListener(kwaiListener);
        kwaiIv.setOnClickListener(kwaiListener);
        kwaiBottomTv.setOnClickListener(kwaiListener);
        // The watcher keeps the next button enabled only while the input holds text.
        phoneNumInput.addTextChangedListener(this);
        phoneNumNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                final String phone = phoneNumInput.getText().toString();
                HashMap<String, String> map = new HashMap<>();
                // sendHistory is "1" when this number is still in the cooldown after an earlier
                // code send, and "0" otherwise.
                map.put("sendHistory", phoneLoginHelper.isInSendCooldown(phone) ? "1" : "0");
                EventReporter.report("allin_sdk_mobile_number_login_next_step_click", map);
                // Stored under the same "kwai" key that showPhoneNumView reads, so the number is
                // prefilled the next time that view is first shown.
                CertificationCache.put(getActivity(), "kwai", phone);
                // Within the cooldown no new code is requested and the code input opens directly.
                // Outside it, a code is sent first and the input opens only if the send succeeds.
                if (phoneLoginHelper.isInSendCooldown(phone)) {
                    // REQUEST_CODE_LOGIN is shared with quick login. Its result comes back through
                    // onActivityResult and is exchanged for a token there.
                    phoneLoginHelper.showSmsCodeInput(KwaiWebViewActivity.REQUEST_CODE_LOGIN, phone, new LoginListener() {
                        @Override
                        public void onStart() {
                            // The login view is hidden while the code input is on screen and shown
                            // again when that input finishes.
                            getView().setVisibility(View.GONE);
                        }

                        @Override
                        public void onFinish() {
                            getView().setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    // The send result is reported as "1" on success and as the error code on
                    // failure, under the same event name.
                    phoneLoginHelper.sendSmsCode(phone, new SendCodeCallback() {
                        @Override
                        public void onSendSuccess() {
                            HashMap<String, String> map = new HashMap<>();
                            map.put("result", "1");
                            EventReporter.report("allin_sdk_mobile_number_send_code_result", map);
                            phoneLoginHelper.showSmsCodeInput(KwaiWebViewActivity.REQUEST_CODE_LOGIN, phone, new LoginListener() {
                                @Override
                                public void onStart() {
                                    getView().setVisibility(View.GONE);
                                }

                                @Override
                                public void onFinish() {
                                    getView().setVisibility(View.VISIBLE);
                                }
                            });
                        }

                        @Override
                        public void onSendFailure(int errorCode, String errorMessage) {
                            HashMap<String, String> map = new HashMap<>();
                            map.put("result", errorCode + "");
                            map.put("errorMsg", errorMessage);
                            EventReporter.report("allin_sdk_mobile_number_send_code_result", map);
                            // A blank error message falls back to the generic send-error string.
                            if (TextUtils.isEmpty(errorMessage)) {
                                ToastManager.showToast(getActivity(), ResourceManager.getString(getActivity(), "kwai_opensdk_kwai_sms_send_error"));
                            } else {
                                ToastManager.showToast(getActivity(), errorMessage);
                            }
                        }
                    });
                }
            }
        });

        // The icon reports position "1" and the bottom text below reports "2". Both switch to the
        // phone-number view.
        phoneIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> map = new HashMap<>();
                map.put("position", "1");
                EventReporter.report("allin_sdk_mobile_number_login_click", map);
                switchLoginMode(UserSelectLoginMode.PHONE_NUM_LOGIN);
            }
        });

        // Same switch as the phone icon, but reported with position "2".
        phoneNumBottomTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> map = new HashMap<>();
                map.put("position", "2");
                EventReporter.report("allin_sdk_mobile_number_login_click", map);
                switchLoginMode(UserSelectLoginMode.PHONE_NUM_LOGIN);
            }
        });

        phoneQuickLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> map = new HashMap<>();
                // The operator value is only added once the phone-info request has set
                // operatorType.
                if (operatorType != null) {
                    map.put("operator", String.valueOf(operatorType.getValue()));
                }
                EventReporter.report("allin_sdk_mobile_number_quick_login_click", map);
                // Uses the same REQUEST_CODE_LOGIN as SMS login, so onActivityResult handles both
                // the same way.
                quickLoginHelper.bindListener(KwaiWebViewActivity.REQUEST_CODE_LOGIN, new LoginListener() {
                    @Override
                    public void onStart() {
                        getView().setVisibility(View.GONE);
                    }

                    @Override
                    public void onFinish() {
                        getView().setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        // Sent only in interactive mode, because auto types return at the top of this method.
        EventReporter.report("allin_sdk_login_view_show_v2", new HashMap<String, String>());
    }

    /**
     * Posted with a 200 ms delay by showKeyboard and removed by hideKeyboard, so a pending show is
     * dropped if the view changes first.
     */
    private Runnable showKeyboardTask = new Runnable() {
        @Override
        public void run() {
            KeyboardUtils.showSoftKeyboard(getActivity(), phoneNumInput);
        }
    };

    /**
     * Opens the fixed user-agreement page in KwaiWebViewActivity, titled with the localized
     * string.
     */
    private void openUserProtocol() {
        String webPageTitle = ResourceManager.getString(getActivity(), "kwai_opensdk_user_proto");
        String webPageUrl = "https://policy.example/game/gmpolicy";
        openWebPage(webPageTitle, webPageUrl);
    }

    /**
     * Opens the agreement page for the detected operator. Nothing happens when operatorType is
     * null or is neither CMCC nor CUCC.
     */
    private void openOperatorProtocol() {
        if (operatorType != null) {
            switch (operatorType) {
                case CMCC:
                    String title = "https://wap.cmpassport.com/resources/html/contract.html";
                    String url = "https://wap.cmpassport.com/resources/html/contract.html";
                    openWebPage(title, url);
                    break;
                case CUCC:
                    title = "https://opencloud.wostore.cn/authz/resource/html/disclaimer.html?fromsdk=true";
                    url = "https://opencloud.wostore.cn/authz/resource/html/disclaimer.html?fromsdk=true";
                    openWebPage(title, url);
                    break;
            }
        }
    }

    /**
     * Starts KwaiWebViewActivity with a title, a URL and a flag that shows the title bar. It uses
     * startActivity, so no result comes back to onActivityResult.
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

    private void showKwaiLoginView() {
        kwaiLoginArea.setVisibility(View.VISIBLE);
        quickLoginArea.setVisibility(View.GONE);
        phoneArea.setVisibility(View.GONE);

        String text = ResourceManager.getString(getActivity(), "kwai_opensdk_phone_num_tip");
        SpannableString spannableString = new SpannableString(text);
        // lastIndexOf picks the last 《…》 pair in the tip. The span runs from the opening bracket
        // through the closing one: brackets at 10 and 15 give span start 10 and exclusive end 16.
        // The string resource must contain both brackets, because -1 is not a valid span start.
        int firstIndex = text.lastIndexOf("《");
        int lastIndex = text.lastIndexOf("》");
        ClickableSpan userProtoSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openUserProtocol();
            }

            // The empty updateDrawState keeps ClickableSpan's default link color and underline
            // off. The orange ForegroundColorSpan below gives the link its color.
            @Override
            public void updateDrawState(TextPaint ds) {
            }
        };
        spannableString.setSpan(userProtoSpan, firstIndex, lastIndex + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF5000")), firstIndex, lastIndex + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        kwaiUserProtoTip.setText(spannableString);
        // LinkMovementMethod is what lets the ClickableSpan receive taps.
        kwaiUserProtoTip.setMovementMethod(LinkMovementMethod.getInstance());

        bottomArea.setVisibility(View.VISIBLE);
        // With visitors allowed, the row shows the phone and visitor icons with an 87 dp margin.
        // Without them, only the phone-number text link at the bottom is shown.
        if (touristAllowed) {
            loginTypeArea.setVisibility(View.VISIBLE);
            kwaiIv.setVisibility(View.GONE);
            phoneIv.setVisibility(View.VISIBLE);
            touristIv.setVisibility(View.VISIBLE);
            setIconsMargin(87);
            touristArea.setVisibility(View.GONE);
            phoneNumBottomArea.setVisibility(View.GONE);
            kwaiBottomArea.setVisibility(View.GONE);
        } else {
            loginTypeArea.setVisibility(View.GONE);
            touristArea.setVisibility(View.GONE);
            kwaiBottomArea.setVisibility(View.GONE);
            phoneNumBottomArea.setVisibility(View.VISIBLE);
        }

        // Also cancels a delayed keyboard show left over from the phone-number view.
        hideKeyboard();
    }

    /**
     * Applies the same left margin, given in dp and converted to pixels, to the phone and app
     * icons. The visitor icon keeps its layout margin.
     */
    private void setIconsMargin(int margin) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) phoneIv.getLayoutParams();
        lp.leftMargin = DensityUtils.dp2px(getActivity(), margin);
        phoneIv.setLayoutParams(lp);
        lp = (LinearLayout.LayoutParams) kwaiIv.getLayoutParams();
        lp.leftMargin = DensityUtils.dp2px(getActivity(), margin);
        kwaiIv.setLayoutParams(lp);
    }

    private void showQuickLoginView() {
        quickLoginArea.setVisibility(View.VISIBLE);
        kwaiLoginArea.setVisibility(View.GONE);
        phoneArea.setVisibility(View.GONE);

        String text = ResourceManager.getString(getActivity(), "kwai_opensdk_phone_quick_login_tip");
        // The tip is a format string whose placeholder receives the operator name. For a null or
        // other operator it stays unformatted.
        if (operatorType != null) {
            switch (operatorType) {
                case CMCC:
                    text = String.format(text, ResourceManager.getString(getActivity(), "kwai_opensdk_cmcc"));
                    break;
                case CUCC:
                    text = String.format(text, ResourceManager.getString(getActivity(), "kwai_opensdk_cucc"));
                    break;
            }
        }
        SpannableString spannableString = new SpannableString(text);
        // The first 《…》 pair links the user agreement and the last pair, set below, links the
        // operator agreement. The tip must contain both pairs.
        int firstIndex = text.indexOf("《");
        int lastIndex = text.indexOf("》");
        ClickableSpan userProtoSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openUserProtocol();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
            }
        };
        spannableString.setSpan(userProtoSpan, firstIndex, lastIndex + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF5000")), firstIndex, lastIndex + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        firstIndex = text.lastIndexOf("《");
        lastIndex = text.lastIndexOf("》");
        ClickableSpan operatorProtoSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openOperatorProtocol();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
            }
        };
        spannableString.setSpan(operatorProtoSpan, firstIndex, lastIndex + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF5000")), firstIndex, lastIndex + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        kwaiUserProtoTip.setText(spannableString);
        kwaiUserProtoTip.setMovementMethod(LinkMovementMethod.getInstance());

        bottomArea.setVisibility(View.VISIBLE);
        // Four layouts. When both the app route and visitors are available, all three icons show
        // with a 64 dp margin. When only one is available, two icons show with 87 dp. When neither
        // is, only the phone-number text link remains.
        if (touristAllowed && canKwaiLogin()) {
            loginTypeArea.setVisibility(View.VISIBLE);
            kwaiIv.setVisibility(View.VISIBLE);
            phoneIv.setVisibility(View.VISIBLE);
            touristIv.setVisibility(View.VISIBLE);
            setIconsMargin(64);
            phoneNumBottomArea.setVisibility(View.GONE);
            kwaiBottomArea.setVisibility(View.GONE);
            touristArea.setVisibility(View.GONE);
        } else if (canKwaiLogin()) {
            loginTypeArea.setVisibility(View.VISIBLE);
            kwaiIv.setVisibility(View.VISIBLE);
            phoneIv.setVisibility(View.VISIBLE);
            touristTv.setVisibility(View.GONE);
            setIconsMargin(87);
            touristArea.setVisibility(View.GONE);
            phoneNumBottomArea.setVisibility(View.GONE);
            kwaiBottomArea.setVisibility(View.GONE);
        } else if (touristAllowed) {
            loginTypeArea.setVisibility(View.VISIBLE);
            kwaiIv.setVisibility(View.GONE);
            phoneIv.setVisibility(View.VISIBLE);
            touristIv.setVisibility(View.VISIBLE);
            setIconsMargin(87);
            touristArea.setVisibility(View.GONE);
            phoneNumBottomArea.setVisibility(View.GONE);
            kwaiBottomArea.setVisibility(View.GONE);
        } else {
            bottomArea.setVisibility(View.VISIBLE);
            loginTypeArea.setVisibility(View.GONE);
            touristArea.setVisibility(View.GONE);
            phoneNumBottomArea.setVisibility(View.VISIBLE);
            kwaiBottomArea.setVisibility(View.GONE);
        }

        hideKeyboard();
    }

    /**
     * Shows manual phone-number entry. On its first call it also starts the operator lookup that
     * can switch the screen to quick login.
     */
    private void showPhoneNumView() {
        if (firstPhoneInit) {
            // On success the callback runs on the UI thread: it stores the operator, switches to
            // the quick login view, shows the number and records "7". An error only logs and
            // reports, so this view stays.
            quickLoginHelper.requestPhoneInfo(new PwFreeCallback() {
                @Override
                public void onSuccess(final PWFreeType type, final String phone) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            operatorType = type;
                            switchLoginMode(UserSelectLoginMode.QUICK_LOGIN);
                            phoneNum.setText(phone);
                            loginTypes.add("7");
                            // Whichever of this callback, the error callback or finish calls
                            // reportLoginTypes first sends the event. Later calls do nothing.
                            reportLoginTypes();
                            Map<String, String> map = new HashMap<>();
                            map.put("result", "1");
                            if (type != null) {
                                map.put("operator", "" + type.getValue());
                            }
                            EventReporter.report("allin_sdk_mobile_quick_login_get_number_result", map);
                        }
                    });
                }

                @Override
                public void onError(PWFreeType type, int errorCode, String errorMessage) {
                    Log.e("KwaiLoginView", " getPhoneNum error type:" + type + " code:" + errorCode + " msg:" + errorMessage);
                    reportLoginTypes();
                    Map<String, String> map = new HashMap<>();
                    map.put("result", "" + errorCode);
                    map.put("errorMsg", errorMessage);
                    if (type != null) {
                        map.put("operator", "" + type.getValue());
                    }
                    EventReporter.report("allin_sdk_mobile_quick_login_get_number_result", map);
                }
            });
            // Prefills the number that the next button cached, with the cursor placed at its end.
            String cachedPhone = CertificationCache.get(getActivity(), "kwai");
            if (!TextUtils.isEmpty(cachedPhone)) {
                phoneNumInput.setText(cachedPhone);
                phoneNumInput.setSelection(cachedPhone.length());
            }
        }
        // Cleared after the first call, so switching back later neither repeats the lookup nor
        // overwrites what the user typed.
        firstPhoneInit = false;
        phoneArea.setVisibility(View.VISIBLE);
        kwaiLoginArea.setVisibility(View.GONE);
        quickLoginArea.setVisibility(View.GONE);
        String text = ResourceManager.getString(getActivity(), "kwai_opensdk_phone_num_tip");
        SpannableString spannableString = new SpannableString(text);
        int firstIndex = text.lastIndexOf("《");
        int lastIndex = text.lastIndexOf("》");
        ClickableSpan userProtoSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openUserProtocol();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
            }
        };
        spannableString.setSpan(userProtoSpan, firstIndex, lastIndex + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF5000")), firstIndex, lastIndex + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        kwaiUserProtoTip.setText(spannableString);
        kwaiUserProtoTip.setMovementMethod(LinkMovementMethod.getInstance());

        bottomArea.setVisibility(View.VISIBLE);
        // Needed because on the first show the text watcher is attached only after this runs, so
        // the prefill above does not trigger afterTextChanged.
        if (phoneNumInput.getText().length() > 0) {
            phoneNumNextBtn.setClickable(true);
            phoneNumNextBtn.setEnabled(true);
        } else {
            phoneNumNextBtn.setClickable(false);
            phoneNumNextBtn.setEnabled(false);
        }
        // When both are available, the app and visitor icons show. With only the app route, the
        // app text link shows. With only visitors, the visitor text shows. With neither, the whole
        // bottom area is hidden.
        if (touristAllowed && canKwaiLogin()) {
            loginTypeArea.setVisibility(View.VISIBLE);
            kwaiIv.setVisibility(View.VISIBLE);
            phoneIv.setVisibility(View.GONE);
            touristIv.setVisibility(View.VISIBLE);
            setIconsMargin(87);
            phoneNumBottomArea.setVisibility(View.GONE);
            kwaiBottomArea.setVisibility(View.GONE);
            touristArea.setVisibility(View.GONE);
        } else if (canKwaiLogin()) {
            loginTypeArea.setVisibility(View.GONE);
            touristArea.setVisibility(View.GONE);
            phoneNumBottomArea.setVisibility(View.GONE);
            kwaiBottomArea.setVisibility(View.VISIBLE);
        } else if (touristAllowed) {
            loginTypeArea.setVisibility(View.GONE);
            touristArea.setVisibility(View.VISIBLE);
            phoneNumBottomArea.setVisibility(View.GONE);
            kwaiBottomArea.setVisibility(View.GONE);
        } else {
            bottomArea.setVisibility(View.GONE);
        }
        Map<String, String> map = new HashMap<>();
        EventReporter.report("allin_sdk_login_phone_number_input_show", map);

        showKeyboard();
    }

    private void showKeyboard() {
        getView().postDelayed(showKeyboardTask, 200);
    }

    /**
     * Removes the pending delayed show first. Otherwise the keyboard could pop up after it had
     * been hidden.
     */
    private void hideKeyboard() {
        getView().removeCallbacks(showKeyboardTask);
        KeyboardUtils.hideSoftKeyboard(getActivity(), phoneNumInput);
    }

    /**
     * A null mode picks the default, in order of preference: app login if canKwaiLogin, quick
     * login if an operator is known, otherwise phone-number entry. The other values show the
     * requested view directly.
     */
    private void switchLoginMode(UserSelectLoginMode mode) {
        if (mode == null) {
            if (canKwaiLogin()) {
                loginTypes.add("1");
            }
            if (touristAllowed) {
                loginTypes.add("2");
            }
            // "3", phone-number login, is recorded unconditionally because that route has no
            // precondition.
            loginTypes.add("3");
            if (operatorType != null) {
                loginTypes.add("7");
            }
            if (canKwaiLogin()) {
                showKwaiLoginView();
            } else if (operatorType != null) {
                showQuickLoginView();
            } else {
                showPhoneNumView();
            }
        } else if (mode == UserSelectLoginMode.KWAI_LOGIN) {
            showKwaiLoginView();
        } else if (mode == UserSelectLoginMode.PHONE_NUM_LOGIN) {
            showPhoneNumView();
        } else if (mode == UserSelectLoginMode.QUICK_LOGIN) {
            showQuickLoginView();
        }
    }

    /**
     * The first tap returns false and takes the lock for 500 ms, and taps made while it is locked
     * return true. The lock is shared by every view passed in, and the reset is posted on the
     * tapped view.
     */
    private boolean isRepeatClick(View view) {
        if (clickLocked) {
            Log.d("testlogin", "repeat click");
            return true;
        }
        clickLocked = true;
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("testlogin", "reset click");
                clickLocked = false;
            }
        }, 500L);
        return false;
    }

    /**
     * Evaluated afresh on every call. H5 mode rules out the app route regardless of the other two
     * checks.
     */
    private boolean canKwaiLogin() {
        return !isH5 && KwaiAPIFactory.validateApp() && kwaiApi.isKwaiAppSupportAPI();
    }

    /**
     * Runs on an AsyncTask thread because the token refresh below is called synchronously.
     */
    private void startAppLogin(final KwaiLoginRequest request) {
        AsyncTask.execute(new Runnable() {
            public void run() {
                // For request codes other than 3001 and 3002, an existing game token is refreshed
                // first. On success its sign, token and refresh flag are updated in place, the
                // handler activity is launched and the screen closes without the app request. With
                // no token, or a null refresh, the full request runs.
                if (mRequestCode != 3001
                        && mRequestCode != 3002) {
                    //已登录时先尝试换取新token，成功则直接返回登录结果
                    GameToken currentGameToken = KwaiAPIFactory.getGameToken();
                    if (null != currentGameToken) {
                        GameToken loginGameToken = GameTokenManager.refreshGameTokenInfo(KwaiAPIFactory.getContext(), KwaiAPIFactory.getAppId(), currentGameToken.getGameId(), CertificationCache.getCachedToken(KwaiAPIFactory.getContext(), currentGameToken.getGameId(), "kwai"), currentGameToken.isTourist(), currentGameToken.isStandAlone());
                        if (null != loginGameToken) {
                            currentGameToken.setTokenSign(loginGameToken.getTokenSign());
                            currentGameToken.setGameToken(loginGameToken.getGameToken());
                            currentGameToken.setLoginByRefreshToken(loginGameToken.isLoginByRefreshToken());
                            // Set before finish runs, so finish skips the cancel callback.
                            tokenObtained = true;
                            launchKwaiHandler(getActivity(), currentGameToken, mRequestCode == 3001 ? true : false);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                            return;
                        }
                    }
                }
                // Reached when there is no current token, the refresh returned null, or the
                // request code is 3001 or 3002.
                request.startLoginRequest(getActivity());
            }
        });
    }

    @Override
    public void onLoginResponse(final LoginResponse response) {
        // Checked on the UI thread, after the push that follows this view's construction.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Calls from AsyncTask threads, such as the code exchange in onActivityResult,
            // re-enter this method on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onLoginResponse(response);
                }
            });
            return;
        }
        // When mIsAttach is false, the response is only logged as a repeated login result and
        // nothing else happens.
        if (mIsAttach) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (response != null) {
                        // Code 1 is success, the same code that launchKwaiHandler writes.
                        if (response.getCode() == 1) {
                            tokenObtained = true;
                            // For 3002 the token is marked as obtained by refresh token before it
                            // is handed on.
                            if (mRequestCode == 3002) {
                                response.getGameToken().setLoginByRefreshToken(true);
                            }
                            launchKwaiHandler(getActivity(), response.getGameToken(), mRequestCode == 3001 ? true : false);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // For 3001 the response is also returned to the caller as the
                                    // result intent.
                                    if (mRequestCode == 3001) {
                                        Intent intent = new Intent();
                                        response.writeToIntent(intent);
                                        setResult(Activity.RESULT_OK, intent);
                                    }
                                    finish();
                                }
                            });
                            return;
                        } else {
                            // A non-empty message is passed on as it is. Otherwise
                            // GameTokenManager.getErrorMessage derives one from the code.
                            // resultSent is set before finish so that no cancel follows the
                            // failure.
                            if (!TextUtils.isEmpty(response.getMessage())) {
                                notifyLoginFail(response.getCode(), response.getMessage());
                                resultSent = true;
                                finish();
                            } else {
                                String message = GameTokenManager.getErrorMessage(response.getCode(), response.getMessage());
                                resultSent = true;
                                notifyLoginFail(response.getCode(), message);
                                finish();
                            }
                        }
                    } else {
                        // A null response is skipped for STAND_ALONE. For other types it goes to
                        // showErrorDialog, which shows only in debug mode, and the screen stays
                        // open.
                        if (loginType != KwaiLoginType.STAND_ALONE.ordinal()) {
                            showErrorDialog(ResourceManager.getString(getActivity(), "kwai_opensdk_login_fail"), ResourceManager.getString(getActivity(), "kwai_opensdk_check_network"));
                        }
                    }
                    // Reached on the failure and null paths. The success path returns early, and
                    // launchKwaiHandler dismisses the dialog there.
                    dismissLoading();
                }
            });
        } else {
            Log.e("testLogin:", "重复收到登录结果：" + (response != null && response.isSuccess()));
        }
    }

    private void startVisitorLogin(final TouristLoginRequest request) {
        AsyncTask.execute(new Runnable() {
            public void run() {
                // For 3001 the current account is logged off first and loggedOff is recorded, so
                // closing afterwards returns RESULT_OK.
                if (mRequestCode == 3001) {
                    loggedOff = true;
                    kwaiApi.logoff();
                }
                //已登录时先尝试换取新token，成功则直接返回登录结果
                GameToken currentGameToken = KwaiAPIFactory.getGameToken();
                // Same in-place token refresh as in startAppLogin, but it runs for every request
                // code.
                if (null != currentGameToken) {
                    GameToken loginGameToken = GameTokenManager.refreshGameTokenInfo(KwaiAPIFactory.getContext(), KwaiAPIFactory.getAppId(), currentGameToken.getGameId(), CertificationCache.getCachedToken(KwaiAPIFactory.getContext(), currentGameToken.getGameId(), "kwai"), currentGameToken.isTourist(), currentGameToken.isStandAlone());
                    if (null != loginGameToken) {
                        tokenObtained = true;
                        currentGameToken.setTokenSign(loginGameToken.getTokenSign());
                        currentGameToken.setGameToken(loginGameToken.getGameToken());
                        currentGameToken.setLoginByRefreshToken(loginGameToken.isLoginByRefreshToken());
                        launchKwaiHandler(getActivity(), currentGameToken, mRequestCode == 3001 ? true : false);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                        return;
                    }
                }
                // Without a refreshed token, the visitor request reports back to this view, passed
                // as its LoginResponseListener.
                request.requestTouristLogin(LoginView.this);
            }
        });
    }

    /**
     * Passes a successful login to an activity in the host app's package as a LoginResponse with
     * code 1 and command "kwai.localtoken.login". Every call in this view sets isSwitchAccount
     * true only for request code 3001. Does nothing when the activity is null or finishing.
     */
    public void launchKwaiHandler(final Activity activity, final GameToken gameToken, final boolean isSwitchAccount) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoginResponse loginResponse = new LoginResponse();
                loginResponse.setCode(1);
                loginResponse.setGameToken(gameToken);
                loginResponse.setSwitchAccountFlag(isSwitchAccount);
                loginResponse.setCommand("kwai.localtoken.login");
                Intent intent = new Intent();
                // For a package com.example.game, the target class becomes
                // com.example.game.kwai.KwaiHandlerActivity.
                intent.setClassName(activity.getPackageName(), activity.getPackageName() + ".kwai.KwaiHandlerActivity");
                loginResponse.writeToIntent(intent);
                activity.startActivity(intent);
                dismissLoading();
            }
        });
    }

    /**
     * Shows only when KwaiAPIFactory.iSDebug() is true. Otherwise a null response leaves nothing
     * on screen.
     */
    private void showErrorDialog(String title, String message) {
        if (!KwaiAPIFactory.iSDebug()) {
            return;
        }
        CommonDialog.show(getActivity(), title, message, ResourceManager.getString(getActivity(), "kwai_opensdk_sure"), null);
    }

    /**
     * Keeps the dialog in loadingDialog so that dismissLoading can close it later.
     */
    private void showLoading(String msg) {
        loadingDialog = LoadingDialog.show(getActivity(), false);
    }

    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        phoneLoginHelper.onActivityResult(requestCode, resultCode, data);
        quickLoginHelper.onActivityResult(requestCode, resultCode, data);
        // Both helpers see every result first. REQUEST_CODE_LOGIN with data carries an auth code
        // from SMS or quick login.
        if (requestCode == KwaiWebViewActivity.REQUEST_CODE_LOGIN && data != null) {
            showLoading(ResourceManager.getString(getActivity(), "kwai_opensdk_logining"));
            AsyncTask.execute(new Runnable() {
                public void run() {
                    LoginResponse response = null;
                    AuthResult onceToken = new AuthResult(data);
                    if (!TextUtils.isEmpty(onceToken.getAuthCode())) {
                        response = GameTokenManager.loginWithCode(getActivity(), KwaiAPIFactory.getAppId(), onceToken.getAuthCode(), false, false);
                        // For 3001 a successful code login counts as switching accounts: loggedOff
                        // is set, and if a different game id was signed in, GameLogoutRequest runs
                        // for it.
                        if (response.isSuccess() && mRequestCode == 3001) {
                            loggedOff = true;
                            if (null != KwaiAPIFactory.getGameToken()
                                    && !KwaiAPIFactory.getGameToken().getGameId().equals(response.getGameToken()
                                    .getGameId())) {
                                new GameLogoutRequest().execute(null);
                            }
                        }
                    } else {
                        // Without an auth code, the error code from the result becomes a failed
                        // response, which onLoginResponse turns into a failure callback.
                        response = new LoginResponse();
                        response.setCode(onceToken.getErrorCode());
                    }
                    onLoginResponse(response);
                }
            });
        } else if (requestCode == KwaiWebViewActivity.REQUEST_CODE_LOGIN && resultCode == Activity.RESULT_CANCELED && loginType == KwaiLoginType.H5.ordinal()) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Sets the result only for 3001, with the same rule as the close button. It does not call
     * finish itself.
     */
    @Override
    public void onBackPressed() {
        if (mRequestCode == 3001) {
            if (loggedOff) {
                setResult(Activity.RESULT_OK, null);
            } else {
                setResult(Activity.RESULT_CANCELED);
            }
        }
    }

    @Override
    public void finish() {
        // super.finish runs first, then this view is unregistered from KwaiAPIFactory and the
        // pending login-type event is sent.
        super.finish();
        KwaiAPIFactory.setLoginHandler(null);
        reportLoginTypes();
        // After a success, nothing else runs here: no cancel is sent, and the helper release and
        // keyboard cleanup below are skipped.
        if (tokenObtained) {
            return;
        }
        // 回调取消登录
        if (mRequestCode != 3001
                && !resultSent) {
            // Example: request code 0 with no failure sent yields a cancel. 3001 yields one only
            // while loggedOff is false, so there is none after a visitor login that logged off the
            // old account.
            notifyLoginCancel();
        } else {
            if (mRequestCode == 3001
                    && !loggedOff
                    && !resultSent) {
                notifyLoginCancel();
            } else if (mRequestCode == 3002
                    && !resultSent) {
                notifyLoginCancel();
            }
        }

        // Releases both phone helpers, and finish is the only place in this view that does so.
        quickLoginHelper.release();
        phoneLoginHelper.release();
        // phoneNumInput is null for auto login types, which skip initViews.
        if (phoneNumInput != null) {
            phoneNumInput.removeTextChangedListener(this);
        }
        hideKeyboard();
    }

    /**
     * Posts onFail(1002, "login cancel by user") to each client listener on the main looper. A
     * null or empty list sends nothing.
     */
    private void notifyLoginCancel() {
        final List<ILoginListener> listenerList = KwaiAPIFactory.getClientLoginListenerList();
        if (listenerList != null && listenerList.size() > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            for (final ILoginListener listener : listenerList) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFail(1002, "login cancel by user");
                    }
                });
            }
        }
    }

    /**
     * Same posting as notifyLoginCancel, but it forwards the given code and message to every
     * client listener.
     */
    private void notifyLoginFail(final int errorCode, final String errorMessage) {
        final List<ILoginListener> listenerList = KwaiAPIFactory.getClientLoginListenerList();
        if (listenerList != null && listenerList.size() > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            for (final ILoginListener listener : listenerList) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFail(errorCode, errorMessage);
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

    /**
     * Any non-empty text enables the next button, with no format check here. A single digit
     * already enables it.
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
     * Joins the codes with commas: ["1", "2", "3"] becomes "1,2,3" once the trailing comma is
     * deleted, and the size check ensures there is a comma to delete. The list is then cleared and
     * the flag set, so the event goes out only once.
     */
    private void reportLoginTypes() {
        if (loginTypes != null && loginTypes.size() > 0 && !loginTypesReported) {
            Map<String, String> map = new HashMap<>();
            StringBuilder builder = new StringBuilder();
            for (String type: loginTypes) {
                builder.append(type)
                        .append(",");
            }
            builder.deleteCharAt(builder.length() - 1);
            map.put("loginType", builder.toString());
            EventReporter.report("allin_sdk_login_popup_show", map);
            loginTypes.clear();
            loginTypesReported = true;
        }
    }
}
