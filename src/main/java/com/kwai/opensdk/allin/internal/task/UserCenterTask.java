/*
 * A singleton task whose reset asks the feedback client to check for new replies again, on the
 * background pool rather than on the caller's thread.
 */
package com.kwai.opensdk.allin.internal.task;

import com.kwai.opensdk.allin.client.AllInFeedBackClient;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;

/**
 * Keeps the feedback centre's unread-reply state current for the user centre.
 */
public class UserCenterTask extends TaskDespatchManager.Task {

    private static final UserCenterTask instance = new UserCenterTask();

    public static UserCenterTask getInstance() {
        return instance;
    }

    /**
     * Called when the feedback or user-centre page closes: the player may have read the replies
     * there, so the state is asked for again.
     */
    public void reset() {
        // reset returns at once. checkNewReply runs on a pool thread, so it may block without
        // stalling the page that is closing.
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                AllInFeedBackClient.checkNewReply();
            }
        });
    }
}
