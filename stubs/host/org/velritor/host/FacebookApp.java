// Stand-in for the Facebook app (not the project's code): package com.facebook.katana with the
// platform activity that the SDK's native dialogs start and the provider that lists the protocol
// versions the app supports. The build is an emulator's and the game debuggable, as on an
// emulator, where the SDK skips its check of the app's signature.
package org.velritor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

public class FacebookApp
{
    public static final String PACKAGE = "com.facebook.katana";
    private static final int[] VERSIONS = { 20121101, 20130502, 20130618, 20131107, 20140204, 20140324, 20140701, 20141001, 20141028, 20141107, 20141218 };

    public static void install()
    {
        Application pApp = RuntimeEnvironment.getApplication();
        ComponentName pActivity = new ComponentName(PACKAGE, PACKAGE + ".PlatformActivity");
        IntentFilter pFilter = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
        pFilter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pApp.getPackageManager()).addActivityIfNotPresent(pActivity);
        shadowOf(pApp.getPackageManager()).addIntentFilterForActivity(pActivity, pFilter);
        Robolectric.setupContentProvider(VersionsProvider.class, PACKAGE + ".provider.PlatformProvider");
        ShadowBuild.setBrand("generic");
        pApp.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    public static class VersionsProvider extends ContentProvider
    {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri pUri) { return null; }
        @Override public Uri insert(Uri pUri, ContentValues pValues) { return null; }
        @Override public int delete(Uri pUri, String szWhere, String[] aArgs) { return 0; }
        @Override public int update(Uri pUri, ContentValues pValues, String szWhere, String[] aArgs) { return 0; }

        @Override
        public Cursor query(Uri pUri, String[] aColumns, String szWhere, String[] aArgs, String szOrder)
        {
            MatrixCursor pCursor = new MatrixCursor(new String[] { "version" });
            for (int nVersion : VERSIONS) pCursor.addRow(new Object[] { nVersion });
            return pCursor;
        }
    }
}
