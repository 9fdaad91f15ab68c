// Stand-in for Lime's Android runtime (not the project's code): the base class of the
// extensions, holding what Lime's activity hands them and the lifecycle calls it forwards.
package org.velritor.extension;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

public class Extension
{
    public static Activity mainActivity;
    public static Context mainContext;
    public static GLSurfaceView mainView;
    public static AssetManager assetManager;

    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        return true;
    }

    public void onBackButton() { }

    public void onCreate(Bundle savedInstanceState) { }

    public void onDestroy() { }

    public void onPause() { }

    public void onResume() { }
}
