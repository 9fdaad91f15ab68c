/*
 * Tests log in, log out, Graph API calls and permission requests as the game drives them through
 * CFacebookIntegration's static methods. The host's pages answer the log-in and permission
 * dialogs, and its Graph server answers the requests. Each callback is checked by the text the
 * game's HaxeObject recorded, in the form name(argument).
 */
package org.velritor.lime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.velritor.host.FacebookPages;

/**
 * Facebook log in and out, Graph calls and permissions, from the game's calls with
 * GameActivity hosting CFacebookExtension and the host playing Facebook's pages and servers.
 */
public class FacebookTest extends HostedTest
{
    /**
     * Returns the recorded onLogInCompleted call text, which for a refused log-in is
     * "onLogInCompleted(-2)".
     */
    private String logIn(boolean bAccept) throws Exception
    {
        CFacebookIntegration.setHaxeCB(m_Game);
        CFacebookIntegration.requestLogIn("email, user_friends");
        FacebookPages.logIn(m_Activity, bAccept);
        return await("onLogInCompleted");
    }

    @Test
    public void logInHandsTheUserOverAndLogOutCompletes() throws Exception
    {
        String szCall = logIn(true);
        // Strips "onLogInCompleted(" and the closing parenthesis to get the user's JSON argument.
        JSONObject pUser = new JSONObject(szCall.substring("onLogInCompleted(".length(), szCall.length() - 1));
        assertEquals("1", pUser.getString("id"));
        // The permission string "email, user_friends" reaches the page as "email%2Cuser_friends":
        // the space is dropped and the comma is URL-encoded.
        assertTrue(FacebookPages.pageUrl(), FacebookPages.pageUrl().contains("scope=email%2Cuser_friends"));

        CFacebookIntegration.requestLogOut();
        assertEquals("onLogOutCompleted()", await("onLogOutCompleted"));
    }

    @Test
    public void cancelledLogInFailsAndLogsTheKeyHash() throws Exception
    {
        assertEquals("onLogInCompleted(-2)", logIn(false));
        // A refused log-in also logs, under the "facebook" tag, a line that begins with the
        // package name followed by a space.
        assertTrue(log("facebook").contains(m_Activity.getPackageName() + " "));
    }

    @Test
    public void apiCallPostsThenReadsBack() throws Exception
    {
        logIn(true);
        CFacebookIntegration.requestApiCall("/me/feed", "post", "{\"message\":\"hi\"}");
        String szCall = await("onApiCallComplete");
        // The post's response carries the new object's id, which the following GET reads back.
        String szID = new JSONObject(szCall.substring("onApiCallComplete(".length(), szCall.length() - 1)).getString("id");

        m_Game.m_Calls.clear();
        CFacebookIntegration.requestApiCall("/" + szID, "get", "{}");
        assertTrue(await("onApiCallComplete").contains("\"message\":\"hi\""));
    }

    @Test
    public void apiCallWithoutSessionOrJsonParams() throws Exception
    {
        CFacebookIntegration.setHaxeCB(m_Game);
        // With no session and no JSON params, the call is only logged and makes no callback, as
        // the count below confirms.
        CFacebookIntegration.requestApiCall("/me", "get", null);
        assertTrue(log("facebook").contains("current session is null"));

        logIn(true);
        // Params that are not JSON are logged as a JSONException, and the GET still runs and
        // returns the user with id 1.
        CFacebookIntegration.requestApiCall("/me", "get", "not json");
        assertTrue(log("facebook").contains("ERROR org.json.JSONException"));
        assertTrue(await("onApiCallComplete").contains("\"id\":\"1\""));
        // Two calls in all, the log-in and this one API call, so the request made without a
        // session made no call.
        assertEquals(2, m_Game.m_Calls.size());
    }

    @Test
    public void publishPermissionGoesThroughLogInPage() throws Exception
    {
        logIn(true);
        // Publish permissions open the log-in page again, and accepting it reports 1.
        CFacebookIntegration.requestPermissions("publish_actions");
        FacebookPages.logIn(m_Activity, true);
        assertEquals("onRequestPermissionsCompleted(1)", await("onRequestPermissionsCompleted"));

        m_Game.m_Calls.clear();
        // A list that mixes the granted email permission with publish_actions reports -2.
        CFacebookIntegration.requestPermissions("email,publish_actions");
        assertEquals("onRequestPermissionsCompleted(-2)", await("onRequestPermissionsCompleted"));
        assertEquals(0, CFacebookIntegration.arePermissionsReadable("publish_actions"));
        // arePermissionsReadable trims spaces around commas and returns 1 only for a list of read
        // permissions.
        assertEquals(1, CFacebookIntegration.arePermissionsReadable("email , user_friends"));
    }
}
