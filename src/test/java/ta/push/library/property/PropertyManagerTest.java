/*
 * Feeds a small properties text to PropertyConfigurator, then reads each key back through
 * PropertyManager's typed getters.
 */
package ta.push.library.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class PropertyManagerTest {

	@Test
	public void configureThenReadTypedValues() throws Exception {
		String text = "count=42\nbig=9000000000\non=TRUE\noff=yes\nbad=x\nname=푸시 알림\n";
		PropertyConfigurator.configure(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));

		assertEquals(42, PropertyManager.getIntValue("count"));
		// 9000000000 is past the int range, so only getLongValue can read it.
		assertEquals(9000000000L, PropertyManager.getLongValue("big"));
		// Case is ignored for true, and anything other than true, such as yes, reads as false.
		assertTrue(PropertyManager.getBooleanValue("on"));
		assertFalse(PropertyManager.getBooleanValue("off"));
		assertEquals(7, PropertyManager.getIntValue("absent", 7));
		// the default is for an absent key only
		assertThrows(NumberFormatException.class, () -> PropertyManager.getIntValue("bad", 7));
		// Properties.load reads ISO-8859-1; getStringValue recovers the UTF-8 text
		assertEquals("푸시 알림", PropertyManager.getStringValue("name"));
	}
}
