// Stand-in for Facebook's web pages (not the project's code): the login page and the dialogs that
// the SDK's WebDialog loads. Each page answers as a user would, through the dialog's own
// WebViewClient, with the fbconnect:// redirect that Facebook's page would send.
package org.velritor.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.facebook.LoginActivity;

import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class FacebookPages
{
    /** The address that the WebDialog shown last loaded its page from. */
    public static String pageUrl()
    {
        WebView pView = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "webView");
        return shadowOf(pView).getLastLoadedUrl();
    }

    /** Answers the WebDialog shown last with szRedirect. */
    public static void answerDialog(String szRedirect)
    {
        WebView pView = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "webView");
        shadowOf(pView).getWebViewClient().shouldOverrideUrlLoading(pView, szRedirect);
    }

    /**
     * Runs the LoginActivity that the SDK started from pHost: its login page grants the asked
     * scope with a new token, or is cancelled. LoginActivity's result goes back to pHost, as
     * Android hands it on. Returns the address of the login page.
     */
    public static String logIn(Activity pHost, boolean bAccept) throws IOException
    {
        Intent pIntent = shadowOf(pHost).getNextStartedActivityForResult().intent;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        ActivityController<LoginActivity> pLogin = Robolectric.buildActivity(LoginActivity.class, pIntent);
        ShadowActivity pShadow = shadowOf(pLogin.get());
        pShadow.setCallingPackage(pHost.getPackageName());
        pLogin.setup();

        String szUrl = pageUrl();
        String szScope = Uri.parse(szUrl).getQueryParameter("scope");
        // Accepting grants the whole asked scope at once; Facebook's real login page lets the user
        // decline some of the asked permissions.
        answerDialog(bAccept ? "fbconnect://success#access_token=" + GraphServer.start().issueToken(szScope) + "&expires_in=3600" : "fbconnect://cancel");
        // A new permission is checked against the server before LoginActivity finishes.
        for (int i = 0; i < 500 && !pLogin.get().isFinishing(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { break; }
        }
        shadowOf(pHost).receiveResult(pIntent, pShadow.getResultCode(), pShadow.getResultIntent());
        return szUrl;
    }
}
