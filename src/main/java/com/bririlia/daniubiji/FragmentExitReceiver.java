/*
 * Finishes its BaseFragmentActivity on any broadcast it receives; the intent is ignored, so the
 * filter that BaseFragmentActivity registers decides which broadcasts end the screen.
 */
package com.bririlia.daniubiji;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class FragmentExitReceiver extends BroadcastReceiver {
	final BaseFragmentActivity activity;
	
	FragmentExitReceiver(BaseFragmentActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
    public void onReceive(Context context, Intent intent)
    {
		activity.finish();
    }

}
