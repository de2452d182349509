/*
 * Plain holder for a token, verifier and secret string.
 */
package com.pelroza.reports.service;

public class TokenSecretVerifierHolder {

    public String token;
    public String verifier;
    public String secret;

}
