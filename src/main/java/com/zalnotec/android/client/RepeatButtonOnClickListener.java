package com.zalnotec.android.client;

import android.view.View;

/**
 * 
 * Describes an on click action handler for repeat button on click events
 *
 */
public class RepeatButtonOnClickListener  implements View.OnClickListener{

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// The listener holds no state and passes the click to the shared controller, so one
		// instance can serve several buttons.
		MediaPlayerController.getInstance().repeatButtonPressed(v);
	}

}
