/*
 * Callback that receives the new string each time a value changes.
 */
package com.bririlia.daniubiji;

import java.util.EventListener;

public interface OnStringEventListener extends EventListener {
	
	public void onValueChanged(String value);

}
