/*
 * Holds one Haxe callback for the back button; each press queues a call0 of the stored function
 * name on the main view, and presses before one is set are ignored.
 */
package org.velritor.lime;

class CBackButton
{
    public static HaxeObject m_Callback = null;//haxe callback
    public static String m_szFuncName = null;//haxe callback

    public static void setAndroidBackButtonCallback(HaxeObject cbObject, String szFuncName)
    {
        m_Callback = cbObject;
        m_szFuncName = szFuncName;
    }

    public static void onBackButton()
    {
        if (m_Callback != null)
        {
            CNativeFunctions.mainView.queueEvent(new Runnable(){
                public void run()
                {
                    m_Callback.call0(m_szFuncName);
                }
            });
        }
    }
}
