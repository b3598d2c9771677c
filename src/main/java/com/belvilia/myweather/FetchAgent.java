/*
 * Fetches map overlay images and layer time lists over HTTP, and reads and writes bitmaps as
 * files. loadBitmap(String) goes through getBitmap and OpenHttpConnection and scales the tile back
 * up. getRadarXMLDoc goes through getXMLDocument and parse to collect the text of every time
 * element. Connection and HTTP failures come out as IOException("No connection") after the cause
 * is printed. The requests list is pruned under its own lock in ClearImageRequests.
 */
package com.belvilia.myweather;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class FetchAgent {
	
	private Hashtable<String,Bitmap> imgCache = new Hashtable<String,Bitmap>();
	private LinkedList<String> keyNames = new LinkedList<String>();
	
	ArrayList<FetchRequest> requests = new ArrayList<FetchRequest>();
	
	public void destroy()
	{
	}

	/**
	 * Any failure, including a missing file, is printed and null is returned, so callers must
	 * check for null rather than rely on the declared IOException.
	 */
	public Bitmap loadBitmap(File imageFile) throws IOException
	{
		Bitmap bitmap = null;
		InputStream is = null;
		
		try
		{
			is = new FileInputStream(imageFile);
			bitmap = BitmapFactory.decodeStream(is, null, new BitmapFactory.Options());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try { is.close(); } catch (Exception ex) {}
		}
		
		return bitmap;
	}
	
	/**
	 * Fetches a tile and scales it up by weatherLayerScaleDown, undoing the reduced size asked for
	 * in FormOverlayUrl. For example, a 960x540 map at scale 2 is fetched as 480x270 and returned
	 * as 960x540. A body that does not decode throws IOException.
	 */
	public Bitmap loadBitmap(String url) throws IOException
	{
		Bitmap bitmap = getBitmap(url);
		if (bitmap == null)
			throw new IOException("No image");
		
		// Tiles are requested at reduced size, so scale them back up.
		Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * MyWxMobileApp.weatherLayerScaleDown, bitmap.getHeight() * MyWxMobileApp.weatherLayerScaleDown, true);
		
		// The source bitmap is recycled here, so only the scaled copy may be used after this
		// point. At scale 1 the scaling returns the source itself, which is kept.
		if (resizedBitmap != bitmap)
			bitmap.recycle();
		
		return resizedBitmap;
	}
	
	/**
	 * An existing file is deleted first and the bitmap is written as PNG, a lossless format for
	 * which the quality value has no effect. The result is true once compress returns without
	 * throwing.
	 */
	public boolean writeOutBitmapToFile(Bitmap bitmap, File filePath) {
		boolean isSuccessful = false;
		
		FileOutputStream fos = null;
		try {
			if (filePath.exists()) {
				filePath.delete();
			}
			
			fos = new FileOutputStream(filePath);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			isSuccessful = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try { fos.close(); } catch (Exception ex) {}
		}
		
		return isSuccessful;
	}

	public ArrayList<String> getRadarXMLDoc(String urlPath) throws IOException
	{
		return getXMLDocument(urlPath);
	}

	public void ClearImageRequests()
	{
		// Holds the list's lock so the scan and removals do not interleave with other code that
		// synchronizes on the same list.
		synchronized(requests)
		{
			for(int i=0; i < requests.size(); ++i)
			{
				if(requests.get(i).getResponseType() == 2)
				{
					requests.remove(i);
					// Removal shifts the next element into slot i, so i is stepped back to check
					// it. For example, with types [2,2,1] both leading entries are removed;
					// without the step back the second would be skipped.
					--i;
				}
			}
		}
	}

	/**
	 * Connects before returning, so the caller can read the response code straight away. Redirects
	 * are followed.
	 */
	private HttpURLConnection OpenHttpConnection(String urlString) throws IOException
	{
		URL url = new URL(urlString);
		URLConnection conn = url.openConnection();
		// URLs whose scheme does not give an HTTP connection, such as file URLs, are rejected
		// here.
		if (!(conn instanceof HttpURLConnection))
			throw new IOException("Not an HTTP connection");

		HttpURLConnection httpConn = (HttpURLConnection) conn;
		httpConn.setAllowUserInteraction(false);
		httpConn.setInstanceFollowRedirects(true);
		httpConn.setRequestMethod("GET");
		httpConn.connect();
		return httpConn;
	}

	private Bitmap getBitmap(String url) throws IOException
	{
		Bitmap bitmap = null;
		InputStream in = null;
		HttpURLConnection httpConnection = null;
		try
		{
			httpConnection = OpenHttpConnection(url);
			int response = httpConnection.getResponseCode();
			if (response == HttpURLConnection.HTTP_OK)
			{
				in = httpConnection.getInputStream();
				// decodeStream can give null for a body that is not an image; loadBitmap(String)
				// turns that into IOException("No image").
				bitmap = BitmapFactory.decodeStream(in);
			}
			else
				throw new Exception("error " + Integer.toString(response));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw new IOException("No connection");
		}
		finally
		{
			// The empty catches also cover a stream or connection that was never opened, for
			// example after a non-200 response.
			try
			{
				in.close();
			}
			catch (Exception ex)
			{
			}
			try
			{
				httpConnection.disconnect();

			}
			catch (Exception ex)
			{
			}
		}
		return bitmap;
	}

	
	/**
	 * Returns the text of each element named time, in document order. A parse error is logged, and
	 * the values collected up to that point are returned instead of an exception.
	 */
	private ArrayList<String> parse(InputStream is) 
	{
	  ArrayList<String> timeVals = new ArrayList<String>();
	  
	  try {

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();

        // Setup our parser input and start.
        xpp.setInput(is, null);
        int eventType = xpp.getEventType();
        boolean ready = false;

        while (eventType != XmlPullParser.END_DOCUMENT && !ready) 
        {
          switch (eventType) 
          {
          case XmlPullParser.START_TAG:

            // Collect the text of each "time" element.
            String tag = xpp.getName();
            if (tag.equals("time")) {
            	// nextText leaves the parser on the matching end tag, so the following next()
            	// carries on after the element.
            	timeVals.add(xpp.nextText());
            }
            
            break;
            
          default:
            break;
          }
          eventType = xpp.next();
        }
      } catch (Exception e) {
        Log.e("WEATHER XML PARSE", e.toString());
      }
	  return timeVals;
  }

	/**
	 * A non-200 status or a connection error becomes IOException, but a malformed body only yields
	 * a short or empty list through parse.
	 */
	private ArrayList<String> getXMLDocument(String urlPath) throws IOException 
	{
	  	ArrayList<String> returnProgressTimeValues = new ArrayList<String>();
		InputStream in = null;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(urlPath);
			connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);
            
            // This clears the cache for the whole process, not only this connection, so later URL
            // connections elsewhere in the app also run without a response cache.
            ResponseCache.setDefault(null);
		    connection.setRequestProperty("Content-Type", "application/xml");
		    connection.connect();
		    
			int response = connection.getResponseCode();
			if (response == HttpURLConnection.HTTP_OK)
			{
				in = connection.getInputStream();
				returnProgressTimeValues = parse(in);
			}
			else
				throw new Exception("error " + Integer.toString(response));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw new IOException("No connection");
		}
		finally
		{
			try {
				in.close();
			}
			catch (Exception ex)
			{
			}
			
			try {
				connection.disconnect();
			}
			catch (Exception ex)
			{
			}
		}
		
	    return returnProgressTimeValues;  
		
	}
	
}
