/*
 * Binds the Play billing service when constructed and keeps its binder in a static field for as
 * long as the connection holds. It turns each purchase activity result into a JSON object, which
 * is posted to the game's onPurchaseResult on the GL thread through m_View.queueEvent. setHaxeCB
 * must be called before a purchase result arrives, because the queued runnable calls m_Callback.
 * destroy unbinds only if the bind succeeded, and it clears the binder either way.
 */
package org.velritor.lime;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.opengl.GLSurfaceView;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds Google Play's billing service and hands purchase results to Haxe's onPurchaseResult as a
 * JSON object: "code" (a BillingResponseCode), and for a purchase "data" and "signature".
 */
class CInAppPurchase {
	
	/**
	 * The request code the purchase intent is started with; other activity results are not
	 * purchases.
	 */
	public static final int PURCHASE_REQUEST_CODE = 10001;
	
	/**
	 * Static, so it is shared with every instance and read from the queued runnable.
	 */
	public static HaxeObject m_Callback;
	public static GLSurfaceView m_View;
	/**
	 * Null until onServiceConnected runs on the main thread, and null again after a disconnect or
	 * destroy.
	 */
	public static IBinder m_pService;
	private Context m_Context;
	/**
	 * Holds bindService's return value, so destroy unbinds only a connection that was actually
	 * bound.
	 */
	private boolean m_bBound;
	
	private ServiceConnection m_ServiceConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			m_pService = service;
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			m_pService = null;
		}
	};
	
	public CInAppPurchase(Activity pActivity, Context pContext, GLSurfaceView pView) {
		m_Context = pContext;
		m_View = pView;
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Naming the Play Store package makes the bind intent explicit, which Android 5 and later
		// require for bindService.
		serviceIntent.setPackage("com.android.vending");
		m_bBound = m_Context.bindService(serviceIntent, m_ServiceConn, Context.BIND_AUTO_CREATE);
	}
	
	public static void setHaxeCB(HaxeObject pHaxeCB) {
		m_Callback = pHaxeCB;
	}
	
	public void processActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes belong to other flows and are ignored, with no callback.
		if (requestCode != PURCHASE_REQUEST_CODE) return;
		
		final JSONObject result = new JSONObject();
		try {
			// The null check comes first, so a result with no intent reports API_ERROR even when
			// resultCode is RESULT_OK.
			if (data == null) {
				result.put("code", BillingResponseCode.API_ERROR);
			}
			else if (resultCode != Activity.RESULT_OK) {
				result.put("code", BillingResponseCode.RESULT_USER_CANCELED);
			}
			else {
				// If the RESPONSE_CODE extra is missing, the result counts as RESULT_OK, and the
				// purchase data and signature are read.
				int nCode = data.getIntExtra("RESPONSE_CODE", BillingResponseCode.RESULT_OK);
				result.put("code", nCode);
				if (nCode == BillingResponseCode.RESULT_OK) {
					result.put("data", data.getStringExtra("INAPP_PURCHASE_DATA"));
					result.put("signature", data.getStringExtra("INAPP_DATA_SIGNATURE"));
				}
			}
		}
		catch (JSONException e) {
			// The result is still sent, with whatever keys were put before the failure.
			Log.e("inapp", "ERROR " + e);
		}
		
		// Queued so that the game is called on the GL render thread and not on the thread that
		// delivered the result.
		m_View.queueEvent(new Runnable() {
			public void run() {
				m_Callback.call1("onPurchaseResult", result.toString());
			}
		});
	}
	
	public void destroy() {
		if (m_bBound) {
			m_Context.unbindService(m_ServiceConn);
			m_bBound = false;
		}
		m_pService = null;
	}
	
}
