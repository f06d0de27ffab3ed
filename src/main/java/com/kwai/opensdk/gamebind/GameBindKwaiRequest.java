package com.kwai.opensdk.gamebind;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.kwai.opensdk.AuthConstants;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.common.BaseRequest;
import com.kwai.opensdk.common.util.Log;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.game.GameBindKwaiResponse;
import com.kwai.opensdk.game.KwaiBindView;

public class GameBindKwaiRequest extends BaseRequest
{
	private String scope;
	private String state;
	private String requestType;

	public GameBindKwaiRequest()
	{
		this.scope = AuthConstants.getScope();
		this.state = AuthConstants.STATE;
		this.requestType = AuthConstants.REQUEST_TYPE;
	}

	@Override
	public void toBundle(Bundle bundle)
	{
		super.toBundle(bundle);
		bundle.putString("kwai_request_scope", this.scope);
		bundle.putString("kwai_state", this.state);
		bundle.putString("kwai_request_type", this.requestType);
	}

	public boolean sendRequest(final KwaiBindView view)
	{
		// The package name is set before the task is posted, so it is in place by the time the
		// bundle is built.
		setPackageName(view.getPackageName());
		ThreadUtil.executeUI(new Runnable()
		{
			@Override
			public void run()
			{
				// The token is checked inside the posted task, so a missing token reaches the view
				// as error -1003 rather than as a false return.
				if (KwaiAPIFactory.getGameToken() == null) {
					GameBindKwaiRequest.this.sendError(view, -1003, "no token");
					return;
				}

				Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("kwai://authorization"));
				Bundle bundle = new Bundle();
				GameBindKwaiRequest.this.toBundle(bundle);
				intent.putExtras(bundle);
				try {
					// A null or finishing view is only logged, and no error response is sent to
					// anyone.
					if ((view != null) && (!view.isFinishing()))
						view.startActivityForResult(intent, 0);
					else
						Log.e("GameBindKwaiRequest", "Please don't finish activity");
				}
				catch (ActivityNotFoundException e) {
					Log.e("GameBindKwaiRequest", "Kwai activity not found");
					GameBindKwaiRequest.this.sendError(view, -1, " start Kwai error");
				}
				catch (SecurityException e) {
					Log.e("GameBindKwaiRequest", "" + e.getMessage());
					GameBindKwaiRequest.this.sendError(view, -1, " start Kwai error");
				}
			}
		});
		// Returns true even when the launch later fails; a failed launch reaches the view as error -1.
		return true;
	}

	public void sendError(KwaiBindView view, int errorCode, String errorMsg) {
		GameBindKwaiResponse response = new GameBindKwaiResponse();
		response.setErrorCode(errorCode);
		response.setErrorMsg(errorMsg);
		view.onBindResult(response);
	}
	@Override
	public String getAction()
	{
		return ("kwai.internal.game.bind");
	}
}
