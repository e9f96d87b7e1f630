/*
 * Builds 25-digit decimal order codes from a caller-given type, the date, a per-slot counter, a
 * node id and a second stamp, without any database. A static initializer fixes the five-digit node
 * id once, from uuidgen.properties or from a network address, and fails class loading if it finds
 * none. getCode picks one of eight AtomicLong slots by thread hash and advances it under that
 * slot's lock. It then writes the fields into a per-thread StringBuilder through a Formatter bound
 * to it; getCodeAsBigInteger parses the same string.
 */
package com.fensaro.jf.uuid;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * Generate non-repeating code for order
 * 
 * uuidgen.properties
 * <ul>
 * <li>nodeid.source: may be device name or id</li>
 * <li>ip.valid: valid ip addresses pattern(java regexp) </li>
 * </ul>
 *
 */
public class OrderCode {
	/**
	 * Pairs a reusable buffer with a Formatter that writes into it, so format calls and direct
	 * appends land in one string in call order.
	 */
	private static final class FormatterBuilder {
		private final StringBuilder builder = new StringBuilder(32); 
	    private final Formatter formatter = new Formatter(builder);
	}
	private static final ThreadLocal<FormatterBuilder> builderHolder = new ThreadLocal<FormatterBuilder>() {
		@Override
		protected FormatterBuilder initialValue() {
	        return new FormatterBuilder();
	    }
	};
	private static final ThreadLocal<SimpleDateFormat> sdfHolder = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyMMdd");
		}
	};
	private static final String nodeId;
	/**
	 * Eight counters, one per thread-hash slot. The high 32 bits hold a second stamp (the epoch
	 * second, so it doesn't wrap; the code shows it mod 100000) and the low bits hold a count.
	 */
	private static final AtomicLong[] seqs = new AtomicLong[8];
	
	static {
		for (int i = 0; i < seqs.length; i++) {
			// Each slot starts with the current epoch second in the high bits and a zero count, so
			// the first increment yields count 1.
			seqs[i] = new AtomicLong((System.currentTimeMillis() / 1000L) << 32);
		}
		try {
			int nid = -1;
			Properties props = new Properties();
			String forceEth = null;
			// The default pattern accepts host addresses beginning "10." or "192.".
			String validIpPattern = "1(0|92)\\..*";
			{
				InputStream is = null;
				try {
					is = OrderCode.class.getResourceAsStream("/uuidgen.properties");
					if (is != null) {
						props.load(is);
						forceEth = props.getProperty("nodeid.source");
						validIpPattern = props.getProperty("ip.valid", validIpPattern);
					}
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			// A nodeid.source value that parses as a non-negative integer becomes the node id
			// directly. A missing or non-numeric value throws NumberFormatException, which is
			// swallowed so the interface scan runs and treats the value as an interface name.
			if (nid < 0) {try {nid = Integer.parseInt(forceEth);} catch(RuntimeException e) {}} 
			if (nid < 0) {
				Pattern ipPattern = Pattern.compile(validIpPattern);
				Enumeration<NetworkInterface> interfaces =  NetworkInterface.getNetworkInterfaces();
				ArrayList<NetworkInterface> candidates = new ArrayList<NetworkInterface>();
				while (interfaces.hasMoreElements()) {
					NetworkInterface eth = interfaces.nextElement();
					String name = eth.getName();
					// Interfaces whose name starts with "lo" and those without addresses are
					// skipped; an interface named exactly as nodeid.source replaces all candidates
					// and ends the scan.
					if (name.startsWith("lo")) continue;
					if (eth.getInetAddresses().hasMoreElements()) {
						if (name.equals(forceEth)) {
							candidates.clear();
							candidates.add(eth);
							break;
						} else {
							candidates.add(eth);
						}
					}
				}
				
				interfaceLoop:
				for (NetworkInterface ni : candidates) {
					Enumeration<InetAddress> addresses = ni.getInetAddresses();
					while (addresses.hasMoreElements()) {
						InetAddress address = addresses.nextElement();
						String hostAddress = address.getHostAddress();
						if (ipPattern.matcher(hostAddress).matches()) {
							// Masking clears the sign bit, so the remainder lies in 0..99999 and
							// fits the five-digit field.
							nid = (address.hashCode() & 0x7fffffff) % 100000; 
							System.out.println("Choose address: " + hostAddress + " for nodeId: " + nid);
							break interfaceLoop;
						}
					}
				}
			}
			if (nid < 0) {
				throw new RuntimeException("Can't get node id");
			}
			nodeId = String.format("%05d", nid);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static String getCode(int type) {
		if (type < 0 || type > 99) {
			throw new IllegalArgumentException("Type must between [0-99]");
		}
		final long time = System.currentTimeMillis();
		final long currentSeconds = time / 1000L;
		// The low three bits of the thread's hash pick one of eight slots; this digit is also
		// written into the code, so codes from different slots with equal counts still differ.
		int tid = Thread.currentThread().hashCode() & 0x7;
		AtomicLong seqHolder = seqs[tid];
		int seq;
		long seconds;
		synchronized (seqHolder) {
			for(;;) {
				long seqPair = seqHolder.incrementAndGet();
				seconds = seqPair >>> 32;
				seq = (int) (seqPair & 0x7fffffffL);
				// The stamp is renewed only after more than 100 codes under it and only once the
				// clock has passed it. For example, stamp 500 at count 101 with current second 502
				// resets to 502<<32, and the next loop pass returns count 1; below 101 the old
				// stamp is kept even as time moves on.
				if (seq > 100 && currentSeconds > seconds) {
					seqHolder.set(currentSeconds << 32);
				} else {
					break;
				}
			}
		}
		// The count must fit six digits: 999999 splits into sh 9999 and sl 99.
		if (seq > 999999) {
			throw new RuntimeException("Too much concurrency");
		}
		int sh = seq / 100;
		int sl = seq % 100;
		
		final FormatterBuilder fb = builderHolder.get();
		final StringBuilder builder = fb.builder;
		final Formatter formatter = fb.formatter;
		// The buffer is reused per thread, so it must be emptied before each code.
		builder.setLength(0);
		
		// Layout is type(2) yyMMdd(6) sh(4) node(5) stamp(5) slot(1) sl(2), 25 digits in all; for
		// example, count 12345 gives sh 0123 and sl 45.
		formatter.format("%02d", type);
		builder.append(sdfHolder.get().format(new Date(time)));
		formatter.format("%04d", sh);
		builder.append(nodeId);
		formatter.format("%05d", seconds % 100000L);
		builder.append(tid);
		formatter.format("%02d", sl);
		
		return builder.toString();
	}
	
	/**
	 * A type below 10 has a leading zero, which the number drops, giving 24 digits.
	 */
	public static BigInteger getCodeAsBigInteger(int type) {
		return new BigInteger(getCode(type));
	}
}
