/*
 * Activity that keeps all of SherryActivity's behaviour and, after that setup, supplies the menu
 * resource and the first item id used for menu indices.
 */
package com.elroto.android;

import android.os.Bundle;

import com.tordenor.android.SherryActivity;

public class afkoremaka extends SherryActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
		// メニュー設定
        menu_res_id = com.elroto.android.R.menu.menu;
        menu_res_id_first = com.elroto.android.R.id.menu_id1;
    }
}
