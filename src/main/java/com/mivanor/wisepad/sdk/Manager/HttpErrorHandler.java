/*
 * Posts a transport error to the caller's Handler: after the base class has handled the response,
 * the error text goes into a Bundle under "httperror" as a what-0 message, and the response body
 * is not read.
 */
package com.mivanor.wisepad.sdk.Manager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public final class HttpErrorHandler extends BaseTransaction {
	private Handler handler = null;
	
	public HttpErrorHandler(Context context, Handler evtHandler) {
		super(context);
		
		this.handler = evtHandler;
	}

	@Override
	public final void handleResponse(String response, String error) {
		super.handleResponse(response, error);
		String msg = error;
		Message message = new Message();
		Bundle bundle = new Bundle();
		message.what = 0;
		bundle.putString("httperror", msg);
		message.setData(bundle);
		handler.sendMessage(message);
    } 
	
}
