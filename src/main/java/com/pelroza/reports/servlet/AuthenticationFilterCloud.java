/*
 * Authenticates each Atlassian Connect request to the cloud app and decides whether the tenant's
 * license or trial still allows access. It reads the Connect context from the request, decodes the
 * JWT, and looks up the tenant by the JWT issuer plus the add-on key. The license check and
 * setDatesAndFlags decide whether to proceed; if so, the user is found or created, logged in, and
 * put on the request with the trial flags. Any exception, including the not-logged-in and
 * license-expired ones thrown here, becomes an error page and the chain is not called.
 */
package com.pelroza.reports.servlet;

import com.pelroza.reports.connect.AtlassianConnectContextParams;
import com.pelroza.reports.connect.ConnectUtils;
import com.pelroza.reports.connect.JWT;
import com.pelroza.reports.connect.JWTHandler;
import com.pelroza.reports.exception.ExceptionHandler;
import com.pelroza.reports.exception.LicenseExpiredException;
import com.pelroza.reports.exception.UserNotLoggedInException;
import com.pelroza.reports.helper.DateUtils;
import com.pelroza.reports.persistence.AioTenant;
import com.pelroza.reports.persistence.AioUser;
import com.pelroza.reports.persistence.PersistenceService;
import com.pelroza.reports.persistence.TenantPersistenceService;
import com.pelroza.reports.persistence.UserPersistenceService;

import java.io.IOException;
import java.util.Date;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class AuthenticationFilterCloud implements Filter {

	/**
	 * One handler instance decodes the JWT for every request this filter sees.
	 */
	private JWTHandler jwtHandler = new JWTHandler();

	private TenantPersistenceService tenantService;
	private ViewRenderer viewRenderer;
	private UserPersistenceService userService;

	static Logger logger = Logger.getLogger(AuthenticationFilterCloud.class);

	public AuthenticationFilterCloud() throws Exception {
		// The cloud persistence instance is created before the tenant and user services are
		// constructed.
		PersistenceService.createCloudInstance();
		tenantService = new TenantPersistenceService();
		userService = new UserPersistenceService();
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		try {
			// Cloud rendering is built with a null template renderer.
			viewRenderer = new ViewRenderer(PlatformTypeEnum.CLOUD, null);
		} catch (Exception e) {
			throw new ServletException(e);
		}

	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		try {
			AioUser loggedInUser = null;

			AtlassianConnectContextParams contextParams = ConnectUtils.extractAtlassianParamsFromRequest((HttpServletRequest) request);

			JWT jwt = jwtHandler.toObject(contextParams.getJwt());

			// A token without a user is rejected before any tenant lookup or write happens.
			if (jwt.getUser() == null) {
				throw new UserNotLoggedInException(contextParams.getAok());
			}

			// Appending an empty string turns the add-on key into a String, so a null key becomes
			// the text "null".
			AioTenant tenant = tenantService.findByClientKeyAndAddOnKey(jwt.getIss(), contextParams.getAok() + "");

			// The license flag is computed first because setDatesAndFlags needs it to choose
			// between the licensed path and the trial path.
			boolean active = isLicenseActive(tenant, contextParams);

			boolean proceed = setDatesAndFlags(tenant, contextParams, active);

			if (!proceed) {
				throw new LicenseExpiredException(contextParams.getAok());
			}

			// Users are looked up per tenant, so the same user key under two tenants gives two
			// separate records.
			loggedInUser = userService.findByUserkeyAndTenant(jwt.getUser().getUserKey(), tenant);

			if (loggedInUser == null) {
				loggedInUser = userService.createUserForCloud(jwt.getUser(), tenant, contextParams.getTz(), contextParams.getLoc());
			}

			// login returns the user object that is put on the request, which replaces the found
			// or created one.
			loggedInUser = userService.login(loggedInUser, jwt.getUser(), contextParams.getTz());

			request.setAttribute("loggedInUser", loggedInUser);
			// These attributes are read back by ContextBuilder for the cloud view.
			request.setAttribute("showTrialMessage", contextParams.isShowTrialMessage());
			request.setAttribute("trialExpirationDays", contextParams.getTrialExpirationDays());
			chain.doFilter(request, response);
		} catch (Exception e) {
			ExceptionHandler.showErrorPage(e, viewRenderer, (HttpServletRequest) request, (HttpServletResponse) response);
		}
	}

	@Override
	public void destroy() {
	}

	/**
	 * Updates the tenant's usage, license and trial fields, saves the tenant, and returns whether
	 * access is allowed. A fresh trial end is always now plus 11 days. If the license is active
	 * and the tenant is flagged active, access is allowed and the trial end only moves forward. If
	 * the license is active but the tenant flag is false, a mismatch is recorded and the trial
	 * rules apply. Without a stored trial end, a new 11-day trial starts; with a future end,
	 * access continues; with a past end, access is refused.
	 */
	private boolean setDatesAndFlags(AioTenant tenant, AtlassianConnectContextParams contextParams, boolean active) throws Exception {
		boolean proceed = active;
		tenant.setLastUseDate(new Date());
		tenant.setLicense(contextParams.getLic());
		// The message flag is reset on every call, so it only shows when the trial branch below
		// sets it again.
		contextParams.setShowTrialMessage(false);
		Date newTrialEnd = DateUtils.addDays(new Date(), 11);
		boolean licenseMismatch = false;

		if (active) {
			proceed = tenant.getLicenseActive();
			if (!proceed) {
				licenseMismatch = true;
			}
		}

		// The trial start is stamped once, on the first request that finds it empty, and is never
		// changed afterwards.
		if (tenant.getTrialStarted() == null) {
			tenant.setTrialStarted(new Date());
		}

		if (proceed) {
			// For example, with a stored end 30 days ahead, now plus 11 is not after it, so the
			// later date is kept.
			if (tenant.getTrialEnd() == null || newTrialEnd.after(tenant.getTrialEnd())) {
				tenant.setTrialEnd(newTrialEnd);
			}
		} else {
			// A tenant with no license and no stored trial end gets an 11-day trial and is let in
			// on this request.
			if (tenant.getTrialEnd() == null) {
				tenant.setTrialEnd(newTrialEnd);
				proceed = true;
			} else {
				if (tenant.getTrialEnd().after(new Date())) {
					contextParams.setTrialExpirationDays(tenant.getTrialEnd());

					// For example, a trial end that yields 10 or fewer days shows the trial
					// message, while one that yields 20 does not.
					if (contextParams.getTrialExpirationDays() <= 10) {
						contextParams.setShowTrialMessage(true);
					}

					proceed = true;
				} else {
					proceed = false;
				}
			}
		}

		if (proceed) {
			// Only allowed requests update this date, whereas lastUseDate is stamped on refused
			// ones too.
			tenant.setLastAllowedDate(new Date());
		}

		tenant.setLicenseMismatch(licenseMismatch);

		// The tenant is saved whether or not access is allowed.
		tenantService.save(tenant);

		return proceed;
	}

	private boolean isLicenseActive(AioTenant tenant, AtlassianConnectContextParams contextParams) throws Exception {
		// The tenant argument plays no part in the result: a value of "active" in any letter case
		// gives true, and a null license gives false.
		return "active".equalsIgnoreCase(contextParams.getLic());
	}
}
