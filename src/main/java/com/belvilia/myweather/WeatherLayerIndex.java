/*
 * Builds the URLs for one weather map layer: infrared, radar or future radar. The constructor
 * forms the inventory path from the domain, pass key and optional sector. setIndex supplies the
 * list of time values, and LoopUrls and FormOverlayUrl turn each time into a tile URL for the
 * map's bounding box. Until setIndex provides a non-empty list, FormOverlayUrl catches the failed
 * lookup and returns null.
 */
package com.belvilia.myweather;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

public final class WeatherLayerIndex
{
	private ArrayList<String> index = new ArrayList<String>();
	private String _type;
	private String _domain;
	private String _sector;
	private String authToken;
	private String path;
	
	public WeatherLayerIndex(FetchAgent fetch, String wxcDomain, String sType, String wxcSector, String wxcAuthToken) 
	{

		authToken = wxcAuthToken;
		_type = sType;
        _domain = wxcDomain;
        _sector = wxcSector;
        
		// A type other than the three handled leaves path null.
		if ("infrared".equals(_type))
		{
			path = "http://" + _domain + "?type=inventory&vs=0.9&passkey=" + wxcAuthToken + "&datatype=satellite&var=IRplus";
		}
		else if ("radar".equals(_type))
		{
			path = "http://" + _domain + "?type=inventory&vs=0.9&passkey=" + wxcAuthToken + "&datatype=radar&var=Reflectivity";
		}
		else if ("futureRadar".equals(_type))
		{
			path = "http://" + _domain + "?type=inventory&vs=0.9&passkey=" + wxcAuthToken + "&datatype=forecast&var=Reflectivity";
		} 

		if (_sector != null && _sector.length() > 0) {
			path +=  "&sector=" + _sector;
		}
		
	}

	public String get_type()
	{
		return _type;
	}

	public String getPath() {
		return path;
	}
	
	public interface WeatherLayerIndexCallback
	{
		void OnWeatherIndexSuccess();
	}

	/**
	 * Radar and infrared URLs come out in reverse index order, future radar in index order. For
	 * example, times [t0,t1,t2] give radar tiles for t2, t1, t0.
	 */
	public ArrayList<String> LoopUrls(int mapWidth, int mapHeight, GeoPoint ul, GeoPoint lr)
	{
		
		ArrayList<String> ret = new ArrayList<String>();
		synchronized(index)
		{
			if(!"futureRadar".equals(_type))
				for(int i=index.size()-1; i >= 0; --i)
					ret.add(FormOverlayUrl(mapWidth, mapHeight, 0, i, ul, lr));
			else
				for(int i=0; i < index.size(); ++i)
				{
					ret.add(FormOverlayUrl(mapWidth, mapHeight, 0, i, ul, lr));

				}
		}
		return ret;
	}
	
	public String FormOverlayUrl(int mapWidth, int mapHeight, int padding, int nIndex, GeoPoint ul, GeoPoint lr) {

		double latUpper = ul.getLatitudeE6() / 1e6;
		double latLower = lr.getLatitudeE6() / 1e6;
		// E6 values are microdegrees. For corner longitudes -100000000 and -90000000 the centre is
		// -95.0.
		double lonCenter = ((ul.getLongitudeE6() + lr.getLongitudeE6()) / (double) 2) / 1e6;
		String sRet = null;

		try {
			String sName;
			synchronized(index)
			{
				// An index outside the list falls back to the first time.
				int i = nIndex < 0 || nIndex >= index.size() ? 0 : nIndex;
				sName = index.get(i);
			}
			
			int extra = padding*2;
			// Tiles are requested at reduced size, and FetchAgent.loadBitmap(String) scales them
			// back up. With width 961, padding 0 and scale 2, integer division gives 480.
			int width = (extra + mapWidth)/MyWxMobileApp.weatherLayerScaleDown;
			int height = (extra + mapHeight)/MyWxMobileApp.weatherLayerScaleDown;
			
			if ("infrared".equals(_type))
			{
				sRet = "http://" + _domain + "?type=tile&datatype=satellite&var=IRplus&vs=0.9&passkey=" + authToken + "&time=" + sName + "&width=" + width + "&height=" + height + "&loncenter=" + lonCenter + "&latlower=" + latLower + "&latupper=" + latUpper;
			}
			else if ("radar".equals(_type))
			{
				
				sRet = "http://" + _domain + "?type=tile&datatype=radar&var=Reflectivity_w_wintermask&vs=0.9&passkey=" + authToken + "&time=" + sName + "&width=" + width + "&height=" + height + "&loncenter=" + lonCenter + "&latlower=" + latLower + "&latupper=" + latUpper;

			}
			else if ("futureRadar".equals(_type))
			{
				sRet = "http://" + _domain + "?type=tile&datatype=forecast&var=Reflectivity&vs=0.9&passkey=" + authToken + "&time=" + sName + "&width=" + width + "&height=" + height + "&loncenter=" + lonCenter + "&latlower=" + latLower + "&latupper=" + latUpper;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sRet;
	}

	/**
	 * Keeps the given list itself, so later changes the caller makes to it show up in generated
	 * URLs.
	 */
	public void setIndex(ArrayList<String> times)
	{
		index = times;
	}
}
