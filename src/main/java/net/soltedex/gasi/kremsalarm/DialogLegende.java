/*
 * Shows a bundled HTML page in a WebView with two buttons: one opens a store link, read from
 * string resources, in whatever app handles it, and the other closes the dialog. The host activity
 * is kept so that the link intent can be started from it.
 */
package net.soltedex.gasi.kremsalarm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

/**
 * Dialog showing an HTML info page with a link to download the Pegelalarm app
 */
public class DialogLegende extends Dialog implements android.view.View.OnClickListener {

	/**
	 * The activity passed to the constructor, used to look up the link string and to start the
	 * link intent.
	 */
	private Activity ctx;
	
	public DialogLegende(Activity c) {
		super(c);
		this.ctx = c;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_pegelalarm);
		
		WebView webView = (WebView) findViewById(R.id.webview_move2pegelalarm);
		
		webView.loadUrl("file:///android_asset/move2pegelalarm.html");
		// A transparent background lets the dialog layout show behind the page.
		webView.setBackgroundColor(Color.TRANSPARENT);
		
		Button btn_cancel = (Button) findViewById(R.id.btn_dlg_cancel);
		btn_cancel.setOnClickListener(this);

		Button btn_downloadPA = (Button) findViewById(R.id.btn_dlg_download_pa);
		btn_downloadPA.setOnClickListener(this);
	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_dlg_download_pa: {
				// The URL is kept in a string resource, so it can change without changing this
				// code.
				String url = ctx.getString(R.string.link_pegelalarm_on_google_play);
				Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				ctx.startActivity(browse);
				break;
			}
			case R.id.btn_dlg_cancel:
				dismiss();
				break;
			default:
				break;
		}
	}

}
