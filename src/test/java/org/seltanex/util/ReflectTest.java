/*
 * Tests Reflect's object creation by class name or Class with constructor arguments, method calls
 * by name with argument matching, method lookup, class compatibility, and the reading of getters
 * into a map and a string.
 */
package org.seltanex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Stack;

import org.junit.Test;

public class ReflectTest {

	/**
	 * getX and isY give the properties x and y; the test checks only those two keys.
	 */
	public static class Bean {
		public int getX() {
			return 3;
		}

		public boolean isY() {
			return true;
		}

		public String get() {
			return "g";
		}
	}

	@Test
	public void createsObjectsByNameAndClass() throws Exception {
		assertEquals("ab", Reflect.newObject("java.lang.StringBuilder", "ab").toString());
		assertTrue(Reflect.newObject("java.util.ArrayList") instanceof ArrayList);
		assertTrue(Reflect.newObject(ArrayList.class) instanceof ArrayList);
		// The String argument selects Integer's String constructor, so the result is 5.
		assertEquals(5, Reflect.newObject(Integer.class, "5"));
	}

	@Test
	public void callsMethodsByName() throws Exception {
		ArrayList<String> list = new ArrayList<String>();
		ArrayList<String> other = new ArrayList<String>(Arrays.asList("x", "y"));
		assertEquals(Boolean.TRUE, Reflect.executionMethod("addAll", list, other));
		assertEquals(Arrays.asList("x", "y"), list);
		// Spaces around the method name are ignored.
		assertEquals(2, Reflect.executionMethod(" size ", list));
		// A Stack is accepted for addAll's parameter; adding nothing returns false.
		assertEquals(Boolean.FALSE, Reflect.executionMethod("addAll", list, new Stack<String>()));
		assertEquals(Boolean.TRUE, Reflect.executionMethod("add", list, "z"));
		// The boxed int 1 matches charAt(int), and the char result comes back boxed.
		assertEquals('b', Reflect.executionMethod("charAt", "abc", 1));
		try {
			// No addAll takes an Integer, so the lookup fails, and the message names the
			// argument's class.
			Reflect.executionMethod("addAll", list, 5);
			fail();
		} catch(NoSuchMethodException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("java.lang.Integer"));
		}
		assertTrue(Reflect.isMethod("size", list));
		assertTrue(Reflect.isMethod("addAll", list, other));
		assertFalse(Reflect.isMethod("nothing", list));
		assertTrue(Reflect.getMethodNameByMap(list).contains("addAll"));
		assertTrue(Reflect.equalsClass(Object.class, Object.class));
		assertFalse(Reflect.equalsClass(Integer.class, Long.class));
		// A subclass counts as a match for its superclass, but two unrelated classes such as
		// Integer and Long do not.
		assertTrue(Reflect.equalsClass(Integer.class, Number.class));
		assertFalse(Reflect.equalsClass(String.class, Integer.class));
	}

	@Test
	public void readsGetters() throws Exception {
		HashMap<String, Object> map = Reflect.getter(new Bean());
		assertEquals(3, map.get("x"));
		assertEquals(true, map.get("y"));
		String text = Reflect.toString(new Bean());
		// Each property appears as a space, its name, a colon and the value in double quotes.
		assertTrue(text, text.contains(" x:\"3\"") && text.contains(" y:\"true\""));
	}
}
