/*
 * An AjaxCallback subclass that adds nothing beyond a package-private no-argument constructor.
 */
package com.bririlia.daniubiji;

import com.androidquery.callback.AjaxCallback;

class DefaultAjaxCallback extends AjaxCallback {

	DefaultAjaxCallback() {
	}

}
