/*
 * Only the XML attribute constructor inflates call_dialog_view; a view built with the context-only
 * constructor stays empty.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import kxh.vstyle.cn.R;

public class CallDialogView extends RelativeLayout {

	public CallDialogView(Context context){
        super(context);
    }
    
    public CallDialogView(Context context, AttributeSet attrs){
        super(context, attrs);
        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.call_dialog_view, this, true);
    }
}
