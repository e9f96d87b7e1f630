/*
 * Hands out long sequence numbers from blocks reserved in one database row, spread over several
 * in-memory Range slots to cut lock contention. Setters configure the table, row name, starting
 * value, block size and slot count. init must run once before getSeq, as it builds the SQL and
 * fills every slot. getSeq rotates through the slots and refills an empty one through updateRange,
 * which reads and advances the row's current column in one transaction. getSeqString pads the
 * number with zeros behind an optional prefix.
 */
package com.fensaro.jf.uuid;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out sequence numbers from ranges reserved in a database table.
 *
 */
public class OrderCodeBean {
	private static final Logger log = LoggerFactory.getLogger(OrderCodeBean.class);
	
	private DataSource dataSource;
	private String tableName;
	private String name;
	private long begin;
	private long fetch;
	private int concurrency;
	private boolean expand;
	private Range[] ranges;
	/**
	 * An ever-increasing call counter that chooses the first slot getSeq tries.
	 */
	private AtomicInteger cnum = new AtomicInteger();
	
	private String querySql;
	private String createSql;
	private String updateSql;
	
	public DataSource getDataSource() {
		return dataSource;
	}
	
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getBegin() {
		return begin;
	}

	public void setBegin(long begin) {
		this.begin = begin;
	}

	public long getFetch() {
		return fetch;
	}

	public void setFetch(long fetch) {
		this.fetch = fetch;
	}

	public int getConcurrency() {
		return concurrency;
	}

	public void setConcurrency(int concurrency) {
		this.concurrency = concurrency;
	}

	public boolean isExpand() {
		return expand;
	}

	public void setExpand(boolean expand) {
		this.expand = expand;
	}
	
	public void init() {
		log.info("OrderCodeBean initializing");
		if (begin < 0) {
			throw new IllegalArgumentException("begin must >= 0");
		}
		if (fetch <= 0) {
			throw new IllegalArgumentException("fetch must > 0");
		}
		if (concurrency <= 0) {
			concurrency = 1;
		}
		// The table name is concatenated into the SQL, while the row name and values are bound as
		// parameters. "for update" locks the row until commit, so concurrent fetchers take
		// disjoint blocks.
		querySql = "select current from " + tableName + " where name = ? for update";
		createSql = "insert into " + tableName + " (name, current) values (?, ?)";
		updateSql = "update " + tableName + " set current = ? where name = ? and current = ?";
		
		ranges = new Range[concurrency];
		for (int i = 0; i < concurrency; i++) {
			ranges[i] = new Range();
			
			// The refill is bracketed by beginUpdate/endUpdate because doUpdate requires the
			// updating flag. Example: begin 1000, fetch 100, no row yet: slot 0 gets 1000..1099
			// and the row stores 1100; slot 1 then reads 1100, gets 1100..1199 and stores 1200.
			ranges[i].beginUpdate();
			try {
				updateRange(ranges[i], i);
			} finally {
				ranges[i].endUpdate();
			}
		}
		
		log.info("OrderCodeBean initialized");
	}
	
	
	/**
	 * Used only when the row is missing: it inserts begin+size as the next free value and gives
	 * the range [begin, begin+size).
	 */
	private boolean createRangeFromDatabase(final Connection conn, final Range range, long begin, final long size) throws SQLException {
		final long end = begin + size;
		PreparedStatement ps = conn.prepareStatement(createSql);
		try {
			ps.setString(1, name);
			ps.setLong(2, end);
			if (ps.executeUpdate() != 1) {
				throw new ConcurrentModificationException("this should not happen");
			}
		} finally {
			try {ps.close();} catch (SQLException e) {log.error("Can't close prepared statement(create)", e);}
		}
		range.doUpdate(begin, end);
		return true;
	}
	
	/**
	 * The begin argument is replaced by the row's current value. Returns false without writing
	 * when no row exists, so the caller inserts one.
	 */
	private boolean getRangeFromDatabase(final Connection conn, final Range range, long begin, final long size) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(querySql);
		long end;
		try {
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
			try {
				if (rs.next()) {
					begin = rs.getLong(1);
				} else {
					return false;
				}
				end = begin + size;
			} finally {
				try {rs.close();} catch (SQLException e) {log.error("Can't close result set(query)", e);}
			}
		} finally {
			try {ps.close();} catch (SQLException e) {log.error("Can't close prepared statement(query)", e);}
		}
		
