/*
 * Connects the Facebook Android SDK's session, Graph and dialog APIs to a Haxe callback object,
 * reporting each outcome as a named event. Every member reads static state: the constructor sets
 * the activity, context, view and m_Instance, and must run before any static call, while onCreate
 * must run before shareOpenGraphStory uses uiHelper. SDK work is mostly posted to the UI thread,
 * and results return through callbackToHaxe, which queues the Haxe call onto the GL view's thread.
 * sessionStateChanged turns session state changes into login, logout and permission events, with
 * m_bPermissionUpdate linking requestPermissions to the token update that follows it.
 */
package org.velritor.lime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.model.OpenGraphAction;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CFacebookIntegration
{

	/**
	 * Written only by the constructor; the static methods dereference these without null checks,
	 * so calling them before construction throws.
	 */
	public static Context m_Context;
	public static Activity m_Activity;
	public static GLSurfaceView m_View;
	public static HaxeObject m_Callback;
	/**
	 * Most recently constructed instance, handed to CCompleteCallback and CLoginCompleteCB so
	 * their results are bound to it.
	 */
	public static CFacebookIntegration m_Instance;
	/**
	 * Stays null until onCreate runs; shareOpenGraphStory dereferences it when presenting a
	 * dialog.
	 */
	private  static UiLifecycleHelper uiHelper;

	public static int m_NumberOfRequests = 0;
	public static String m_DataConcat = "";
	public static String m_szMappedUserIDs = "";
	/**
	 * Set only after requestPermissions issues a request, and cleared on the next
	 * OPENED_TOKEN_UPDATED (reported as success) or on any state the switch does not name (not
	 * reported), so only the first such state after a request is handled.
	 */
	private static boolean m_bPermissionUpdate = false;
	
	/**
	 * Status callback for an instance session. Its handler, requestMeIfOpened, only issues a /me
	 * request and ignores the result.
	 */
	private Session.StatusCallback callback = 
		    new Session.StatusCallback() {
		    @Override
		    public void call(Session session, 
		            SessionState state, Exception exception) {
		        requestMeIfOpened(session, state, exception);
		    }
    };

	
	private void requestMeIfOpened(Session session, SessionState state, Exception exception) {
		
		if (session != null && session.isOpened()) {
	    	Log.d("DEBUG", "facebook session is open ");

	        // make request to the /me API
	        Request.executeMeRequestAsync(session,
	                new Request.GraphUserCallback() {
	                    @Override
	                    public void onCompleted(GraphUser user, Response response) {
	                    }
	                }
	        );
	    }
	}
	
	
	/**
	 * Each construction overwrites the shared statics, so the last instance created is the one
	 * every static method uses.
	 */
	public CFacebookIntegration(Activity pActivity, Context pContext, GLSurfaceView pView)
	{
		m_Instance = this;
		m_Activity = pActivity;
		m_Context = pContext;
		m_View = pView;
	}
	
	
    
    /**
     * Passes m_Activity, so it must follow the constructor; lifecycle-driven session changes are
     * routed to the same sessionStateChanged handler as requestLogIn.
     */
    public static void onCreate(Bundle savedInstanceState) {
		uiHelper = new UiLifecycleHelper(m_Activity, new Session.StatusCallback() {
			
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				CFacebookIntegration.sessionStateChanged(session, state, exception);
				
			}
		});

    }
   
	
	public static void setHaxeCB(HaxeObject pHaxeCB)
	{
		m_Callback = pHaxeCB;
	}
	
	/**
	 * queueEvent runs the Runnable on the GL render thread, so Haxe always receives events there
	 * whatever thread raised them; m_Callback is read when the event runs, so setHaxeCB must have
	 * been called by then.
	 */
	public static void callbackToHaxe(final String szString)
	{
		m_View.queueEvent(new Runnable() {
			public void run() {
				m_Callback.call0(szString);
			}
		});
	}
	
	public static void callbackToHaxe(final String szString, final Object szObject)
	{
		m_View.queueEvent(new Runnable() {
			public void run() {
				m_Callback.call1(szString, szObject);
			}
		});
	}
	
	public static void requestLogIn(String scope)
    {		
		m_Context.getResources();
		// The regex trims spaces around each comma, e.g. "email , user_likes" gives ["email",
		// "user_likes"].
		final List<String> permissions = Arrays.asList(scope.split("\\s*,\\s*"));
		
        
        // Passing true allows the login UI to be shown; each state the session then enters is
        // reported through sessionStateChanged.
        Session.openActiveSession(m_Activity, true, permissions, new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                sessionStateChanged(session, state, exception);
            }
        });
    }
	
	/**
	 * Matching is exact and case-sensitive, so "POST" or any unknown string falls back to GET.
	 */
	private static HttpMethod getHttpMethodFromString(String method)
	{
		return "get".equals(method) ? HttpMethod.GET : 
			"post".equals(method) ? HttpMethod.POST :
			"delete".equals(method) ? HttpMethod.DELETE : HttpMethod.GET;
	}
	
	/**
	 * this is a wrapper to facebook graph api call.
	 * @param path - the graph path, like "/me/feed"
	 * @param method - the request method: "get", "post" or "delete"
	 * @param params - the request parameters as a JSON object string
	 */
	public static void requestApiCall(String path, String method, String params)
	{
		// If params is null or does not parse, this empty bundle is still sent, so the call goes
		// out without parameters.
		Bundle bundle = new Bundle();
		
		if(params != null)
		{
			try
	        {
	            // Use org.json.JSONObject to parse params
	            JSONObject jsonParams = new JSONObject(params);
	            
	            // For an empty JSON object, names() returns null and no parameter is added.
	            JSONArray aKeys = jsonParams.names();
	            // Values are fetched in the same order as aKeys, so index i of both arrays belongs
	            // to the same pair.
	            JSONArray aValues = jsonParams.toJSONArray(aKeys);

	            for(int i = 0; aKeys != null && i < aKeys.length(); ++i)
	            {
	                // Add the key/value to the bundle
	            	String szParamName = aKeys.getString(i);
	            	String szParamValue = aValues.getString(i);
	                bundle.putString(szParamName, szParamValue);
	            }
	        }
			catch(JSONException e)
			{
	            // A failure partway through the loop keeps the pairs already added, and the
	            // request is still sent below.
	            Log.i("facebook", "ERROR " + e);
	        }
			
		}
		
		// If there is no active session, httpRequest only logs and this callback never runs, so
		// the caller gets no completion event.
		httpRequest(bundle, path, getHttpMethodFromString(method), new CCompleteCallback(m_Instance, "onApiCallComplete"));
	}

	/**
	 * Logs the Base64 SHA-1 hash of each signing certificate next to the package name, the
	 * key-hash form the Facebook app settings ask for; failures are only logged.
	 */
	public static void printPackageNameAndKey()
    {
    	try
    	{
	        PackageInfo info = m_Activity.getPackageManager().getPackageInfo(
					m_Context.getPackageName(), 
	                PackageManager.GET_SIGNATURES);
	        for (Signature signature : info.signatures) {
	            // A fresh digest per signature keeps each printed hash independent of the previous
	            // certificate.
	            MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            Log.i("facebook", "Navigate to Facebook, open appropriate app, click settings and add the hash below to the android platform.");
	            Log.i("facebook", m_Context.getPackageName() + " " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
	            }
    	}
		catch (PackageManager.NameNotFoundException e)
	    {
	    	Log.i("facebook", "ERROR " + e);
	    }
		catch (NoSuchAlgorithmException e)
		{
	    	Log.i("facebook", "ERROR " + e);
	    }
    }
    
    /**
     * Issues a /me request with whatever session is active when the Runnable runs on the UI
     * thread.
     */
    public static void makeRequest(final Request.GraphUserCallback request) {
        m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Request.newMeRequest(Session.getActiveSession(), request).executeAsync();
            }
        });
    }

    /**
     * Maps states to Haxe events: CLOSED_LOGIN_FAILED sends onLogInCompleted "-2", OPENED fetches
     * /me through CLoginCompleteCB, CLOSED sends onLogOutCompleted, and OPENED_TOKEN_UPDATED
     * reports a pending permission request.
     */
    public static void sessionStateChanged(Session session, SessionState state, Exception exception) 
    {
    	Log.i("facebook", "STATE: " + state);
    	
          switch(state) {
              case CLOSED_LOGIN_FAILED:
            	  
                      // The diagnostics and key hash are logged only when the SDK supplied an
                      // exception, but the failure event is sent either way.
                      if (exception != null) {
                              Log.i("facebook", "The CLOSED_LOGIN_FAILED could be happening for three different reasons:");
                              Log.i("facebook", "1. The internet is disconnected on device");
                              Log.i("facebook", "2. Facebook App on current device may need updating or restarting");
                              Log.i("facebook", "3. A new key may have been assigned and needs to be added to the Facebook dashboard settings");
                              printPackageNameAndKey();                              
                      }
                      callbackToHaxe("onLogInCompleted", "-2");
                      break;
              case OPENED:
            	  
                      // No Haxe event is sent here; login completion is reported by
                      // CLoginCompleteCB after the /me request returns.
                      makeRequest(new CLoginCompleteCB(m_Instance));
                      break;
              case CLOSED:
            	  
                      callbackToHaxe("onLogOutCompleted");
                      break;
              case OPENED_TOKEN_UPDATED:
            	  // Token updates can occur without a permission request, so the flag keeps them
            	  // from being reported as permission results.
            	  if(m_bPermissionUpdate)
            	  {
            		  m_bPermissionUpdate=false;
            		  callbackToHaxe("onRequestPermissionsCompleted", "1");
            	  }
                      break;
              default:
            	  	
            	  	// Clearing the flag here sends nothing to Haxe, so a pending permission
            	  	// request that ends in another state gets no completion event.
            	  	if(m_bPermissionUpdate)
            	  	{
	            	  	Log.i("facebook", "I suspect we're getting the facebook permissions and they're refusing");
	            	  	m_bPermissionUpdate = false;
            	  	}
                      break;
          }

    }
    
    public static void requestLogOut()
	{
        // clear the session here
		if (Session.getActiveSession() != null) {
		    // Closing moves the session to CLOSED, which reaches sessionStateChanged as
		    // onLogOutCompleted through the status callback the session was opened with.
		    Session.getActiveSession().closeAndClearTokenInformation();
		}
	}


	
	public void processActivityResult( int requestCode, int resultCode, final Intent data)
    {
		if ( Session.getActiveSession() != null )
		{
			// Hands dialog results back to the active session so a login or permission flow can
			// finish; without an active session the result is dropped.
			Session.getActiveSession().onActivityResult(
				m_Activity, requestCode, resultCode, data);
		}
    }
	
	/**
	 * Returns 0 when every scope is a publish permission, 1 when none is, and 2 for a mix, e.g.
	 * "email,publish_actions" gives 2.
	 */
	public static int arePermissionsReadable(String scope)
	{
		int nResult = 0;
		
		Boolean bRead = false;
		Boolean bWrite = false;
		
		final List<String> permissions = Arrays.asList(scope.split("\\s*,\\s*"));
		
		for(int i = 0; i < permissions.size(); i++)
		{
			String szScope = permissions.get(i);
			
			if(Session.isPublishPermission(szScope))
				bWrite = true;
			else
				bRead = true;
		}

		if ((bRead == false) && (bWrite==true))
			nResult = 0;
		else if ((bRead == true) && (bWrite==false))
			nResult = 1;
		else
			nResult = 2;
		
		return nResult;
	}
	
	public static void requestPermissions(final String scope)
	{
		int nPermissions = arePermissionsReadable(scope);
		
		// Only one kind of permission request is issued per call, so a mixed scope is refused at
		// once with "-2".
		if(nPermissions == 2)
			callbackToHaxe("onRequestPermissionsCompleted", "-2");
		else
		{
			try
			{
			if(nPermissions == 0) //0: only publish permissions requested
			{
				Session.NewPermissionsRequest pRequest = new Session.NewPermissionsRequest(m_Activity, scope);
				// With no active session this throws a NullPointerException, which the catch below
				// logs, leaving the flag unset and sending no event to Haxe.
				Session.getActiveSession().requestNewPublishPermissions(pRequest);
			}
			else
			{
				Session.NewPermissionsRequest pRequest = new Session.NewPermissionsRequest(m_Activity, scope);
				Session.getActiveSession().requestNewReadPermissions(pRequest);
			}
			// Set only after the request call returns, so an exception thrown above never leaves
			// the flag raised.
			m_bPermissionUpdate = true;
			
			}
			catch (Exception e)
			{
			    // This path sends no event to Haxe.
			    Log.e("facebook", "Error: " + e.toString());
			}
			
		
		}
	}
	
	   
    /**
     * Builds an Open Graph action of type szAction whose properties are the JSON object's
     * key/value pairs as strings, then presents the native share dialog on the UI thread.
     */
    public static void shareOpenGraphStory(final String szAction, final String szObject)
    {        
        
        m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
        		String szTempName = "";
        		
                OpenGraphAction action = GraphObject.Factory.create(OpenGraphAction.class);

                try
                {
                    // Use org.json.JSONObject to parse your json object
                    JSONObject jsonParams = new JSONObject(szObject);
                    JSONArray aKeys = jsonParams.names();
                    JSONArray aValues = jsonParams.toJSONArray(aKeys);
                    // An empty object gives the dialog no property to preview, so nothing is shared.
                    if(aKeys == null) return;
                    
                    action.setType(szAction);

                    for(int i = 0; i < aKeys.length(); ++i)
                    {
                    	String szName = aKeys.getString(i);
                    	String szValue = aValues.getString(i);
                    	action.setProperty(szName, szValue);
                    }
                    
                    // The first JSON key is used as the dialog's preview property name.
                    szTempName = aKeys.getString(0);
                }
                catch(JSONException e)
                {
                    // After a parse error szTempName stays empty, and the dialog below is still
                    // built with an action that may lack its type and properties.
                    Log.i("facebook", "ERROR " + e);
                }
                FacebookDialog shareDialog = new FacebookDialog.OpenGraphActionDialogBuilder(m_Activity, action, szTempName).build();
                
                // Tracking the pending call lets uiHelper deliver the dialog's result; this throws
                // if onCreate was never called.
                uiHelper.trackPendingDialogCall(shareDialog.present());
            }
        });  
    }

 
    
    /**
     * Passes message and to unchanged as dialog parameters, showing the dialog on the UI thread
     * with the active session; the outcome goes to onRequestSentCB.
     */
    public static void sendAppRequestsToUsers(final String message, final String to) {
    	
        m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
        		
            	Bundle params = new Bundle();

            	params.putString("message", message);
            	params.putString("to", to);
            	
                WebDialog requestsDialog = (
                        new WebDialog.RequestsDialogBuilder(m_Activity,
                                Session.getActiveSession(),
                                params))
                        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                            @Override
                            public void onComplete(Bundle values,
                                FacebookException error) {
                                onRequestSentCB(values, error);
                            }

                        })
                        .build();
                 requestsDialog.show();
            }
        });  
    }
    
    /**
     * A callback for sending a app request
     * @param values the parameters will be passed by facebook. the returned value is a map of key-value pair.
     * @param error the returned error message from facebook
     */
    private static void onRequestSentCB(Bundle values, FacebookException error){
        // Only the log line touches values before the error check; the success branch reads it as
        // a non-null bundle.
        Log.i("facebook", "" + values);
        
        if(error != null){
            if(error instanceof FacebookOperationCanceledException){
                callbackToHaxe("onSendAppRequestsToUsersComplete", "Request cancelled");
            }else{
                callbackToHaxe("onSendAppRequestsToUsersComplete", "Network error");
            }
        }
        else{
            // A completion with no error and no "request" id, such as a dialog closed without
            // sending, is reported as cancelled.
            final String requestId = values.getString("request");
            if(requestId != null){
            	callbackToHaxe("onSendAppRequestsToUsersComplete", "Request sent");
            }else{
                callbackToHaxe("onSendAppRequestsToUsersComplete", "Request cancelled");
            }
        }
    }

    
    
    /*
     * http request to facebook requires:
     * params = bundle containing the request parameters
     * graph = string endpoint, like "/me/feed" or "/me/notifications"
     * httpMethod = either HttpMethod.POST, HttpMethod.GET or HttpMethod.DELETE
     * callback = standard callback method. can be a new CCompleteCallback object 
     */
    private static void httpRequest(Bundle params, String graph, HttpMethod httpMethod, Request.Callback callback)
    {
        // No request is made and the callback is never invoked, so callers get no completion
        // event.
        if(Session.getActiveSession() == null)
        {
            // user has not logged in
            Log.i("facebook", "current session is null");
        }
        else
        {

            // create the request object using the Request constructor
            final Request request = new Request(Session.getActiveSession(), graph, params, httpMethod, callback);

            // execute the request on the UI thread
            m_Activity.runOnUiThread(new Runnable() {
                public void run() {
                    request.executeAsync();
                }
            });
        }
    }
    
}
