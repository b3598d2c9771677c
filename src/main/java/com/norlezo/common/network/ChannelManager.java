/*
 * Turns manifest channel ids into parsed RSS channels, and URLs into ad feeds, through the app's
 * data cache. A channel lookup uses the CDN URL format when the manifest gives one and the plain
 * URL otherwise. It parses the stream with RssFeed.parse and returns the feed's first channel. The
 * result is null when the id is unknown, reading or parsing fails, or the feed has no channels.
 * getChannel goes through the refreshing cache call and records the channel's TTL in the app;
 * getChannelNoRefresh uses the cache's no-refresh read and records no TTL.
 */
package com.norlezo.common.network;

import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.feed.adpay.AdPayFeed;
import com.norlezo.common.feed.rss.RssChannel;
import com.norlezo.common.feed.rss.RssFeed;
import com.norlezo.common.utility.StringUtility;

import java.io.InputStream;

public class ChannelManager {
    private static final String TAG = "ChannelManager";
    private NorleZoApp mApp;
    
    public ChannelManager(NorleZoApp app) {
        mApp = app;
    }
    
    public RssChannel getChannel(String channelID) {
        RssChannel rssChannel = null;
        
        if (channelID != null) {
        	com.norlezo.common.feed.manifest.RssChannel channel = mApp.getAppManifest().getChannels().get(channelID);
        	if (channel != null) {
        		RssFeed feed = null;
        		InputStream is = null;
                try {
                	boolean bUseCDN = false;
                    // A null or empty CDN format means the plain channel URL is used.
                    if (!StringUtility.isNullOrEmpty(channel.getCdnUrlFormat())) {
                    	bUseCDN = true;
                    }
                   
                    is = mApp.getDataCache().retrieveCachedFeed((bUseCDN ? channel.getCdnUrlFormat() : channel.getUrl()), (bUseCDN ? false : channel.getNSAuth()), false, channelID);                    	
                    feed = RssFeed.parse(is);
                } catch (Exception e) {
                } finally {
                	// Any exception from reading or parsing is swallowed and leaves feed null; the
                	// close is guarded as well, because the stream is still null when the cache
                	// call threw.
                	try {
		                is.close();
	                } catch (Exception e) {
	                }
                }
                
                if (feed == null || feed.getRssChannels().size() == 0) {
                    // TODO: Error handling
                } else {
                    rssChannel = feed.getRssChannels().get(0);
                    // The TTL is stored only the first time a channel id is seen, so later fetches
                    // do not replace it.
                    if (!mApp.getRssChannelTTL().containsKey(channelID)) {
                        mApp.addChannelTTL(channelID, rssChannel.getTTL());
                    }
                }
        	}
        }
        
        return rssChannel;
    }   
    
    public RssChannel getChannelNoRefresh(String channelID) {
        RssChannel rssChannel = null;
        
        if (channelID != null) {
        	com.norlezo.common.feed.manifest.RssChannel channel = mApp.getAppManifest().getChannels().get(channelID);
        	if (channel != null) {
        		RssFeed feed = null;
        		InputStream is = null;
                try {
                    if (!StringUtility.isNullOrEmpty(channel.getCdnUrlFormat())) {
                    	is = mApp.getDataCache().retrieveCachedFeedNoRefresh(channel.getCdnUrlFormat());
                    	feed = RssFeed.parse(is);
                    } else {
                    	is = mApp.getDataCache().retrieveCachedFeedNoRefresh(channel.getUrl());                    	
                    	feed = RssFeed.parse(is);
                    }
                } catch (Exception e) {
                } finally {
                	try {
		                is.close();
	                } catch (Exception e) {
	                }
                }
                
                if (feed == null || feed.getRssChannels().size() == 0) {
                    // TODO: Error handling
                } else {
                    // Only the first channel of the feed is returned, as in getChannel.
                    rssChannel = feed.getRssChannels().get(0);
                }
        	}
        }
        
        return rssChannel;
    }        
    
    public AdPayFeed getAdPayFeed(String urlString) {
        AdPayFeed adPayFeed = null;
        
        // A null URL returns null without touching the cache; otherwise the ad feed is cached
        // under the long URL limit and its stream is handed straight to AdPayFeed.parse.
        if (urlString != null) {            
            InputStream stream = mApp.getDataCache().retrieveCachedUrl(urlString, DataCache.URL_LONG_CACHE_LIMIT);   
            
            adPayFeed = AdPayFeed.parse(stream);
        }
        
        return adPayFeed;
    }
    
}
