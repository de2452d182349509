/*
 * Spring service that reads and checks compact JWS tokens with the Nimbus library. toObject parses
 * a token and binds its payload to JWT through one shared Jackson ObjectMapper. validate checks
 * the token's HMAC signature against a shared secret. toObject performs no signature check; only
 * validate does.
 */
package com.pelroza.reports.connect;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.MACVerifier;

import java.io.IOException;
import java.text.ParseException;

import net.minidev.json.JSONObject;

import org.springframework.stereotype.Service;

@Service
public class JWTHandler {
	ObjectMapper mapper = new ObjectMapper();
	
	/**
	 * The payload is turned into a JSON string so Jackson can bind it. A malformed token raises
	 * ParseException from JWSObject.parse.
	 */
	public JWT toObject(String jwt) throws JsonParseException, JsonMappingException, IOException, ParseException {

		JWSObject jwsObject = JWSObject.parse(jwt);
		JSONObject jsonPayload = jwsObject.getPayload().toJSONObject();
		return mapper.readValue(jsonPayload.toString(), JWT.class);
	}
	
	
	public boolean validate(String jwt, String sharedSecret) throws ParseException, JOSEException {

		
        // The verifier is built from the shared secret before parsing, so a secret the verifier
        // rejects fails before the token is read.
        JWSVerifier verifier = new MACVerifier(sharedSecret);
        JWSObject jwsObject = JWSObject.parse(jwt);
        // Returns false on a signature mismatch instead of throwing.
        if (!jwsObject.verify(verifier)) {
            return false;
        }
        	return true;
	}

}
