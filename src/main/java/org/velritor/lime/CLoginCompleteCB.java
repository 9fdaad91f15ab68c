package org.velritor.lime;

import com.facebook.Response;
import com.facebook.Request;
import com.facebook.model.GraphUser;

/**
 * Receives the /me request made once a session opens and sends the user's JSON to Haxe's
 * onLogInCompleted; an error is reported as "-2", like a failed log in.
 */
class CLoginCompleteCB implements Request.GraphUserCallback
{
    CFacebookIntegration m_Instance;

    public CLoginCompleteCB(CFacebookIntegration integration)
    {
        m_Instance = integration;
    }

    public void onCompleted(GraphUser user, Response response)
    {
        // A user with no error gives its raw Graph JSON; a null user or any error gives -2.
        if (user != null && response.getError() == null)
        {
            CFacebookIntegration.callbackToHaxe("onLogInCompleted", user.getInnerJSONObject().toString());
        }
        else
        {
            CFacebookIntegration.callbackToHaxe("onLogInCompleted", "-2");
        }
    }
}
