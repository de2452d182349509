/*
 * Prints the Base64 encoding of a fixed string literal to standard output.
 */
package com.pelroza.reports.helper;

import com.nimbusds.jose.util.Base64;

public class Main {

	public static void main(String[] args) throws Exception {
		System.out.println(Base64.encode("YOUR_SECRET_HERE"));
	}

}
