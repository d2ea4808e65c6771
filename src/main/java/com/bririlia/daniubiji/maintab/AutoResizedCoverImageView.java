/*
 * An ImageView whose height always follows its measured width at a 1.2 ratio, giving covers a
 * fixed portrait shape.
 */
package com.bririlia.daniubiji.maintab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AutoResizedCoverImageView extends ImageView{

	public AutoResizedCoverImageView(Context context) {
		super(context);
	}
	
	 public AutoResizedCoverImageView(Context context, AttributeSet attrs) {
         super(context, attrs);
     }

     public AutoResizedCoverImageView(Context context, AttributeSet attrs, 
    		 int defStyle) {
         super(context, attrs, defStyle);
     }
	
	@Override  
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {  
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);  
        // The parent's height spec is overridden. Height is width times 1.2, truncated, so a 300
        // px wide view becomes 360 px tall.
        setMeasuredDimension (getMeasuredWidth(), (int) (getMeasuredWidth() * 1.2));  
    }  

}
