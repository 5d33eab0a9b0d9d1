/*
 * Checks that configuration lookups return stored values and that a missing key or file raises an
 * IllegalStateException naming it.
 */
package br.uel.cross.parallel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class PropertiesUtilTest {

	@Test
	public void aMissingFileOrKeyIsReportedByName() {
		assertEquals("Local", PropertiesUtil.getValueFromConfiguration("server.properties", "page_manager"));
		try {
			PropertiesUtil.getValueFromConfiguration("server.properties", "PORT");
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().contains("PORT") && e.getMessage().contains("server.properties"));
		}
		try {
			// With the whole file absent, only its name is required in the message, even through
			// the integer lookup.
			PropertiesUtil.getIntFromConfiguration("missing.properties", "PORT");
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().contains("missing.properties"));
		}
	}
}
