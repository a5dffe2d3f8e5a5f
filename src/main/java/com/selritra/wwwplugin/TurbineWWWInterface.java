/*
 * Keeps a static registry of HTTP connection objects keyed by caller-chosen integer ids and
 * exposes static entry points to drive them. A caller first sets the Unity game object name, then
 * creates a connection for an id. It then starts a GET or a caller-named method on that id, reads
 * back the data, its length or its URL, and finally destroys the id. Every entry point looks the
 * id up in the shared map and only logs when the id is unknown. Results flow back to Unity through
 * SendMessageToUnity. Logging is routed through PrintLog, which prints errors always and
 * everything else only after debug logging is enabled.
 */
package com.selritra.wwwplugin;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TurbineWWWInterface 
{
    // The internal map of connections
    private static Map<Integer, TurbineWWWConnection> sConnectionMap = new HashMap<Integer, TurbineWWWConnection>();
    
    // The target game object
    private static String sUnityGameObjectName = null;
    
    // The debug parameters
    private static Boolean bEnableDebugLogging = false;
    private static String DEBUG_TAG = "TurbineWWWPlugin";
    
    /**
     * No check is made on the name; a later call simply replaces the earlier target.
     */
    public static void _TurbineSetMessageObjectName(String inUnityGameObjectName)
    {
    	PrintLog(Log.DEBUG, "_TurbineSetMessageObjectName unityGameObjectName : " + inUnityGameObjectName);
        sUnityGameObjectName = inUnityGameObjectName;
    }
    
	/**
	 * A duplicate id keeps the existing connection and ignores the new arguments, so creating id 5
	 * twice keeps the first URL. The log reports inHeaders.length, or 0 for a null array, rather
	 * than inNumHeaders.
	 */
	public static void _TurbineCreateWWWConnection(int inUniqueId, String inUrlString, int inNumHeaders, String[] inHeaders)
	{
		PrintLog(Log.DEBUG, "_TurbineCreateWWWConnection");
		if(false == sConnectionMap.containsKey(Integer.valueOf(inUniqueId)))
		{
			TurbineWWWConnection connection = new TurbineWWWConnection(inUniqueId, inUrlString, inNumHeaders, inHeaders);
			sConnectionMap.put(Integer.valueOf(inUniqueId), connection);
			PrintLog(Log.DEBUG, String.format("_TurbineCreateWWWConnection Created Connection with ID : %d url : %s numHeaders : %d", inUniqueId, inUrlString, (inHeaders != null) ? inHeaders.length : 0));
		}
	    else
	    {
            PrintLog(Log.DEBUG, String.format("_TurbineCreateWWWConnection Connection with ID : %d already exists", inUniqueId));
	    }
	}
	
	/**
	 * Starts a GET with no body and no file name; an unknown id only produces a log line and
	 * nothing is started.
	 */
	public static void _TurbineStartWWWGetConnection(int uniqueId)
	{
		PrintLog(Log.DEBUG, "_TurbineStartWWWGetConnection");
		if(true == sConnectionMap.containsKey(Integer.valueOf(uniqueId)))
		{
			TurbineWWWConnection connection = sConnectionMap.get(Integer.valueOf(uniqueId));
			connection.StartAsyncHttpConnectionTask("GET", null, null);
			PrintLog(Log.DEBUG, String.format("_TurbineStartWWWGetConnection Started Connection for ID : %d", uniqueId));
		}
		else
		{
			PrintLog(Log.DEBUG, String.format("_TurbineStartWWWGetConnection Connection with ID : %d already exists", uniqueId));
		}
	}
	
	/**
	 * The HTTP method comes from the caller, so it is not limited to POST; the body and file name
	 * are handed to the connection as given.
	 */
	public static void _TurbineStartWWWPostConnection(int inUniqueId, String methodName, String inFileName, byte inPostData[])
	{
		PrintLog(Log.DEBUG, "_TurbineStartWWWPostConnection");
		if(true == sConnectionMap.containsKey(Integer.valueOf(inUniqueId)))
		{
			TurbineWWWConnection connection = sConnectionMap.get(Integer.valueOf(inUniqueId));
			connection.StartAsyncHttpConnectionTask(methodName, inPostData, inFileName);
			PrintLog(Log.DEBUG, String.format("_TurbineStartWWWPostConnection Started Connection for ID : %d, postDataLength : %d, method : %s, fileName : %s", inUniqueId, (inPostData != null) ? inPostData.length : 0, methodName, inFileName));
		}
		else
		{
			PrintLog(Log.DEBUG, String.format("_TurbineStartWWWPostConnection Connection with ID : %d already exists", inUniqueId));
		}
	}
	
	public static void _TurbineDestroyWWWConnection(int inUniqueId)
	{
		PrintLog(Log.DEBUG, "_TurbineDestroyWWWConnection");
		if(true == sConnectionMap.containsKey(Integer.valueOf(inUniqueId)))
		{
		    TurbineWWWConnection connection = sConnectionMap.get(Integer.valueOf(inUniqueId));
            // Cleanup runs while the connection is still reachable, before its map entry is
            // dropped, after which the id can be created again.
            connection.Cleanup();
		    // The int argument autoboxes to an Integer, so it matches the keys stored by creation.
		    sConnectionMap.remove(inUniqueId);
		}
	    else
	    {
	        PrintLog(Log.DEBUG, "_TurbineDestroyWWWConnection Connection Does Not Exist!");
	    }
	}
	
    /**
     * Returns null both for an unknown id and for a connection that has no data, so callers must
     * handle null.
     */
    public static byte[] _TurbineGetWWWData(int inUniqueId)
    {
        PrintLog(Log.DEBUG, "_TurbineGetWWWData");
        byte[] data = null;
        if(true == sConnectionMap.containsKey(Integer.valueOf(inUniqueId)))
        {
            TurbineWWWConnection connection = sConnectionMap.get(Integer.valueOf(inUniqueId));
            data = connection.GetData();
            if (data != null)
            {
                PrintLog(Log.DEBUG, String.format("_TurbineGetWWWData received : dataLength : %d", connection.GetDataLength()));
            }
            else
            {
                PrintLog(Log.DEBUG, "_TurbineGetWWWDataLength No Data received");
            }
        }
        else
        {
            PrintLog(Log.DEBUG, "_TurbineGetWWWData Connection Does Not Exist!");
        }
        return data;
    }
	
	/**
	 * Returns 0 both for an unknown id and for empty data, so 0 alone does not tell the two apart.
	 */
	public static int _TurbineGetWWWDataLength(int inUniqueId)
	{
	    PrintLog(Log.DEBUG, "_TurbineGetWWWDataLength");
	    int dataLength = 0;
	    if(true == sConnectionMap.containsKey(Integer.valueOf(inUniqueId)))
	    {
	        TurbineWWWConnection connection = sConnectionMap.get(Integer.valueOf(inUniqueId));
	        dataLength = connection.GetDataLength();
		    PrintLog(Log.DEBUG, String.format("_TurbineGetWWWDataLength found Connection with ID : %d dataLength : %d", inUniqueId, dataLength));
	    }
	    else
	    {
	        PrintLog(Log.DEBUG, "_TurbineGetWWWDataLength Connection Does Not Exist!");
	    }
	    return dataLength;
	}
	
	public static String _TurbineGetWWWURL(int inUniqueId)
	{
	    PrintLog(Log.DEBUG, "_TurbineGetWWWURL");
	    // This sentinel text is returned for an unknown id instead of null.
	    String urlString = "Invalid Connection";
	    if(true == sConnectionMap.containsKey(Integer.valueOf(inUniqueId)))
	    {
	    	TurbineWWWConnection connection = sConnectionMap.get(Integer.valueOf(inUniqueId));
	    	urlString = connection.GetURL();
		    PrintLog(Log.DEBUG, String.format("_TurbineGetWWWURL found Connection with ID : %d urlString : %s", inUniqueId, urlString));
	    }
	    else
	    {
	        PrintLog(Log.DEBUG, "_TurbineGetWWWURL Connection Does Not Exist!");
	    }
	    return urlString;
	}
	
	/**
	 * Calls Cleanup on every connection but leaves the entries in the map, so the ids stay
	 * registered afterwards.
	 */
	public static void _TurbineWWWCleanup()
	{
		PrintLog(Log.DEBUG, "_TurbineWWWCleanup");
		Iterator<Map.Entry<Integer, TurbineWWWConnection>> it = sConnectionMap.entrySet().iterator(); 
		while (it.hasNext()) 
		{
			Map.Entry<Integer, TurbineWWWConnection> pair = it.next();
            pair.getValue().Cleanup();
		}
	}
	
	public static void SendMessageToUnity(String inMethodName, String inMessage)
	{
	    // The attempt is logged even when no game object name has been set yet.
	    PrintLog(Log.DEBUG, "UnityCallBack GameObject: "+ sUnityGameObjectName  + " MethodName: "+inMethodName+" Message: "+ inMessage);
	    if(sUnityGameObjectName != null)
	    {
	        UnityPlayer.UnitySendMessage(sUnityGameObjectName, inMethodName, inMessage);
	    }
	}
	
	public static void _TurbineWWWEnableDebugLogging()
	{
		bEnableDebugLogging = true;
	}
	
	/**
	 * ERROR messages always print; DEBUG, INFO and WARN print only when debug logging is enabled.
	 * Any other level, such as VERBOSE, is never printed, so PrintLog(Log.DEBUG, ...) with the
	 * flag false prints nothing.
	 */
	public static void PrintLog(int level, String inMessage)
	{
	    if(bEnableDebugLogging == true || level == Log.ERROR)
	    {
	        if(level == Log.DEBUG)
	        {
	            Log.d(DEBUG_TAG, inMessage);
	        }
	        else if (level == Log.INFO)
	        {
	            Log.i(DEBUG_TAG, inMessage);
	        }
	        else if (level == Log.WARN)
	        {
	            Log.w(DEBUG_TAG, inMessage);
	        }
	        else if (level == Log.ERROR)
	        {
	            Log.e(DEBUG_TAG, inMessage);
	        }
	    }
	}
}
