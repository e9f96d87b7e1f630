/*
 * Checks what getCode and getCodeAsBigInteger produce: the digit layout with the date and node id,
 * rejection of bad type values, no repeats across threads, and counter restarts. The seq helper
 * rebuilds the counter from two parts of a code. The last test loads the class again with a
 * properties file that matches no address.
 */
package com.fensaro.jf.uuid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

/**
 * Tests of {@link OrderCode}; src/test/resources/uuidgen.properties sets node id 12345.
 */
public class OrderCodeTest {
	/**
	 * Digits after the two-digit type: yyMMdd, four counter digits, node id 12345, a five-digit
	 * stamp, one digit from 0 to 7, then two more counter digits, 25 characters in all.
	 */
	private static final String LAYOUT = "\\d{6}\\d{4}12345\\d{5}[0-7]\\d{2}";

	@Test
	public void codeLayout() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
		String before = sdf.format(new Date());
		String code = OrderCode.getCode(7);
		String big = OrderCode.getCodeAsBigInteger(42).toString();
		String after = sdf.format(new Date());
		assertTrue(code, code.matches("07" + LAYOUT));
		assertTrue(big, big.matches("42" + LAYOUT));
		String day = code.substring(2, 8);
		// The date is read on both sides of the calls, so the test still passes if midnight falls
		// between them.
		assertTrue(day, day.equals(before) || day.equals(after));
	}

	@Test
	public void typeOutsideRangeRefused() {
		for (int type : new int[] {-1, 100}) {
			try {
				OrderCode.getCode(type);
				fail("type " + type);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void noRepeatAcrossThreads() throws Exception {
		final Set<String> codes = ConcurrentHashMap.newKeySet();
		Thread[] threads = new Thread[8];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread(() -> {
				for (int j = 0; j < 2000; j++) {
					codes.add(OrderCode.getCode(1));
				}
			});
			threads[i].start();
		}
		for (Thread t : threads) {
			t.join();
		}
		assertEquals(threads.length * 2000, codes.size());
	}

	@Test
	public void counterRestartsAfterHundredCodesAndLaterSecond() throws Exception {
		String code;
		do {
			code = OrderCode.getCode(3);
		} while (seq(code) <= 100);
		// Waiting over a second moves to a new stamp, so the counter is expected to restart at 1
		// with a larger five-digit stamp.
		Thread.sleep(1100);
		String next = OrderCode.getCode(3);
		assertEquals(next, 1, seq(next));
		assertTrue(next, next.substring(17, 22).compareTo(code.substring(17, 22)) > 0);
	}

	@Test
	public void counterRestartsAfterStampWraps() throws Exception {
		Field field = OrderCode.class.getDeclaredField("seqs");
		field.setAccessible(true);
		// This rounds the current second down to a multiple of 100000 and subtracts one. For
		// example, 1700123456 becomes 1700099999, the last second before the stamp wraps.
		long lastBeforeWrap = System.currentTimeMillis() / 1000L / 100000L * 100000L - 1;
		for (AtomicLong seq : (AtomicLong[]) field.get(null)) {
			seq.set(lastBeforeWrap << 32 | 999999);
		}
		String code = OrderCode.getCode(3);
		assertEquals(code, 1, seq(code));
	}

	private static int seq(String code) {
		// For a code whose digits 8–11 are 0012 and digits 23–24 are 34, this returns 12 × 100 +
		// 34 = 1234.
		return Integer.parseInt(code.substring(8, 12)) * 100 + Integer.parseInt(code.substring(23, 25));
	}

	@Test
	public void noMatchingAddressGivesNoNodeId() throws Exception {
		File dir = Files.createTempDirectory("uuidgen").toFile();
		File props = new File(dir, "uuidgen.properties");
		try (FileWriter w = new FileWriter(props)) {
			w.write("ip.valid=no address matches this\n");
		}
		URL classes = OrderCode.class.getProtectionDomain().getCodeSource().getLocation();
		// With a null parent, the loader defines OrderCode again, so its static setup reruns. The
		// temp directory comes first, so its properties file is found first.
		try (URLClassLoader loader = new URLClassLoader(new URL[] {dir.toURI().toURL(), classes}, null)) {
			Class.forName(OrderCode.class.getName(), true, loader);
			fail("node id found");
		} catch (ExceptionInInitializerError e) {
			assertEquals("Can't get node id", e.getCause().getMessage());
		} finally {
			props.delete();
			dir.delete();
		}
	}
}
