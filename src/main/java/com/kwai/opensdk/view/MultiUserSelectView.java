/*
 * Lets the user pick one of several accounts, and the whole page is built in the constructor. Each
 * MultiUserInfo becomes an inflated item in the user_icons container, showing its name and an icon
 * downloaded in the background. Tapping an item passes it to the listener, and the close button
 * passes null; both then finish the page. A null or empty list passes null and finishes at once.
 * The caller displays the page through getView.
 */
package com.kwai.opensdk.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kwai.opensdk.common.EventReporter;
import com.kwai.opensdk.common.util.ImageUtil;
import com.kwai.opensdk.common.util.Log;
import com.kwai.opensdk.common.util.ResourceManager;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.common.util.DensityUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class MultiUserSelectView extends BaseActivityView{

    private static final String TAG = "MultiUserSelectView";

    private UserSelectListener mUserSelectListener;
    private List<MultiUserInfo> mMultiUserInfoList;
    private View mView;
    private LinearLayout mUserIconLL;
    private ImageView mCloseBtn;

    /**
     * Left margin in dp placed before every item except the first, converted to pixels for the
     * device density.
     */
    private static final int ICON_MARGIN = 77; // dp

    /**
     * The fields are assigned before initView runs, because initView may call the listener and
     * finish immediately when the list is empty.
     */
    public MultiUserSelectView(Activity activity, UserSelectListener selectListener,
                               List<MultiUserInfo> multiUserInfoList) {
        super(activity, null);
        mUserSelectListener = selectListener;
        mMultiUserInfoList = multiUserInfoList;
        mView = LayoutInflater.from(activity).inflate(
                ResourceManager.findLayoutByName(getActivity(),"view_kwai_multi_user_select"), null);
        mUserIconLL = (LinearLayout) mView.findViewById(ResourceManager.findIdByName(getActivity(),"user_icons"));
        mCloseBtn = (ImageView)mView.findViewById(ResourceManager.findIdByName(getActivity(),"close_btn"));
        initView();
    }

    private void initView() {

        // Close passes null to the listener, the same value as the empty-list case. Its event is
        // reported even when no listener is set.
        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUserSelectListener != null) {
                    mUserSelectListener.onSelected(null);
                }

                EventReporter.report("allin_sdk_kwai_multi_user_page_close_click", null);
                finish();
            }
        });

        if (mMultiUserInfoList != null && mMultiUserInfoList.size() > 0) {
            for (int i = 0; i < mMultiUserInfoList.size(); i++) {
                final MultiUserInfo item = mMultiUserInfoList.get(i);
                LinearLayout llItem = (LinearLayout) LayoutInflater.from(getActivity()).inflate(
                        ResourceManager.findLayoutByName(getActivity(),"view_kwai_multi_user_item"), null);
                CircleImageView icon = (CircleImageView) llItem.findViewById(ResourceManager.findIdByName(getActivity(),"user_icon"));
                TextView name = (TextView) llItem.findViewById(ResourceManager.findIdByName(getActivity(),"user_name"));
                LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Only items after the first get the gap; for example, three items give two 77 dp
                // gaps.
                if (i > 0) {
                    itemParams.leftMargin = DensityUtils.dp2px(getActivity(), ICON_MARGIN);
                }
                mUserIconLL.addView(llItem, itemParams);
                // The download gets the application context and a weak reference to the icon, so
                // the pending task keeps neither the activity nor the icon view reachable.
                loadImageFromServer(getActivity().getApplicationContext(), item.icon, new WeakReference<ImageView>(icon));
                name.setText(item.name);
                // The click event is reported only when a listener exists, but the page finishes
                // in both cases.
                llItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mUserSelectListener != null) {
                            EventReporter.report("allin_sdk_kwai_multi_user_page_item_click", null);
                            mUserSelectListener.onSelected(item);
                        }
                        finish();
                    }
                });
            }
            // Sent once per page, after all the items have been added.
            EventReporter.report("allin_sdk_kwai_multi_user_page_show", null);
        } else {
            if (mUserSelectListener != null) {
                mUserSelectListener.onSelected(null);
            }
            finish();
        }
    }

    @Override
    public View getView() {
        return mView;
    }



    /**
     * Downloads and decodes on a worker thread, then sets the bitmap on the UI thread. A null
     * download or a failed decode leaves the icon unchanged. An OutOfMemoryError is caught and
     * logged.
     */
    private static void loadImageFromServer(final Context context, final String url,
                                            final WeakReference<ImageView> imageView) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] data = ImageUtil.downloadBytes(url, context);
                    if (data != null) {
                        final Bitmap bitmap = ImageUtil.decodeBitmap(data);
                        if (bitmap != null && imageView != null && imageView.get() != null) {
                            ThreadUtil.executeUI(new Runnable() {
                                @Override
                                public void run() {
                                    // The view may be collected before this runs.
                                    ImageView view = imageView.get();
                                    if (view != null) {
                                        view.setImageBitmap(bitmap);
                                    }
                                }
                            });
                        }
                    }
                } catch (OutOfMemoryError outOfMemoryError) {
                    Log.e(TAG, "" + outOfMemoryError.getMessage());
                }
            }
        });
    }

    /**
     * Receives the tapped item, or null on close or when there is nothing to show.
     */
    public interface UserSelectListener {
        void onSelected(MultiUserInfo info);
    }

    /**
     * Plain holder: icon is the URL passed to the download, name is shown as the label, and userId
     * is not read in this view.
     */
    public static class MultiUserInfo {
        public String name;
        public String icon;
        public String userId;

        public MultiUserInfo(String name, String icon, String userId) {
            this.name = name;
            this.icon = icon;
            this.userId = userId;
        }
    }
}
