/*
 * A MediaController that adds a full-screen toggle ImageButton at its top-right corner each time
 * it is anchored. A click on the button goes to FullScreenButtonOnClickListener.
 * setFullScreenToggleButtonMode switches the icon between its enter and exit images.
 */
package com.zalnotec.android.client;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;

public class CustomMediaController extends MediaController {
	
	private ImageButton fullScreenToggleButton;
	private Context mContext;
	
 
	public CustomMediaController(Context context) {
		super(context);
		this.mContext = context;
	}
 
	@Override
	public void setAnchorView(View view) {
		super.setAnchorView(view);
 
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		
		frameParams.gravity = Gravity.RIGHT | Gravity.TOP;
		
		View v = makeCustomView();
		// The button is created and added here, so setFullScreenToggleButtonMode needs
		// setAnchorView to have run first or the button field is null.
		addView(v, frameParams);
		
	}
 
	private View makeCustomView() {
		fullScreenToggleButton = new ImageButton(this.mContext);
		fullScreenToggleButton.setImageResource(R.drawable.ic_media_control_fullscreen);
		fullScreenToggleButton.setOnClickListener(new FullScreenButtonOnClickListener());
		// A background resource of 0 removes the default button background, leaving only the icon.
		fullScreenToggleButton.setBackgroundResource(0);
		return fullScreenToggleButton;

	}

	public void setFullScreenToggleButtonMode(String mode)
	{
		// Only "expand" shows the enter-full-screen icon; any other value, null included, shows
		// the exit icon.
		if("expand".equals(mode))
		{
			fullScreenToggleButton.setImageResource(R.drawable.ic_media_control_fullscreen);
		}
		else
		{
			fullScreenToggleButton.setImageResource(R.drawable.ic_media_control_exitfullscreen);
		}
	}
}