		// The current = ? condition checks that the row still holds the value read. Any count
		// other than one row raises ConcurrentModificationException, which updateRange rolls back.
		ps = conn.prepareStatement(updateSql);
		try {
			ps.setLong(1, end);
			ps.setString(2, name);
			ps.setLong(3, begin);
			if (ps.executeUpdate() != 1) {
				throw new ConcurrentModificationException("this should not happen");
			}
		} finally {
			try {ps.close();} catch (SQLException e) {log.error("Can't close prepared statement(update)", e);}
		}
		range.doUpdate(begin, end);
		return true;
	}
	
	private void updateRange(Range range, int rid) {
		Connection conn = null;
		try {
			final long beginTime = System.currentTimeMillis();
			log.info("Range {} used up, fetch", rid);
			conn = this.dataSource.getConnection();
			// Auto-commit is turned off so the locking select and the update commit together.
			if (conn.getAutoCommit()) {
				conn.setAutoCommit(false);
			}
			if (!getRangeFromDatabase(conn, range, begin, fetch)) {
				log.debug("First fetch for range {}, create entry on database", rid);
				createRangeFromDatabase(conn, range, begin, fetch);
			}
			conn.commit();
			log.info("Range {} fetched in {}ms", rid, System.currentTimeMillis() - beginTime);
		} catch (Throwable e) {
			try {
				if (conn != null) conn.rollback(); 
			} catch (Throwable ex) {
				log.error("Can't rollback database connection", ex);
			}
			throw new OrderCodeException(e);
		} finally {
			try {
				if (conn != null) conn.close(); 
			} catch (SQLException e) {
				log.error("Can't close database connection", e);
			}
		}
	}
	
	public long getSeq() {
		// Each slot gets up to two tries; for example, concurrency 3 allows 6 passes starting at
		// the rotated slot.
		int retry = concurrency * 2;
		long result = -1;
		// Masking keeps the index non-negative after the counter wraps past Integer.MAX_VALUE.
		int rid = (cnum.getAndIncrement() & 0x7fffffff) % concurrency;
		while (retry-- > 0) {
			final Range r = ranges[rid];
			if (retry == 0 || !r.isUpdating()) { //skip ranges being updated, except on the last retry
				try {
					// The refill runs while holding the range's monitor. Threads that reach this
					// slot during a fetch either wait here or, if they saw the updating flag
					// first, move on.
					synchronized (r) {
						result = r.getCurrent();
						if (result < 0) {
							r.beginUpdate();
							try {
								updateRange(r, rid);
							} finally {
								r.endUpdate();
							}
							result = r.getCurrent();
						}
					}
					if (result >= 0) {
						return result;
					}
				} catch (Exception e) {
					// Errors are logged and the next slot is tried; only the last pass rethrows.
					if (retry <= 0) {
						throw new OrderCodeException(e);
					} else {
						log.error("Exception occored getting range from rid={}", rid, e);
					}
				}
			} else {
				log.debug("Skipping updating range rid={}", rid);
			}
			rid = (rid + 1) % concurrency;
		}
		throw new OrderCodeException();
	}
	
	public String getSeqString(int length) {
		return getSeqString("", length);
	}
	
	public String getSeqString(String prefix, int length) {
		if (prefix == null) {
			prefix = "";
		}
		String sseq = String.valueOf(getSeq());
		
		// Zeros go between prefix and number: prefix "A", length 6 and seq 42 give "A00042". When
		// prefix and number exceed the length, expand keeps the longer string unpadded; otherwise
		// the call fails.
		int padlen = length - prefix.length() - sseq.length();
		if (padlen < 0) {
			if (expand) {
				padlen = 0;
			} else {
				throw new IllegalArgumentException("");
			}
		}
		
		StringBuilder sb = new StringBuilder(padlen + prefix.length() + sseq.length());
		sb.append(prefix);
		for (int i = 0; i < padlen; i++) {
			sb.append("0");
		}
		sb.append(sseq);
		return sb.toString();
	}
}
