// Stand-in for Lime's Android runtime (not the project's code): the game's activity. It makes the
// GL view, hands Extension what the extensions read, creates the six extensions and forwards the
// activity's lifecycle, results and back key to each.
package org.velritor.lime;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.velritor.extension.Extension;

public class GameActivity extends Activity
{
    final List<Extension> m_Extensions = new ArrayList<Extension>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        GLSurfaceView pView = new GLSurfaceView(this);
        // The game draws nothing here; the renderer only starts the GL thread that runs queued events.
        pView.setRenderer(new GLSurfaceView.Renderer() {
            public void onSurfaceCreated(GL10 gl, EGLConfig config) { }
            public void onSurfaceChanged(GL10 gl, int nWidth, int nHeight) { }
            public void onDrawFrame(GL10 gl) { }
        });
        Extension.mainActivity = this;
        Extension.mainContext = this;
        Extension.mainView = pView;
        Extension.assetManager = getAssets();

        // The six extensions and their order are fixed here; Lime creates those the project lists.
        m_Extensions.add(new CAndroidSound());
        m_Extensions.add(new CAndroidMusic());
        m_Extensions.add(new CNativeFunctions());
        m_Extensions.add(new CFacebookExtension());
        m_Extensions.add(new CInAppExtension());
        m_Extensions.add(new CVideoExtension());
        for (Extension pExtension : m_Extensions) pExtension.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        for (Extension pExtension : m_Extensions)
        {
            if (!pExtension.onActivityResult(requestCode, resultCode, data)) return;
        }
    }

    @Override
    public void onBackPressed()
    {
        // Without super, back never finishes the activity, unlike Activity's own handling.
        for (Extension pExtension : m_Extensions) pExtension.onBackButton();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        for (Extension pExtension : m_Extensions) pExtension.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        for (Extension pExtension : m_Extensions) pExtension.onResume();
    }

    @Override
    protected void onDestroy()
    {
        for (Extension pExtension : m_Extensions) pExtension.onDestroy();
        super.onDestroy();
    }
}
