/*
 * Runs one HTTP request per object on a thread started for it and keeps the response body in mData
 * for later reads. StartAsyncHttpConnectionTask stores the new thread in mTask before starting it.
 * The worker compares mTask with itself before it stores a result or sends a message, so once
 * Cleanup nulls mTask and disconnects mConnection, that request ends without a word to Unity. The
 * volatile fields are shared by the worker and the calling thread; GetData and GetDataLength give
 * null and 0 until a worker has read a response.
 */
package com.selritra.wwwplugin;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One request of the WWW plug-in. It runs on a thread of its own and tells Unity through
 * TurbineWWWInterface.SendMessageToUnity when it ends: OnTurbineWWWDone with "<id>:<status code>",
 * or OnTurbineWWWFailed with "<id>:<error>".
 */
public class TurbineWWWConnection
{
    private int mUniqueId;
    private String mUrlString;
    // numHeaders name/value pairs: name at 2 * i, value at 2 * i + 1
    private int mNumHeaders;
    /**
     * May be null when mNumHeaders is 0, since the header loop then never reads it; a count larger
     * than half its length makes the worker throw, and that is reported as a failure.
     */
    private String[] mHeaders;

    private volatile byte[] mData = null;
    private volatile HttpURLConnection mConnection = null;
    private volatile Thread mTask = null;

    public TurbineWWWConnection(int uniqueId, String url, int numHeaders, String[] headers)
    {
        mUniqueId = uniqueId;
        mUrlString = url;
        mNumHeaders = numHeaders;
        mHeaders = headers;
    }

    public void StartAsyncHttpConnectionTask(final String method, final byte[] data, final String fileName)
    {
        // A second call replaces mTask, so the earlier thread then fails its identity check and
        // drops its result.
        mTask = new Thread(new Runnable() {
            public void run()
            {
                RunHttpConnection(method, data, fileName);
            }
        });
        mTask.start();
    }

    private void RunHttpConnection(String method, byte[] data, String fileName)
    {
        // Captured so the worker can later tell whether it is still the current request of this
        // object.
        Thread task = Thread.currentThread();
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(mUrlString).openConnection();
            // Stored before any I/O so that Cleanup on another thread can disconnect this
            // connection.
            mConnection = connection;
            connection.setRequestMethod(method);
            for (int i = 0; i < mNumHeaders; i++)
            {
                connection.setRequestProperty(mHeaders[2 * i], mHeaders[2 * i + 1]);
            }

            if (data != null)
            {
                // A file name sends the data as the file part of a multipart/form-data body.
                if (fileName != null)
                {
                    // The boundary is the fixed prefix followed by the current time in
                    // milliseconds.
                    String boundary = "TurbineWWW" + System.currentTimeMillis();
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    // The body is head, then the raw bytes, then the closing delimiter; for
                    // "save.dat" and "level=3" the server sees filename="save.dat", the
                    // octet-stream type, a blank line, then level=3 followed by "\r\n--" and the
                    // boundary.
                    String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                            + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
                    String tail = "\r\n--" + boundary + "--\r\n";
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    body.write(head.getBytes("UTF-8"));
                    body.write(data);
                    body.write(tail.getBytes("UTF-8"));
                    // From here data is the whole multipart body, so the length and the write
                    // below cover the envelope as well as the payload.
                    data = body.toByteArray();
                }
                connection.setDoOutput(true);
                // Fixed-length mode sends exactly data.length bytes as Content-Length and must be
                // set before getOutputStream connects.
                connection.setFixedLengthStreamingMode(data.length);
                OutputStream out = connection.getOutputStream();
                out.write(data);
                out.close();
            }

            int status = connection.getResponseCode();
            // For codes of 400 or more, HttpURLConnection's getInputStream throws, so the body is
            // read from the error stream; that stream may be null, which leaves an empty response.
            InputStream in = (status >= 400) ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            if (in != null)
            {
                byte[] buffer = new byte[4096];
                for (int read; (read = in.read(buffer)) != -1; )
                {
                    response.write(buffer, 0, read);
                }
                in.close();
            }
            connection.disconnect();
            // If Cleanup has run or a later start replaced mTask, this thread is no longer current
            // and drops the response without storing it or telling Unity.
            if (mTask != task)
            {
                return;
            }
            // Stored before the message, so Unity can read the data as soon as it gets
            // OnTurbineWWWDone; the message for id 11 and status 200 is "11:200".
            mData = response.toByteArray();
            TurbineWWWInterface.SendMessageToUnity("OnTurbineWWWDone", mUniqueId + ":" + status);
        }
        catch (Exception e)
        {
            // The same identity check keeps an exception caused by Cleanup's disconnect from being
            // reported.
            if (mTask != task)
            {
                return;
            }
            TurbineWWWInterface.PrintLog(Log.ERROR, String.format("Connection %d failed: %s", mUniqueId, e));
            // The text after the id is the exception's toString, e.g.
            // "31:java.net.ConnectException..."; mData keeps its earlier value, null on a new
            // object.
            TurbineWWWInterface.SendMessageToUnity("OnTurbineWWWFailed", mUniqueId + ":" + e);
        }
    }

    public byte[] GetData()
    {
        return mData;
    }

    public int GetDataLength()
    {
        // Read once into a local so that a Cleanup between the null check and the length read
        // cannot null it.
        byte[] data = mData;
        return (data != null) ? data.length : 0;
    }

    public String GetURL()
    {
        return mUrlString;
    }

    // Stops a request still running, without a message to Unity, and lets its data go.
    public void Cleanup()
    {
        // Cleared before the disconnect, so any exception the disconnect causes in the worker
        // already fails the worker's identity check.
        mTask = null;
        HttpURLConnection connection = mConnection;
        if (connection != null)
        {
            connection.disconnect();
        }
        mConnection = null;
        mData = null;
    }
}
