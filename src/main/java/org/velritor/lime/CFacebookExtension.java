/*
 * Connects the activity's lifecycle to CFacebookIntegration: the constructor builds it from the
 * extension's activity, context and view, and onCreate and onActivityResult forward to it.
 */
package org.velritor.lime;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.velritor.extension.Extension;

class CFacebookExtension extends Extension
{
    CFacebookIntegration m_mFacebook;

    CFacebookExtension()
    {
        Log.i("facebook", "onCreate");
        m_mFacebook  = new CFacebookIntegration(mainActivity, mainContext, mainView);
    }

    public void onCreate(Bundle savedInstanceState)
    {
        CFacebookIntegration.onCreate(savedInstanceState);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(m_mFacebook != null)
        {
            m_mFacebook.processActivityResult(requestCode, resultCode, data);
        }
        // Returns true whether or not an integration exists.
        return true;
    }
}
