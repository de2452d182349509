/*
 * Builds the OAuth settings for a request from one of two sources. On HOSTED, build uses the first
 * stored tenant or creates one, calls generateKey when no key pair is stored and then reads the
 * pair back, copies the request's base URL and add-on key into the tenant and saves it, then picks
 * a callback path by add-on key. On any other platform the keys come from environment properties
 * and a fixed public key text, the base URL from the user's tenant, and the callback URL from the
 * request.
 */
package com.pelroza.reports.model;

import com.pelroza.reports.connect.ConnectUtils;
import com.pelroza.reports.helper.Constants;
import com.pelroza.reports.helper.HttpUtils;
import com.pelroza.reports.helper.Utils;
import com.pelroza.reports.persistence.AioKey;
import com.pelroza.reports.persistence.AioTenant;
import com.pelroza.reports.persistence.AioUser;
import com.pelroza.reports.persistence.KeyPersistenceService;
import com.pelroza.reports.persistence.TenantPersistenceService;
import com.pelroza.reports.servlet.PlatformTypeEnum;

import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.servlet.http.HttpServletRequest;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * This class builds the OAuth parameters from an HTTP request and various other settings.
 * 
 */
public class OAuthParams {
	/**
	 * Fields stay null when build skips them; outside HOSTED with a null request, addOnKey and
	 * callbackUrl are never set.
	 */
	String addOnKey;
	String consumerKey;
	String consumerPrivateKey;
	String baseUrl;
	AioUser user;
	String callbackUrl;
	String publicKey;

	/**
	 * Private so instances come only from build.
	 */
	private OAuthParams() {
	}

	public String getAddOnKey() {
		return addOnKey;
	}

	public void setAddOnKey(String addOnKey) {
		this.addOnKey = addOnKey;
	}

	public String getConsumerKey() {
		return consumerKey;
	}

	public void setConsumerKey(String consumerKey) {
		this.consumerKey = consumerKey;
	}

	public String getConsumerPrivateKey() {
		return consumerPrivateKey;
	}

