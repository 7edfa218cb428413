package it.solvenor.madcommercemobile.shopmodule;

import android.support.v4.app.FragmentActivity;

public class SocialProfileActivity extends FragmentActivity{

	/**
	 * Intent extra keys; senders and this activity must use the same names.
	 */
	public static final String ACCOUNT_ID = "account_id";
	public static final String IS_PUBLIC = "public";
	
}
