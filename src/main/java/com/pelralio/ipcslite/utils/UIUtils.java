package com.pelralio.ipcslite.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;

public class UIUtils {

	@SuppressWarnings("deprecation")
	public static ProgressDialog createProgressDialog(Context context) {
		ProgressDialog mProgressDialog;
		// The Holo dark theme is only passed above Ice Cream Sandwich; older versions use the default
		// constructor.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mProgressDialog = new ProgressDialog(context, AlertDialog.THEME_HOLO_DARK);
		} else {
			mProgressDialog = new ProgressDialog(context);
		}
		return mProgressDialog;
	}

	@SuppressWarnings("deprecation")
	public static AlertDialog.Builder createAlertDialogBuilder(Context context) {
		AlertDialog.Builder mAlertDialog;
		// Older versions fall back to the plain builder without a theme.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {	// API to display a theme dialog. part of HOLO themes
			mAlertDialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK);
		} else {
			mAlertDialog = new AlertDialog.Builder(context);
		}
		return mAlertDialog;
	}
}
