/*
 * Callback contract for presses on a navigation bar's right and left buttons.
 */
package com.bririlia.daniubiji;

import java.util.EventListener;

public interface NavigationBarListener extends EventListener {
	
	public void clickedNavigationBarRightButton();

	public void clickedNavigationBarLeftButton();


}
