package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.Session;

/**
 * Stand-in for the Facebook SDK's web dialogs (Facebook's servers can't be had here): a dialog
 * that shows its parameters. The user completes it (complete, with the values the server would
 * return) or cancels it, and the listener hears either.
 */
public class WebDialog extends Dialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public final String action;
	public final Bundle parameters;
	private OnCompleteListener listener;

	private WebDialog(Context context, String action, Bundle parameters, OnCompleteListener listener) {
		super(context);
		this.action = action;
		this.parameters = parameters;
		this.listener = listener;
		TextView text = new TextView(context);
		// Shows the parameters as text, where the SDK's dialog loads a web page.
		text.setText(action + " " + parameters);
		setContentView(text);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish(null, new FacebookException("cancelled"));
			}
		});
	}

	/** The user's completion of the dialog. */
	public void complete(Bundle values) {
		finish(values, null);
		dismiss();
	}

	private void finish(Bundle values, FacebookException error) {
		if (listener != null)
			listener.onComplete(values, error);
		listener = null;
	}

	public static class Builder<T extends Builder<T>> {
		private final Context context;
		private final String action;
		private final Bundle parameters;
		private OnCompleteListener listener;

		Builder(Context context, String action, Bundle parameters) {
			this.context = context;
			this.action = action;
			this.parameters = parameters;
		}

		@SuppressWarnings("unchecked")
		public T setOnCompleteListener(OnCompleteListener l) {
			listener = l;
			return (T) this;
		}

		public WebDialog build() {
			return new WebDialog(context, action, parameters, listener);
		}
	}

	public static class FeedDialogBuilder extends Builder<FeedDialogBuilder> {
		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			// The session argument is ignored here; the SDK's builder takes the app id and token
			// from it.
			super(context, "feed", parameters);
		}
	}

	public static class RequestsDialogBuilder extends Builder<RequestsDialogBuilder> {
		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, "apprequests", parameters);
		}
	}
}
