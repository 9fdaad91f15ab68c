/*
 * Tests both purchase bridges as GameActivity hosts them. For Google Play, results are fed through
 * the activity's onActivityResult, and the JSON sent to onPurchaseResult is checked for each kind
 * of result. For Amazon, the SDK's own answer must reach the game, and answers that arrive after
 * the activity is destroyed must be dropped.
 */
package org.velritor.lime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.velritor.host.GooglePlayBilling;

/**
 * The Google Play and Amazon purchase bridges, created by the game with
 * GameActivity hosting.
 */
public class InAppTest extends HostedTest
{
    /**
     * Feeds a result to the activity as the Play purchase flow would, with the purchase request
     * code, after clearing earlier calls.
     */
    private String purchase(int nResultCode, Intent pData) throws Exception
    {
        m_Game.m_Calls.clear();
        m_Activity.onActivityResult(CInAppPurchase.PURCHASE_REQUEST_CODE, nResultCode, pData);
        return await("onPurchaseResult");
    }

    @Test
    public void paidPurchaseReachesTheGameAndDestroyUnbinds() throws Exception
    {
        // The billing service must be installed before createInApp so the bind finds it; idling
        // the main looper then delivers onServiceConnected.
        GooglePlayBilling.install();
        CInAppPurchase.setHaxeCB(m_Game);
        CInAppExtension.createInApp();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(GooglePlayBilling.SERVICE, CInAppPurchase.m_pService);

        String szCall = purchase(Activity.RESULT_OK, GooglePlayBilling.paid("gems"));
        // Code 0 is RESULT_OK, and the purchase data and signature both name the product.
        assertTrue(szCall, szCall.contains("\"code\":0") && szCall.contains("gems") && szCall.contains("signature.gems"));

        // Destroying the activity destroys the bridge, which unbinds its one connection.
        m_Host.pause().stop().destroy();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void unpaidResultsGiveTheirCodes() throws Exception
    {
        CInAppPurchase.setHaxeCB(m_Game);
        CInAppExtension.createInApp();
        // A cancelled result gives 1, RESULT_OK with an intent gives that intent's response code,
        // here 7, and a null intent gives 6 even with RESULT_OK.
        assertEquals("onPurchaseResult({\"code\":1})", purchase(Activity.RESULT_CANCELED, GooglePlayBilling.cancelled()));
        assertEquals("onPurchaseResult({\"code\":7})", purchase(Activity.RESULT_OK, GooglePlayBilling.owned()));
        assertEquals("onPurchaseResult({\"code\":6})", purchase(Activity.RESULT_OK, null));

        m_Game.m_Calls.clear();
        // Any other request code, 64206 here, is ignored, so no purchase result arrives within 200
        // ms.
        m_Activity.onActivityResult(64206, Activity.RESULT_OK, GooglePlayBilling.owned());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(m_Game.waitFor("onPurchaseResult", 200));
    }

    @Test
    public void amazonAnswerReachesTheGameUntilDestroyed() throws Exception
    {
        CInAppPurchaseAmazon.setHaxeCB(m_Game);
        CInAppExtension.createInAppAmazon();
        // With no Appstore installed, Amazon's SDK answers FAILED after its retries, some 6 s.
        PurchasingService.getUserData();
        String szCall = null;
        // Each await gives up after 500 rounds of at least 10 ms, about 5 s, so up to three rounds
        // allow for the SDK's delay of some 6 s.
        for (int i = 0; i < 3 && szCall == null; i++) szCall = await("onUserDataResponse");
        assertEquals("onUserDataResponse(FAILED)", szCall);

        m_Game.m_Calls.clear();
        m_Host.pause().stop().destroy();
        // Answered directly after destroy, the response is dropped by the bridge's active flag, so
        // the game gets nothing.
        CInAppExtension.m_mAppPurchaseAmazon.onUserDataResponse(new UserDataResponseBuilder().setRequestId(new RequestId()).setRequestStatus(UserDataResponse.RequestStatus.FAILED).build());
        assertNull(m_Game.waitFor("onUserDataResponse", 200));
    }
}
