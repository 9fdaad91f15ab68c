/*
 * Tests the Facebook dialogs the game opens after logging in. shareOpenGraphStory must start the
 * Facebook app's activity for a result, carrying the story and the pending dialog call ID in its
 * extras. sendAppRequestsToUsers must report a sent, cancelled or failed request to
 * onSendAppRequestsToUsersComplete, depending on the redirect URL the dialog page answers with.
 */
package org.velritor.lime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.util.UUID;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.velritor.host.FacebookApp;
import org.velritor.host.FacebookPages;

/**
 * The Open Graph story goes to the Facebook app's share dialog, and app requests
 * go through the requests dialog, after a log in.
 */
public class FacebookDialogTest extends HostedTest
{
    /**
     * Logs in with the email permission through the host's log-in page and waits for the callback.
     * It then clears the recorded calls so later awaits match only new calls.
     */
    private void logIn() throws Exception
    {
        CFacebookIntegration.setHaxeCB(m_Game);
        CFacebookIntegration.requestLogIn("email");
        FacebookPages.logIn(m_Activity, true);
        await("onLogInCompleted");
        m_Game.m_Calls.clear();
    }

    @Test
    public void storyStartsTheFacebookAppsShareDialog() throws Exception
    {
        logIn();
        // Installing the app adds the platform activity and the protocol-version provider that the
        // native share dialog looks for.
        FacebookApp.install();
        CFacebookIntegration.shareOpenGraphStory("game:beat", "{\"level\":\"3\",\"score\":\"90\"}");

        Intent pIntent = shadowOf(m_Activity).getNextStartedActivityForResult().intent;
        assertEquals(FacebookApp.PACKAGE, pIntent.getPackage());
        String szExtras = pIntent.getExtras().toString();
        assertTrue(szExtras, szExtras.contains("game:beat"));
        assertTrue(szExtras, szExtras.contains("\"score\":\"90\""));
        // The call ID is read by reflection from the UI helper, so these field names must match
        // those in CFacebookIntegration and its helper.
        Object pHelper = ReflectionHelpers.getStaticField(CFacebookIntegration.class, "uiHelper");
        UUID pCallID = ReflectionHelpers.getField(pHelper, "pendingFacebookDialogCallId");
        assertTrue(szExtras, szExtras.contains(pCallID.toString()));

        // An empty story object has nothing to preview, and nothing is shared.
        CFacebookIntegration.shareOpenGraphStory("game:beat", "{}");
        // The earlier getNextStartedActivityForResult call already consumed the share intent, so
        // null here means the empty story started nothing.
        assertNull(shadowOf(m_Activity).getNextStartedActivityForResult());
    }

    private String request(String szRedirect) throws Exception
    {
        // Cleared first because await returns the first recorded call that matches the prefix.
        m_Game.m_Calls.clear();
        CFacebookIntegration.sendAppRequestsToUsers("Play with me", "1,2");
        FacebookPages.answerDialog(szRedirect);
        return await("onSendAppRequestsToUsersComplete");
    }

    @Test
    public void appRequestIsSent() throws Exception
    {
        logIn();
        // A success redirect that carries a request ID reports "Request sent", and the page URL
        // carries the message and the comma-separated recipients unchanged.
        assertEquals("onSendAppRequestsToUsersComplete(Request sent)", request("fbconnect://success?request=42&to%5B0%5D=1&to%5B1%5D=2"));
        Uri pPage = Uri.parse(FacebookPages.pageUrl());
        assertEquals("Play with me", pPage.getQueryParameter("message"));
        assertEquals("1,2", pPage.getQueryParameter("to"));
    }

    @Test
    public void appRequestWithoutIdCancelOrErrorIsReported() throws Exception
    {
        logIn();
        // A success redirect without a request ID counts as cancelled, as an explicit cancel does,
        // while one with error parameters reports "Network error".
        assertEquals("onSendAppRequestsToUsersComplete(Request cancelled)", request("fbconnect://success"));
        assertEquals("onSendAppRequestsToUsersComplete(Request cancelled)", request("fbconnect://cancel"));
        assertEquals("onSendAppRequestsToUsersComplete(Network error)", request("fbconnect://success?error=server_error&error_code=2&error_message=down"));
    }
}
