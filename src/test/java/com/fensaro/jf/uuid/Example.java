/*
 * Prints codes from OrderCode for two type values, creates the order_code table in an in-memory H2
 * database, then sets up an OrderCodeBean over it and prints plain and prefixed sequence numbers.
 */
package com.fensaro.jf.uuid;

import java.io.InputStream;
import java.sql.Connection;
import java.util.Scanner;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Plays the library's caller: prints order codes, then sequence numbers from an in-memory H2
 * database.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		for (int type : new int[] {1, 42}) {
			for (int i = 0; i < 3; i++) {
				System.out.println("code type " + type + ": " + OrderCode.getCode(type));
			}
		}
		System.out.println("as BigInteger: " + OrderCode.getCodeAsBigInteger(1));

		JdbcDataSource dataSource = new JdbcDataSource();
		// With DB_CLOSE_DELAY=-1, H2 keeps the in-memory database alive after the setup connection
		// closes, so the bean still finds the table.
		dataSource.setURL("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
		try (InputStream in = Example.class.getResourceAsStream("/order_code.sql");
				Connection conn = dataSource.getConnection()) {
			// The "\A" delimiter makes the whole script one token, so it runs as a single execute
			// call.
			conn.createStatement().execute(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}

		OrderCodeBean bean = new OrderCodeBean();
		bean.setDataSource(dataSource);
		bean.setTableName("order_code");
		bean.setName("invoice");
		bean.setBegin(1000);
		bean.setFetch(3);
		bean.setConcurrency(2);
		// All settings must be in place before init, which the getSeq calls rely on.
		bean.init();
		for (int i = 0; i < 4; i++) {
			System.out.println("seq: " + bean.getSeq());
		}
		for (int i = 0; i < 4; i++) {
			System.out.println("seq string: " + bean.getSeqString("INV", 10));
		}
	}
}
