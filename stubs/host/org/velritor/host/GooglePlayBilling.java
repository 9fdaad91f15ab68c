// Stand-in for Google Play's billing (not the project's code): the billing service that the BIND
// intent reaches, and the results that its purchase screen hands back. It answers unpaid: the user
// cancels or already owns the item, and a paid result comes only from a test's own call of paid().
package org.velritor.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

public class GooglePlayBilling
{
    public static final String PACKAGE = "com.android.vending";
    public static final IBinder SERVICE = new Binder();

    public static void install()
    {
        Intent pBind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(PACKAGE);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(pBind, new ComponentName(PACKAGE, PACKAGE + ".billing.InAppBillingService"), SERVICE);
    }

    /** The screen's answer when the user backs out. */
    public static Intent cancelled()
    {
        return new Intent().putExtra("RESPONSE_CODE", 1);
    }

    /** The screen's answer when the item is owned already. */
    public static Intent owned()
    {
        return new Intent().putExtra("RESPONSE_CODE", 7);
    }

    /** The screen's answer for a paid purchase of szSku. */
    public static Intent paid(String szSku) throws JSONException
    {
        String szData = new JSONObject().put("productId", szSku).put("purchaseState", 0).put("purchaseToken", "token." + szSku).toString();
        // INAPP_DATA_SIGNATURE is fixed text here, not a signature of the purchase data as Google
        // Play gives.
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", szData).putExtra("INAPP_DATA_SIGNATURE", "signature." + szSku);
    }
}
