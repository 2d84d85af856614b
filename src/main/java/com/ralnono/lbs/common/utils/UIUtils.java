package com.ralnono.lbs.common.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UIUtils {
	/**
	 * Method to display the virtual keyboard
	 * @param view the view requesting the virtual keyboard
	 */
	public static void openVirtualKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.SHOW_IMPLICIT, 0);
	}

	/**
	 * Method to hide the virtual keyboard
	 * @param view the view releasing the virtual keyboard
	 */
	public static void hideVirtualKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		view.requestFocus();
	}

	/**
	 * Send an email with optional file attachments
	 * @param aContext the application context
	 * @param aToAddress the email recipient
	 * @param aCCAddress the email recipient (can be null)
	 * @param aSubject the email subject
	 * @param aBody the email message
	 * @param aAttachmentFiles the files attached to the mail
	 */
	public static void email(Context aContext, String aToAddress, String aCCAddress, String aSubject, String aBody, List<String> aAttachmentFiles) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE); 
		emailIntent.setType("text/plain");
		if (aToAddress != null) {
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{aToAddress});
		}
		if (aCCAddress != null) {
			emailIntent.putExtra(Intent.EXTRA_CC, new String[]{aCCAddress});
		}
		if (aSubject != null) {
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, aSubject);
		}
		if (aBody != null) {
			emailIntent.putExtra(Intent.EXTRA_TEXT, aBody);
		}
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (String path : aAttachmentFiles) {
			uris.add(Uri.fromFile(new File(path)));
		}

		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		aContext.startActivity(emailIntent);
	}
	
	/**
	 * Send an email with optional file attachments, started for a result
	 * @param aContext the calling activity
	 * @param pFilePickerActivityRequest the request code passed to startActivityForResult
	 * @param aToAddress the email recipient
	 * @param aCCAddress the email recipient (can be null)
	 * @param aSubject the email subject
	 * @param aBody the email message
	 * @param aAttachmentFiles the files attached to the mail
	 */
	public static void email(Activity aContext, int pFilePickerActivityRequest, String aToAddress, String aCCAddress, String aSubject, String aBody, List<String> aAttachmentFiles) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE); 
		emailIntent.setType("text/plain");
		if (aToAddress != null) {
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{aToAddress});
		}
		if (aCCAddress != null) {
			emailIntent.putExtra(Intent.EXTRA_CC, new String[]{aCCAddress});
		}
		if (aSubject != null) {
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, aSubject);
		}
		if (aBody != null) {
			emailIntent.putExtra(Intent.EXTRA_TEXT, aBody);
		}
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (String path : aAttachmentFiles) {
			uris.add(Uri.fromFile(new File(path)));
		}

		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		aContext.startActivityForResult(emailIntent, pFilePickerActivityRequest);
	}

	public static void displayToastMessage(final Activity aActivity, final String aMessage, boolean debug) {
		if (debug)
			aActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(aActivity, aMessage, Toast.LENGTH_SHORT).show();
				}
			});
	}

	public static void displayAlertMessage(final Activity aActivity, final String aTitle, final String aMessage, final String aCancelText) {
		aActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(aActivity);
				alertDialog.setTitle(aTitle);
				alertDialog.setMessage(aMessage);
				alertDialog.setPositiveButton(aCancelText, new DismissClickListener(this));
				alertDialog.show();
			}
		});
	}
}
