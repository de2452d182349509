/*
 * Runs Main.main with standard output redirected into a buffer and checks that the single printed
 * line equals the Base64 encoding of a fixed literal's UTF-8 bytes.
 */
package com.pelroza.reports.helper;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

public class MainTest {

	@Test
	public void printsTheBase64OfItsLiteral() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			Main.main(new String[0]);
		} finally {
			// Restoring the original stream in finally means a failure inside main can't leave
			// later tests writing into this buffer.
			System.setOut(out);
		}
		String expected = Base64.getEncoder().encodeToString("YOUR_SECRET_HERE".getBytes(StandardCharsets.UTF_8));
		assertEquals(expected, buffer.toString("UTF-8").trim());
	}
}
