/*
 * Bottom-anchored, dimmed dialog that lists share targets selected by a bit mask and reports the
 * tapped one to a ShareListener. onCreate inflates the layout by resource name and fills its
 * share_content area through setupOptions. setupOptions turns the mask into an ordered option list
 * with toOptionList and lays out one cell per option with addOptionViews and createOptionView. The
 * window is kept at the full display width, and a layout listener rebuilds the cells whenever the
 * decor width and the display width disagree. Tapping a cell calls onShare and then dismisses; the
 * cancel text only dismisses.
 */
package com.kwai.opensdk.allin.internal.view.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kwai.opensdk.allin.client.enums.AllInWebViewShareOption;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.ResUtil;
import com.kwai.opensdk.allin.internal.view.WebViewLinearLayout;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog extends Dialog {

    Activity activity;

    ShareListener listener;

    /**
     * Bit mask of AllInWebViewShareOption values; toOptionList decides which options it contains.
     */
    int shareFlags;

    public ShareDialog(Activity activity, int shareFlags, ShareListener listener) {
        super(activity, 0);
        this.activity = activity;
        this.listener = listener;
        this.shareFlags = shareFlags;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View view = activity.getLayoutInflater().inflate(ResUtil.getLayout(activity, "allin_webview_share_dialog"), null);
        // share_content must be a RelativeLayout, since the cells are placed with RelativeLayout
        // rules and left margins.
        setupOptions(shareFlags, (RelativeLayout) view.findViewById(ResUtil.getId(activity, "share_content")), listener);
        view.findViewById(ResUtil.getId(activity, "cancel_tv")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
//        在此监听在RelativeLayout中的变化，如若大小变化重新布局
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The widths differ after the display size changes, for example on rotation; only
                // then are the window attributes reapplied and the cells rebuilt against the new
                // screen width.
                if (getWindow().getDecorView().getWidth() != getWindow().getWindowManager().getDefaultDisplay().getWidth()) {
                    onContentChanged();
                    ((RelativeLayout) view.findViewById(ResUtil.getId(activity, "share_content"))).removeAllViews();
                    setupOptions(shareFlags, (RelativeLayout) view.findViewById(ResUtil.getId(activity, "share_content")), listener);
                }
            }
        });

        // Setting the content also makes the window call onContentChanged, which applies the same
        // width and gravity that are set again just below.
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setWindowAnimations(ResUtil.getAnim(activity, "share_webview_anim"));
        WindowManager.LayoutParams windLayout = getWindow().getAttributes();
        // Full display width with bottom gravity makes the dialog a sheet along the lower edge.
        windLayout.width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
        windLayout.gravity = Gravity.BOTTOM;
        getWindow().setDimAmount(0.5f);
        getWindow().setAttributes(windLayout);
    }

    @Override
    public void onContentChanged() {
        // Uses the same width, gravity and dim settings as onCreate, so they are reapplied each
        // time the content changes or the layout listener asks for it.
        super.onContentChanged();
        WindowManager.LayoutParams windLayout = getWindow().getAttributes();
        windLayout.width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
        windLayout.gravity = Gravity.BOTTOM;
        getWindow().setDimAmount(0.5f);
        getWindow().setAttributes(windLayout);
    }

    private void setupOptions(int flags, RelativeLayout container, ShareListener listener) {
        List<AllInWebViewShareOption> options = toOptionList(flags);
        addOptionViews(options, container, listener);
    }

    private void addOptionViews(List<AllInWebViewShareOption> options, RelativeLayout container, ShareListener listener) {
        int screenWidth = activity.getWindow().getWindowManager().getDefaultDisplay().getWidth();
        // The container spans the activity's display width so that the cell widths and left
        // margins computed below are in screen pixels.
        container.getLayoutParams().width = screenWidth;
        // A zero mask gives an empty list, and the container stays empty.
        if (null != options && options.size() > 0) {
            // A single option is centred rather than placed at the left edge.
            if (options.size() == 1) {
                View optionView = createOptionView(options.get(0), listener);
                if (optionView != null) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
                            android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    container.addView(optionView, params);
                }
            } else {
                List<View> optionViews = new ArrayList<>();
                for (AllInWebViewShareOption option : options) {
                    View v = createOptionView(option, listener);
                    if (v != null) {
                        optionViews.add(v);
                    }
                }
                int width;
                //竖屏和横屏
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    width = screenWidth / options.size();
                } else {
                    // In portrait, up to four options share the width evenly, so 3 options on
                    // 1080px give 360px each. Five or more use a fixed width of (screenWidth - 0.2
                    // * 48dp) / 4.5. If 48dp is 144px, (1080 - 28.8) / 4.5 truncates to 233px, so
                    // six cells reach 1398px and extend past the right edge.
                    if (options.size() > 1 && options.size() <= 4) {
                        //固定布局
                        width = screenWidth / options.size();
                    } else {
                        //动态自适应
                        width = (int) ((screenWidth - DataUtil.dip2px(activity, 48)* 0.2) / 4.5);
                    }
                }
                // Cells sit side by side by left margin alone: cell i starts at width * i, so with
                // 360px cells the margins are 0, 360 and 720.
                for (int i = 0; i < optionViews.size(); i++) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,
                            android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.leftMargin = width * i;
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                    container.addView(optionViews.get(i), params);
                }
            }
        }
    }

    private View createOptionView(final AllInWebViewShareOption option, final ShareListener listener) {
        // The outer RelativeLayout takes the cell width from addOptionViews and centres the
        // clickable icon-and-label column inside it.
        final RelativeLayout contenetView = new RelativeLayout(activity);
        WebViewLinearLayout contenet = new WebViewLinearLayout(activity);
        contenet.setOrientation(LinearLayout.VERTICAL);
        ImageView image = new ImageView(activity);
        // Only the inner column is clickable; the listener is notified before the dialog is
        // dismissed, and a null listener just dismisses.
        contenet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onShare(option);
                }
                dismiss();
            }
        });
        TextView name = new TextView(activity);//text
        name.setTextSize(12);
        name.setTextColor(Color.parseColor("#B4B4B5"));
        name.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        // Each of the six options picks its icon and label by resource name.
        switch (option) {
            case KWAI:
                image.setImageResource(ResUtil.getDrawable(activity, "webview_btn_shareks_narmal"));
                name.setText(ResUtil.getString(activity, "allin_webview_kwai_share"));
                break;
            case WECHAT:
                image.setImageResource(ResUtil.getDrawable(activity, "webview_btn_sharewx_narmal"));
                name.setText(ResUtil.getString(activity, "allin_webview_kwai_wechat"));
                break;
            case QQ:
                image.setImageResource(ResUtil.getDrawable(activity, "webview_btn_shareqq_narmal"));
                name.setText(ResUtil.getString(activity, "allin_webview_kwai_qq"));
                break;
            case WEIBO:
                image.setImageResource(ResUtil.getDrawable(activity, "webview_btn_sharewb_narmal"));
                name.setText(ResUtil.getString(activity, "allin_webview_kwai_weibo"));
                break;
            case QZONE:
                image.setImageResource(ResUtil.getDrawable(activity, "webview_btn_shareqzone_narmal"));
                name.setText(ResUtil.getString(activity, "allin_webview_kwai_qzone"));
                break;
            case FRIEND:
                image.setImageResource(ResUtil.getDrawable(activity, "webview_btn_sharepyq_narmal"));
                name.setText(ResUtil.getString(activity, "allin_webview_kwai_friend"));
                break;
        }
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(DataUtil.dip2px(activity, 48), DataUtil.dip2px(activity, 48));//图标大小
        imageParams.gravity = Gravity.CENTER_HORIZONTAL;
        contenet.addView(image, imageParams);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nameParams.topMargin = DataUtil.dip2px(activity, 8);
        nameParams.gravity = Gravity.CENTER_HORIZONTAL;
        contenet.addView(name, nameParams);
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
                android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
                android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        layout.addRule(RelativeLayout.CENTER_IN_PARENT);
        contenetView.addView(contenet, layout);
        return contenetView;
    }

    /**
     * Checks each option's bit against the mask in a fixed order (KWAI, FRIEND, WECHAT, QQ, QZONE,
     * WEIBO), so the cells always appear in that order whatever the bit values; a mask of 0 yields
     * an empty list.
     */
    public static List<AllInWebViewShareOption> toOptionList(int shareFlags) {
        List<AllInWebViewShareOption> result = new ArrayList<>();
        if ((AllInWebViewShareOption.KWAI.getValue() & shareFlags) > 0) {
            result.add(AllInWebViewShareOption.KWAI);
        }
        if ((AllInWebViewShareOption.FRIEND.getValue() & shareFlags) > 0) {
            result.add(AllInWebViewShareOption.FRIEND);
        }
        if ((AllInWebViewShareOption.WECHAT.getValue() & shareFlags) > 0) {
            result.add(AllInWebViewShareOption.WECHAT);
        }
        if ((AllInWebViewShareOption.QQ.getValue() & shareFlags) > 0) {
            result.add(AllInWebViewShareOption.QQ);
        }
        if ((AllInWebViewShareOption.QZONE.getValue() & shareFlags) > 0) {
            result.add(AllInWebViewShareOption.QZONE);
        }
        if ((AllInWebViewShareOption.WEIBO.getValue() & shareFlags) > 0) {
            result.add(AllInWebViewShareOption.WEIBO);
        }
        return result;
    }
}