	public void setConsumerPrivateKey(String consumerPrivateKey) {
		this.consumerPrivateKey = consumerPrivateKey;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public AioUser getUser() {
		return user;
	}

	public void setUser(AioUser user) {
		this.user = user;
	}

	public String getCallbackUrl() {
		return callbackUrl;
	}

	public void setCallbackUrl(String callbackUrl) {
		this.callbackUrl = callbackUrl;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	/**
	 * user must be non-null outside HOSTED, where its tenant is read; an action of "/rest" adds
	 * action=rest to the callback query.
	 */
	public static OAuthParams build(PlatformTypeEnum platformType, HttpServletRequest request, AioUser user, String action)
			throws Exception {
		OAuthParams oAuthParams = new OAuthParams();
		oAuthParams.setUser(user);
		if (PlatformTypeEnum.HOSTED.equals(platformType)) {
			TenantPersistenceService tps = new TenantPersistenceService();
			AioTenant t = null;
			// Only the first tenant is used; when none is stored, create makes a new one.
			AioTenant[] tenants = tps.findAll();
			if (tenants.length == 0) {
				t = tps.create();
			} else {
				t = tenants[0];
			}
			KeyPersistenceService keyPersistenceService = new KeyPersistenceService();
			// generateKey persists the pair, so getKey on the next line finds it on first use too.
			if (!keyPersistenceService.hasKey()) {
				oAuthParams.generateKey();
			}
			AioKey key = keyPersistenceService.getKey();
			String qs = "";
			if (request != null) {
				String requestBaseUrl = HttpUtils.getBaseUrl(request);
				// The request must carry an addOnKey attribute; a missing one makes toString throw
				// a NullPointerException.
				String addOnKey = request.getAttribute("addOnKey").toString();
				t.setBaseUrl(requestBaseUrl);
				t.setAddOnKey(addOnKey);
				// The saved entity replaces t, and the request values win over what the tenant
				// held.
				t = tps.save(t);
				qs = request.getQueryString() == null ? "" : request.getQueryString();
				// Example: query "a=1" becomes "a=1&action=rest"; no query string gives
				// "&action=rest".
				if ("/rest".equals(action)) {
					qs += "&action=rest";
				}
			}
			oAuthParams.setAddOnKey(t.getAddOnKey());
			oAuthParams.setBaseUrl(t.getBaseUrl());
			String oAuthCBU = "/plugins/servlet/aio-tb/view/oauth";
			if ("com.pelroza.reports".equals(t.getAddOnKey())) {
				oAuthCBU = "/plugins/servlet/aio/view/oauth";
			} else if ("com.pelroza.timesheets".equals(t.getAddOnKey())) {
				oAuthCBU = "/plugins/servlet/aio-ts/view/oauth";
			}
			// Example: add-on key com.pelroza.timesheets, base URL B and qs "x=1" give B +
			// "/plugins/servlet/aio-ts/view/oauth?x=1"; with a null request qs is empty and the
			// URL ends in a bare "?".
			oAuthParams.setCallbackUrl(new StringBuffer(t.getBaseUrl()).append(oAuthCBU).append("?").append(qs).toString());
			oAuthParams.setConsumerKey(Constants.addOnName(oAuthParams.getAddOnKey()));
			oAuthParams.setConsumerPrivateKey(key.getPrivateKey());
			oAuthParams.setPublicKey(key.getPublicKey());
		} else {
			String requestBaseUrl = null;
			if (request != null) {
				requestBaseUrl = HttpUtils.getBaseUrl(request);
			}
			// The variable name depends on the tenant's add-on key, while CONSUMER_PRIVATE_KEY
			// below is one property for every add-on key.
			String consumerKeyEnvVariableName = Utils.consumerKeyEnvVariableName(user.getTenant().getAddOnKey());
			oAuthParams.setConsumerKey(Utils.getEnvProperty(consumerKeyEnvVariableName));
			oAuthParams.setConsumerPrivateKey(Utils.getEnvProperty("CONSUMER_PRIVATE_KEY"));
			// Base URL comes from the stored tenant, while the callback below uses the request's
			// base URL.
			oAuthParams.setBaseUrl(user.getTenant().getBaseUrl());
			oAuthParams
					.setPublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA6VHbvCjXt6QUprqxOxxS2q/LGqpbdN+Sco0I7fp7PHFEYZwbXnUsRoyBkHE3S9IKLIIxDdQOHHYBSD8v5WKHS98AJ+OYLmWVz9fuYfKFDhO1zqxNRPGf1t48Gz2Bg+NKmvPwLBAMv1+3nQOBU9q9ZW3RdpyuRZ0FP2MYv4bnMJJeREbxlaLxvVpENXh4wugJzToNKlagraSSf9HxOdI09RR1r9tqVXuuu+jaVAOmsC8Atutxafy8L4yPeyU2aTkoyE9EEvyQSmw+25T3qMT9KyHHLTzk1cOXTsVUjd59R9WYtfOTh8aIMxykt4lUWptDujZycblikUQnzXU1mZQK1wIDAQAB");
			if (request != null) {
				// Add-on key is read from the request parameters, not from the tenant.
				oAuthParams.setAddOnKey(ConnectUtils.extractAtlassianParamsFromRequest(request).getAok());
				String qs = request.getQueryString() == null ? "" : request.getQueryString();
				if ("/rest".equals(action)) {
					qs += "&action=rest";
				}
				// One callback path for every add-on key, unlike the HOSTED branch.
				oAuthParams.setCallbackUrl(new StringBuffer(requestBaseUrl).append("/aio/view/oauth").append("?").append(qs).toString());
			}
		}
		return oAuthParams;
	}

	/**
	 * Generates a 2048-bit RSA key pair and persists both keys as base64 text without the PEM header and footer lines.
	 */
	public void generateKey() throws Exception {
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
		// RSA at 2048 bits; getEncoded gives PKCS#8 bytes for the private key and X.509
		// SubjectPublicKeyInfo bytes for the public key.
		keyGen.initialize(2048);
		final KeyPair pair = keyGen.generateKeyPair();
		final PrivateKey priv = pair.getPrivate();
		final PublicKey pub = pair.getPublic();
		PemObject po = new PemObject("Private Key", priv.getEncoded());
		StringWriter stringWriter = new StringWriter();
		PemWriter pemWriter = new PemWriter(stringWriter);
		pemWriter.writeObject(po);
		pemWriter.close();
		String privateKey = stringWriter.toString();
		// PemWriter writes a header line, base64 lines and a footer line: cutting at the first
		// "\n" drops the header, the first lastIndexOf drops the final line break and the second
		// drops the footer.
		privateKey = privateKey.substring(privateKey.indexOf("\n"));
		privateKey = privateKey.substring(0, privateKey.lastIndexOf("\n"));
		privateKey = privateKey.substring(0, privateKey.lastIndexOf("\n"));
		// Removing "\r" as well covers "\r\n" line separators, leaving one unbroken base64 string.
		privateKey = privateKey.replace("\n", "").replace("\r", "");

		po = new PemObject("Public Key", pub.getEncoded());
		stringWriter = new StringWriter();
		pemWriter = new PemWriter(stringWriter);
		pemWriter.writeObject(po);
		pemWriter.close();
		String publicKey = stringWriter.toString();
		publicKey = publicKey.substring(publicKey.indexOf("\n"));
		publicKey = publicKey.substring(0, publicKey.lastIndexOf("\n"));
		publicKey = publicKey.substring(0, publicKey.lastIndexOf("\n"));
		publicKey = publicKey.replace("\n", "").replace("\r", "");
		KeyPersistenceService keyPersistenceService = new KeyPersistenceService();
		// Each call stores a new pair; build calls it only when hasKey reports none.
		keyPersistenceService.create(privateKey, publicKey);
	}
}
