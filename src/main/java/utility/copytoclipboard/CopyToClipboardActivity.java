/*
 * Copies a string from the launching intent's CLIPBOARD_TEXT extra to the system clipboard, shows
 * a short toast, and closes the activity. An optional TOAST_TEXT extra replaces the default toast
 * message.
 */
package utility.copytoclipboard;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class CopyToClipboardActivity extends Activity {
	final private static String CLIPBOARD_STRING_NAME="CLIPBOARD_TEXT";
	final private static String TOAST_STRING_NAME="TOAST_TEXT";
	final private static String COPY_TO_CLIPBOARD_TEXT="Copied to clipboard";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String clipboarInfoString;
		Intent clipboarIntent=CopyToClipboardActivity.this.getIntent();
		clipboarInfoString=clipboarIntent.getStringExtra(CLIPBOARD_STRING_NAME);
		// Without the clipboard extra, nothing is copied and no toast appears.
		if ( clipboarInfoString != null ) {
			copyToClipboard(clipboarInfoString);
			String infoString=clipboarIntent.getStringExtra(TOAST_STRING_NAME);
			if ( infoString != null) {
				Toast.makeText(CopyToClipboardActivity.this, infoString, Toast.LENGTH_SHORT).show();
			}
			else Toast.makeText(CopyToClipboardActivity.this, COPY_TO_CLIPBOARD_TEXT, Toast.LENGTH_SHORT).show();
		}
		// Runs on every path, so the activity never stays open.
		finish();
	}

	private void copyToClipboard ( String sourceSring) {
			ClipboardManager clipboardManager=(ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
			// "simple text" is only the clip's label; the content is sourceSring.
			ClipData clip=ClipData.newPlainText("simple text", sourceSring);
			clipboardManager.setPrimaryClip(clip);
	}
	
}
