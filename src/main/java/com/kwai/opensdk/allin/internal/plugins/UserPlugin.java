/*
 * Singleton facade that hands account operations to one IUser delegate. Those operations cover
 * login, logoff, real-name and anti-addiction checks, floating widgets, binding, token refresh and
 * user info. The delegate comes from the plugin manager, or from the local pay plugin when that is
 * enabled and no plugin was found. Most operations first ask isSupport for a method key, then run
 * the delegate call on the UI thread or a task executor. Unsupported calls report 1004 to the
 * caller's listener or, failing that, to the global SDK listener. Login can pause to request
 * storage permission, leaving a retry runnable that onRequestPermissionsResult later runs. Session
 * keeps the user id and token that saveAccount writes and clearSession empties.
 */
package com.kwai.opensdk.allin.internal.plugins;

import android.Manifest;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.enums.LoginStatusType;
import com.kwai.opensdk.allin.client.enums.UserType;
import com.kwai.opensdk.allin.client.listener.AllInRealNameListener;
import com.kwai.opensdk.allin.client.listener.AllInUserInfoListener;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.client.model.AccountModel;
import com.kwai.opensdk.allin.client.model.ReportModel;
import com.kwai.opensdk.allin.client.model.User;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.LocalPayPlugin;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.manager.PluginsManager;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.manager.TaskExecutor;
import com.kwai.opensdk.allin.internal.manager.UserInfoManager;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IPlugins;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IUser;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IUserV2;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.NoneUtil;
import com.kwai.opensdk.allin.internal.utils.PermissionUtil;

import java.security.InvalidParameterException;
import java.util.Arrays;

public class UserPlugin implements IPlugins, IUserV2 {

  /**
   * Created eagerly at class load, so getInstance never returns null.
   */
  private static UserPlugin instance = new UserPlugin();
  /**
   * Guards the plugin-manager lookup so it happens once; the local pay fallback below is still
   * rechecked on every init call.
   */
  private boolean initialized;
  private AllInUserListener userListener;
  private AllInRealNameListener realNameListener;
  /**
   * Null until init finds a delegate; every forwarding method goes through isSupport, which
   * returns false while this is null.
   */
  protected IUser user;
  private LoginStatusType loginStatus = LoginStatusType.NONE_LOGIN;
  private Session session = new Session();
  /**
   * Retry of the login call, stored while a permission prompt is open; it clears itself when run.
   */
  private Runnable pendingPermissionCallback = null;
  /**
   * Static, so the prompt count is shared across calls; once it reaches 3, login no longer waits
   * for permission.
   */
  private static int permissionRetryCount = 0;

  public static UserPlugin getInstance() {
    return instance;
  }


  @Override
  public void init() {
    // First call looks up the plugin; later calls keep that result and only try the local fallback
    // if it is still null.
    if (!initialized) {
      user = PluginsManager.getInstance().getPluginInstance(IUser.class);
      initialized = true;
    }
    if (user == null && LocalPayPlugin.getInstance().isEnabled()) {
      user = LocalPayPlugin.getInstance();
    }
    Flog.d("user", "userInit:" + user);
  }

  @Override
  public boolean isSupport(String methodName) {
    if (!initialized) {
      init();
    }
    if (user == null) {
      Flog.v("User", " isSupport :" + methodName + " false ,user is null");
      return false;
    }
    // An empty key returns true whenever a delegate exists, so it answers "is any user plugin
    // present" rather than asking about a method.
    return "".equals(methodName) || (!"".equals(methodName) && user.isMethodSupport(methodName));
  }

  @Override
  public boolean login(final AllInUserListener listener, final UserType.Login loginType, final boolean needCheck) {
    Flog.d("User", "开始登录流程");
    // The listener is stored before the null check, and it becomes the shared target for errors
    // from later methods that have no listener of their own.
    userListener = listener;
    if (userListener == null) {
      Flog.d("User", "userListener is null");
      throw new InvalidParameterException("userListener is null");
    }
    boolean hasPermission = PermissionUtil.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    Flog.d("login", "hasPermission:" + hasPermission + " need check:" + needCheck);
    // Example: no permission, needCheck true, count 0, so it prompts, the count becomes 1 and it
    // returns false. The stored retry reruns login with needCheck false, so that rerun cannot
    // prompt again.
    if (!hasPermission && needCheck && permissionRetryCount < 3) {//防止无限递归
      Flog.d("login", "wait Permission callBack");
      Activity activity = ActivityLifeCycleManager.getInstance().getLastActivity();
      // Before Android M, or with no tracked activity, it skips the prompt and continues to the
      // login path without the permission.
      if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        pendingPermissionCallback = () -> {
          pendingPermissionCallback = null;
          //重新走下login流程
          login(listener, loginType, false);
        };
        permissionRetryCount++;
        // On the third prompt (count 3) it logs an exception because results may not be reaching
        // onRequestPermissionsResult.
        if (permissionRetryCount > 2)
          Flog.logException(new IllegalStateException(
              " This method \"onRequestPermissionsResult\" is not implemented on the activity"));
        PermissionUtil.requestPermissions(activity,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            PermissionUtil.PermissionType.READ_WRITE_EXTERNAL_STORAGE);
        // False tells the caller login is deferred until the permission result arrives.
        return false;
      }
    }

