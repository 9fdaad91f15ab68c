package org.velritor.lime;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

/**
 * Registers with Amazon's PurchasingService and hands each response's request status to the Haxe
 * function named after the response, until destroy is called.
 */
class CInAppPurchaseAmazon implements PurchasingListener {
	
	/**
	 * Static and shared, so the last constructor's view carries every instance's calls.
	 */
	public static HaxeObject m_Callback;
	public static GLSurfaceView m_View;
	private boolean m_bActive;
	
	public CInAppPurchaseAmazon(Activity pActivity, Context pContext, GLSurfaceView pView) {
		m_View = pView;
		m_bActive = true;
		// The application context, since the SDK holds the listener for the whole process rather
		// than for one activity.
		PurchasingService.registerListener(pContext.getApplicationContext(), this);
	}
	
	public static void setHaxeCB(HaxeObject pHaxeCB) {
		m_Callback = pHaxeCB;
	}
	
	/**
	 * Only the status's toString reaches Haxe, for example FAILED; the rest of the response is
	 * dropped.
	 */
	private void callbackToHaxe(final String szFunction, final Object pStatus) {
		// Amazon's SDK keeps its listener for the whole process, so a destroyed bridge drops what comes.
		if (!m_bActive) return;
		m_View.queueEvent(new Runnable() {
			public void run() {
				m_Callback.call1(szFunction, pStatus.toString());
			}
		});
	}
	
	@Override
	public void onUserDataResponse(UserDataResponse response) {
		callbackToHaxe("onUserDataResponse", response.getRequestStatus());
	}
	
	@Override
	public void onProductDataResponse(ProductDataResponse response) {
		callbackToHaxe("onProductDataResponse", response.getRequestStatus());
	}
	
	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		callbackToHaxe("onPurchaseResponse", response.getRequestStatus());
	}
	
	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		callbackToHaxe("onPurchaseUpdatesResponse", response.getRequestStatus());
	}
	
	public void destroy() {
		// The listener stays registered; this only makes callbackToHaxe drop later responses.
		m_bActive = false;
	}
	
}
