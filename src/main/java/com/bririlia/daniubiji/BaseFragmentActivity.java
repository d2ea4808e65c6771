/*
 * Adds the same behavior as BaseActivity for FragmentActivity screens: the activity finishes on
 * the "com.bririlia.daniubiji.EXIT" broadcast, and inFront is true only between onResume and
 * onPause.
 */
package com.bririlia.daniubiji;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class BaseFragmentActivity extends FragmentActivity {
	/**
	 * Registered in onCreate and set to null once unregistered.
	 */
	private BroadcastReceiver exitReceiver = new FragmentExitReceiver(this);
	private boolean inFront;
	
	protected boolean isInFront()
	{
		return this.inFront;
	}
	
    /**
     * Safe to call before onDestroy; the null check stops onDestroy from unregistering the
     * receiver a second time.
     */
    protected void unregisterExitReceiver()
      {
        if (this.exitReceiver != null)
        {
          unregisterReceiver(this.exitReceiver);
          this.exitReceiver = null;
        }
      }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	IntentFilter filter = new IntentFilter();
    	filter.addAction("com.bririlia.daniubiji.EXIT");
    	registerReceiver(this.exitReceiver, filter);
    }
    
    @Override
    public void onDestroy()
    {
    	unregisterExitReceiver();
    	super.onDestroy();
    }
    
    @Override
    public void onPause()
    {
    	this.inFront = false;
    	super.onPause();
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	this.inFront = true;
    }

}
