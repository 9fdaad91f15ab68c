/*
 * Passes a Facebook request's result to Haxe: onCompleted queues an event on the integration's
 * view that calls the named function on the static CFacebookIntegration.m_Callback with the graph
 * object's JSON text, or "-1" when the response has an error.
 */
package org.velritor.lime;

import com.facebook.Request;
import com.facebook.Response;

import org.json.JSONObject;

class CCompleteCallback implements Request.Callback
{ 
    CFacebookIntegration m_Instance;
    String m_Function;
    
    public CCompleteCallback(CFacebookIntegration integration, String function)
    {
        m_Instance = integration;
        m_Function = function;
    }

    public void onCompleted(final Response response)
    {
        CFacebookIntegration.m_View.queueEvent(new Runnable() {

            public void run()
            {
                final boolean success = response.getError() == null;

                if (success)
                {
                    JSONObject json = response.getGraphObject().getInnerJSONObject();
                    final String json_string = json.toString();
                    CFacebookIntegration.m_Callback.call1(m_Function, json_string);
                }
                else
                {
                    CFacebookIntegration.m_Callback.call1(m_Function, "-1");
                }
            }
        });
    }
}
