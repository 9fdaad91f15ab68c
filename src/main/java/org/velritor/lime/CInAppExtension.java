/*
 * Holds the Google and Amazon purchase objects, built from the activity, context and view the
 * extension inherits; only the Google object receives activity results, and destroy reaches
 * whichever exists.
 */
package org.velritor.lime;

import android.content.Intent;

import org.velritor.extension.Extension;

class CInAppExtension extends Extension {
	
	static CInAppPurchase m_mAppPurchase;
	static CInAppPurchaseAmazon m_mAppPurchaseAmazon;
	
	public static void createInApp(){
		m_mAppPurchase = new CInAppPurchase(mainActivity, mainContext, mainView );
	}
	
	public static void createInAppAmazon(){
		m_mAppPurchaseAmazon = new CInAppPurchaseAmazon(mainActivity, mainContext, mainView );
	}
	
	@Override
	public boolean onActivityResult( int requestCode, int resultCode, Intent data){
        if (m_mAppPurchase!=null) {
        	m_mAppPurchase.processActivityResult(requestCode, resultCode, data);
        }	
        
        // Returns true whether or not a purchase object took the result.
        return true;
    }
	
	@Override 
	public void onDestroy() {
		if (m_mAppPurchase!=null) {
			m_mAppPurchase.destroy();
		}
		if (m_mAppPurchaseAmazon!=null) {
			m_mAppPurchaseAmazon.destroy();
		}
	}
	
}
