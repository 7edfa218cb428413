/*
 * Relays each intent it handles as a local broadcast with ACTION, copying the incoming extras when
 * there are any, so that McmApplication's registered receiver can pass them on to the active
 * MadBar; IntentService runs this on a worker thread.
 */
package it.solvenor.madcommercemobile;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class MwmcmIntentService extends IntentService {
	public static final String ACTION = "it.solvenor.mwmcmaction";
	
	public MwmcmIntentService() {
		super("MwmcmIntentService");
	}
	
	@Override
	protected void onHandleIntent (Intent intent) {
			Intent bInt = new Intent(ACTION);
            if (intent.getExtras() != null) {
            	bInt.putExtras(intent.getExtras());
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(bInt);
	}
}