    if (loginType != null) {
      // For a typed login the return value is whether the delegate can log in without UI; when it
      // is false, nothing is started.
      if (isSupport("login-v2") && user instanceof IUserV2) {
        Flog.d("login", "v2 login");
        boolean toLogin = ((IUserV2) user).isSupportLoginWithoutUi(loginType);
        if (toLogin) {
          TaskExecutor.getInstance().execute(new Runnable() {
            @Override public void run() {
              loginStatus = LoginStatusType.LOGINING;
              // support v2 login
              ((IUserV2) user).login(listener, loginType, needCheck);
            }
          });
        }
        return toLogin;
      } else if ("ks".equals(AllInSDKClient.getChannel())) {
        Flog.d("User", "call sdk login support:" + loginType);
        return false;
      }
    }

    // Untyped path: the status becomes LOGINING on the executor thread just before the delegate's
    // login. It returns true even when 1004 was reported.
    if (isSupport("login")) {
      Flog.d("User", "call sdk login support");
      TaskExecutor.getInstance().execute(new Runnable() {
        @Override public void run() {
          loginStatus = LoginStatusType.LOGINING;
          user.login();
        }
      });
    } else {
      Flog.d("User", "sdk not support");
      userListener.onError(1004, "This method does not support");
    }
    return true;
  }

  /**
   * The given listener replaces the shared userListener even when null, so later errors from
   * methods without their own listener then go to the global listener.
   */
  public void logoff(AllInUserListener listener) {
    userListener = listener;
    if (isSupport("logoff")) {
      ThreadUtil.executeUI(new Runnable() {
        @Override
        public void run() {
          user.logoff();
        }
      });
    } else {
      if (listener != null) {
        listener.onError(1004, "This method does not support");
      } else {
        GlobalData.getAllInSdkListener().onError(1004, "This method does not support");
      }
    }
  }

  /**
   * It has no listener parameter, so errors use whatever listener the last login, logoff or
   * refreshToken stored.
   */
  public void reportExtraData(final ReportModel model) {
    if (isSupport("reportExtraData")) {
      ThreadUtil.executeUI(new Runnable() {
        @Override
        public void run() {
          user.reportExtraData(model);
        }
      });
    } else {
      if (userListener != null) userListener.onError(1004, "This method does not support");
      else GlobalData.getAllInSdkListener().onError(1004, "This method does not support");
    }
  }

  public void realNameRegister(AllInRealNameListener listener) {
    // Stored for getRealNameListener and used for the 1004 error below; queryAntiAddiction
    // overwrites the same field.
    realNameListener = listener;
    if (isSupport("realNameRegister")) {
      ThreadUtil.executeUI(new Runnable() {
        @Override
        public void run() {
          user.realNameRegister();
        }
      });
    } else {
      if (realNameListener != null) realNameListener.onError(1004, "This method does not support");
      else GlobalData.getAllInSdkListener().onError(1004, "This method does not support");
    }
  }

  public void queryAntiAddiction(AllInRealNameListener listener) {
    realNameListener = listener;
    if (isSupport("queryAntiAddiction")) {
      ThreadUtil.executeUI(new Runnable() {
        @Override
        public void run() {
          user.queryAntiAddiction();
        }
      });
    } else {
      if (realNameListener != null) realNameListener.onError(1004, "This method does not support");
      else GlobalData.getAllInSdkListener().onError(1004, "This method does not support");
    }
  }

  public void switchLoginWhenLoggedIn() {
    if (isSupport("switchLogin")) {
      // Requires a valid session user id, which saveAccount sets; without one it reports 2011
      // instead of switching.
      if (NoneUtil.isValidString(getSdkUserId())) {
        ThreadUtil.executeUI(new Runnable() {
          @Override
          public void run() {
            user.switchLogin();
          }
        });
      } else {
        if (userListener != null) userListener.onError(2011, "need login first");
        else GlobalData.getAllInSdkListener().onError(2011, "need login first");
      }
    } else {
      if (userListener != null) userListener.onError(1004, "This method does not support");
      else GlobalData.getAllInSdkListener().onError(1004, "This method does not support");
    }
  }

  public void showAccountCenter(final Activity activity) {
    if (isSupport("showAccountCenter")) {
      ThreadUtil.executeUI(new Runnable() {
        @Override
        public void run() {
          user.showAccountCenter(activity);
        }
      });
    } else {
      if (userListener != null) userListener.onError(1004, "This method does not support");
      else GlobalData.getAllInSdkListener().onError(1004, "This method does not support");
    }
  }

  public void showFloat(final Activity activity) {
    if (isSupport("showFloat")) {
      ThreadUtil.executeUI(new Runnable() {
        @Override
        public void run() {
          user.showFloat(activity);
        }
      });
    } else {
      if (userListener != null) userListener.onError(1004, "This method does not support");
      else GlobalData.getAllInSdkListener().onError(1004, "This method does not support");
    }
  }

  public void hideFloat(final Activity activity) {
    if (isSupport("hideFloat")) {
      ThreadUtil.executeUI(new Runnable() {
        @Override
        public void run() {
          user.hideFloat(activity);
        }
      });
    } else {
      if (userListener != null) userListener.onError(1004, "This method does not support");
      else GlobalData.getAllInSdkListener().onError(1004, "This method does not support");
    }
  }

  public AllInUserListener getUserListener() {
    return userListener;
  }

  public AllInRealNameListener getRealNameListener() {
    return realNameListener;
  }

  /**
   * Uses empty strings rather than null, so getters return "" after logoff, and it also notifies
   * the dispatch manager of logoff.
   */
  public void clearSession() {
    session.sdkUserId = "";
    session.sdkToken = "";
    TaskDespatchManager.onLogoff();
  }

  /**
   * Overwrites both session values from the model; they stay until clearSession or the next save.
   */
  public void saveAccount(AccountModel model) {
    session.sdkToken = model.getSdkToken();
    session.sdkUserId = model.getSdkUserId();
  }

  public String getSdkToken() {
    return session.sdkToken;
  }

  public String getSdkUserId() {
    return session.sdkUserId;
  }

  @Override
  public void closeFloat() {
    // Unlike most methods, an unsupported close reports no error.
    if (isSupport("close_float") && user instanceof IUserV2) {
      ThreadUtil.executeUI(new Runnable() {
        @Override
        public void run() {
          ((IUserV2) user).closeFloat();
        }
      });
    }
  }

  @Override
  public boolean bind() {
    // This variant returns false silently when unsupported, while bind(loginType) below also
    // reports 1004.
    if (isSupport("bind") && user instanceof IUserV2) {
      ThreadUtil.executeUI(new Runnable() {
        @Override
        public void run() {
          ((IUserV2) user).bind();
        }
      });
      return true;
    }
    return false;
  }

  @Override
  public boolean bind(final UserType.Login loginType) {
    if (isSupport("bind_v2") && user instanceof IUserV2) {
      ThreadUtil.executeUI(new Runnable() {
        @Override
        public void run() {
          ((IUserV2) user).bind(loginType);
        }
      });
      return true;
    } else {
      if (userListener != null) userListener.onError(1004, "This method does not support");
      else GlobalData.getAllInSdkListener().onError(1004, "This method does not support");
    }
    return false;
  }

  @Override
  public void switchLogin(final UserType.Login loginType) {
    // Keys are matched as given by the delegate's isMethodSupport, so their mixed case must match
    // exactly.
    if (isSupport("SWITCH_ACCOUNT") && user instanceof IUserV2) {
      ThreadUtil.executeUI(new Runnable() {
        @Override
        public void run() {
          ((IUserV2) user).switchLogin(loginType);
        }
      });
    } else {
      if (userListener != null) userListener.onError(1004, "This method does not support");
      else GlobalData.getAllInSdkListener().onError(1004, "This method does not support");
    }
  }

  @Override
  public boolean refreshToken(AllInUserListener listener) {
    // The listener is stored as the shared userListener and also passed straight to the delegate.
    userListener = listener;
    if (isSupport("REFRESH_TOKEN") && user instanceof IUserV2) {
      ThreadUtil.executeUI(new Runnable() {
        @Override
        public void run() {
          ((IUserV2) user).refreshToken(listener);
        }
      });
      return true;
    }
    return false;
  }

  @Override
  public boolean isSupportLoginWithoutUi(UserType.Login loginType) {
    // Same check as login's typed branch, but it starts no login.
    if (isSupport("login-v2") && user instanceof IUserV2) {
      return ((IUserV2) user).isSupportLoginWithoutUi(loginType);
    }
    return false;
  }

  public void queryUserInfo(final AllInUserInfoListener listener) {
    // A null listener returns before any query is scheduled.
    if (listener == null) return;
    AsyncTask.execute(new Runnable() {
      @Override
      public void run() {
        // The session is read when the background task runs, not when it is queued, so a
        // clearSession in between queries with empty strings.
        User user = UserInfoManager.queryUserInfo(session.sdkUserId, session.sdkToken);
        if (listener != null) {
          listener.onResult(user);
        }
      }
    });
  }

  public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
      int[] grantResults) {
    Flog.d("User", "onRequestPermissionsResult:" + requestCode + "/" + Arrays.deepToString(permissions));
    // Only the storage request code triggers the retry. The reference is copied first because
    // running the callback sets the field to null.
    if (requestCode == PermissionUtil.PermissionType.READ_WRITE_EXTERNAL_STORAGE.getRequestCode()) {
      Runnable callback = pendingPermissionCallback;
      if (callback != null) {
        callback.run();
      }
    }
  }

  public LoginStatusType getLoginStatus() {
    return loginStatus;
  }

  /**
   * Login sets only LOGINING itself; any other state must come through this setter.
   */
  public void setLoginStatus(LoginStatusType loginStatus) {
    this.loginStatus = loginStatus;
  }

  /**
   * Both fields start null until saveAccount or clearSession assigns them.
   */
  private static final class Session {
    String sdkUserId;
    String sdkToken;
  }

}
