/*
 * Turns messages from ApkDownloader into toasts on the main thread: code 3, sent when an APK fails
 * installApk's checks, shows an install-failure toast on the downloader's activity, and every
 * other code is ignored.
 */
package com.bririlia.daniubiji;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

class UpdateHandler extends Handler {  
	final ApkDownloader downloader;
	
    UpdateHandler(ApkDownloader downloader)
	{		
		// The main looper: the thread that builds ApkDownloader runs none.
		super(Looper.getMainLooper());
		this.downloader = downloader;
	}
    @Override
    public void handleMessage(Message msg) {   
        super.handleMessage(msg);   
        // Only 3 is handled, which matches the code that ApkDownloader.installApk sends.
        switch (msg.what) {   
            case 3:   
            	Toast.makeText(downloader.activity,"安装新版本失败", 2).show();
                break;
            default:   
                break;       
        }   
    }  

}
