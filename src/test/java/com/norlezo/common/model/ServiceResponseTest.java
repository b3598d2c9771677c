/*
 * Robolectric test that wraps a Result element in a DataServiceResponse, with Success after it,
 * and parses it twice: once with a plain string result and once with a WCQueryResult holding one
 * city. Both times Success must still read true, so reading the Result, whatever its type, has to
 * leave the parser able to reach the element that follows.
 */
package com.norlezo.common.model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Service responses whose Success flag follows the Result.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceResponseTest {

	private static ServiceResponse parse(String result) throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<DataServiceResponse>" + result
				+ "<Success>true</Success></DataServiceResponse>";
		return ServiceResponse.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	public void successAfterAStringOrQueryResultIsRead() throws Exception {
		ServiceResponse response = parse("<Result type=\"xsd:string\">saved</Result>");
		assertEquals("saved", response.getResult().getResultString());
		assertTrue(response.getSuccess());

		response = parse("<Result type=\"WCQueryResult\"><Count>1</Count>"
				+ "<WCCity CityID=\"KSWICH\" City=\"Wichita\" State=\"KS\" Lat=\"37.6872\" Lon=\"-97.3301\"/></Result>");
		assertEquals("Wichita", response.getResult().getReturnLocations().get(0).getCity());
		assertTrue(response.getSuccess());
	}
}
