package com.jalnebex.quanminkuaidi.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.jalnebex.quanminkuaidi.R;

public class MyProgressDialog extends Dialog {

	public MyProgressDialog(Context context, String msg) {
		super(context, R.style.dialog);
		setContentView(R.layout.progress_view);
		((TextView) findViewById(R.id.progress_message)).setText(msg);
	}
}
