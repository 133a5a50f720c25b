package com.pelralio.ipcslite;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.pelralio.ipcslite.services.IPCSService;
import com.pelralio.ipcslite.utils.UIUtils;

/**
 * Tells the user that push messages from the server stopped arriving. Its OK registers to the push
 * service again and closes it.
 */
public class GCMFailedPopup extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The popup can start while the service has not set the context, so the statics that read
		// it get the app context.
		if (IPCSService.context == null) {
			IPCSService.context = getApplicationContext();
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Not cancelable, so OK is the only way out: every close follows a register attempt.
		UIUtils.createAlertDialogBuilder(this)
				.setTitle(R.string.warning)
				.setMessage("Messages from the server have stopped arriving. Press OK to register again.")
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.d("Heartbeat", "GCMFailedPopup; re-registering to GCM");
						GCMHandler.instance().register();
						GCMFailedPopup.this.finish();
					}
				})
				.create()
				.show();
	}
}
