/*
 * Each test gets its own in-memory H2 database with the order_code table loaded from the script.
 * Tests then build OrderCodeBean instances through the bean helper, which always calls init. The
 * current helper reads the stored counter for the row named "order". The tests check how far init
 * and the refills move that counter, that numbers never repeat across beans and threads, how
 * padding works, how settings are checked, how database failures are reported, and the call order
 * Range requires.
 */
package com.fensaro.jf.uuid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests of {@link OrderCodeBean} and {@link Range} on an in-memory H2 database.
 */
public class OrderCodeBeanTest {
	/**
	 * The counter gives every test a new database name, so tests never see each other's rows.
	 */
	private static int databases;
	private JdbcDataSource dataSource;

	@Before
	public void createTable() throws Exception {
		dataSource = new JdbcDataSource();
		dataSource.setURL("jdbc:h2:mem:seq" + (databases++) + ";DB_CLOSE_DELAY=-1");
		try (InputStream in = OrderCodeBean.class.getResourceAsStream("/order_code.sql");
				Connection conn = dataSource.getConnection(); Statement st = conn.createStatement()) {
			st.execute(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}
	}

	private OrderCodeBean bean(long begin, long fetch, int concurrency) {
		OrderCodeBean bean = new OrderCodeBean();
		bean.setDataSource(dataSource);
		bean.setTableName("order_code");
		bean.setName("order");
		bean.setBegin(begin);
		bean.setFetch(fetch);
		bean.setConcurrency(concurrency);
		bean.init();
		return bean;
	}

	private long current() throws Exception {
		try (Connection conn = dataSource.getConnection(); Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("select current from order_code where name = 'order'")) {
			assertTrue(rs.next());
			return rs.getLong(1);
		}
	}

	@Test
	public void sequenceFromBeginRefillsUsedUpRanges() throws Exception {
		OrderCodeBean bean = bean(1000, 3, 2);
		// Init has already reserved two ranges of three, one for each unit of concurrency: 1000 +
		// 2 × 3 = 1006.
		assertEquals(1006, current());
		List<Long> seqs = new ArrayList<Long>();
		for (int i = 0; i < 12; i++) {
			seqs.add(bean.getSeq());
		}
		// Values come from several ranges, so the test sorts them and checks the set of values
		// rather than the order they were handed out.
		seqs.sort(null);
		for (int i = 0; i < 12; i++) {
			assertEquals(1000L + i, (long) seqs.get(i));
		}
		// Twelve values use up four ranges of three, so the stored counter reaches 1000 + 4 × 3 =
		// 1012.
		assertEquals(1012, current());
	}

	@Test
	public void beansOnOneTableNeverRepeat() throws Exception {
		// Both beans share one table row, so any overlap in reserved ranges would show up as a
		// repeat.
		final OrderCodeBean[] beans = {bean(0, 5, 2), bean(0, 5, 2)};
		final Set<Long> seqs = ConcurrentHashMap.newKeySet();
		Thread[] threads = new Thread[4];
		for (int i = 0; i < threads.length; i++) {
			final OrderCodeBean bean = beans[i % 2];
			threads[i] = new Thread(() -> {
				for (int j = 0; j < 300; j++) {
					seqs.add(bean.getSeq());
				}
			});
			threads[i].start();
		}
		for (Thread t : threads) {
			t.join();
		}
		// The set drops duplicates, so a size of 1200 means every one of the 1200 values was
		// distinct.
		assertEquals(threads.length * 300, seqs.size());
	}

	@Test
	public void seqStringPadsBehindPrefix() {
		OrderCodeBean bean = bean(1000, 100, 1);
		assertTrue(bean.getSeqString("A", 6).matches("A0\\d{4}"));
		// A null prefix is expected to act as no prefix, so only zeros pad the number to width 6.
		assertTrue(bean.getSeqString(null, 6).matches("00\\d{4}"));
		try {
			// A two-letter prefix plus a four-digit number needs 6 characters, more than width 5,
			// so the call is expected to refuse it unless expand is set.
			bean.getSeqString("AB", 5);
			fail("too long");
		} catch (IllegalArgumentException expected) {
		}
		bean.setExpand(true);
		assertTrue(bean.getSeqString("AB", 5).matches("AB\\d{4}"));
	}

	@Test
	public void initChecksSettings() {
		for (long[] bad : new long[][] {{-1, 10}, {0, 0}}) {
			try {
				bean(bad[0], bad[1], 1);
				fail("begin " + bad[0] + " fetch " + bad[1]);
			} catch (IllegalArgumentException expected) {
			}
		}
		// A concurrency of 0 is expected to be raised to 1 rather than rejected.
		assertEquals(1, bean(0, 10, 0).getConcurrency());
	}

	@Test(expected = OrderCodeException.class)
	public void databaseFailureBecomesOrderCodeException() {
		OrderCodeBean bean = new OrderCodeBean();
		bean.setDataSource(dataSource);
		bean.setTableName("no_such_table");
		bean.setFetch(10);
		// The table doesn't exist, so init is expected to wrap the database error in
		// OrderCodeException.
		bean.init();
	}

	@Test
	public void rangeRules() {
		Range range = new Range();
		try {
			range.endUpdate();
			fail("endUpdate without beginUpdate");
		} catch (ConcurrentModificationException expected) {
		}
		try {
			range.doUpdate(0, 1);
			fail("doUpdate outside an update");
		} catch (ConcurrentModificationException expected) {
		}
		range.beginUpdate();
		try {
			range.beginUpdate();
			fail("second beginUpdate");
		} catch (ConcurrentModificationException expected) {
		}
		range.doUpdate(5, 6);
		range.endUpdate();
		assertEquals(5, range.getCurrent());
		// After handing out 5, the range from 5 to 6 is used up, and getCurrent is expected to
		// return -1.
		assertEquals(-1, range.getCurrent());
	}
}
