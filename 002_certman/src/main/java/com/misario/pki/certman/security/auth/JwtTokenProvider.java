/*
 * Issues and checks HS512-signed JWTs for two kinds of session, interactive user logins and API
 * keys, told apart by the issuer claim. User tokens are also stored in the tokens repository with
 * a sliding inactivity expiry, and each successful authentication pushes that expiry forward. API
 * tokens live only in the JWT and are checked against a revocation list. The filter calls
 * resolveToken, then validateToken for signature and JWT expiry, then getAuthentication for user,
 * account state, IP allow-list and type-specific checks, which returns null rather than throwing
 * when it rejects a request.
 */
package com.misario.pki.certman.security.auth;

import com.misario.pki.certman.CertManException;
import com.misario.pki.certman.model.users.CertManUser;
import com.misario.pki.certman.model.users.UserToken;
import com.misario.pki.certman.repositories.LocalUserRepository;
import com.misario.pki.certman.repositories.TokensRepository;
import com.misario.pki.certman.service.ApiTokenService;
import com.misario.pki.certman.service.TeamsService;
import com.misario.pki.certman.utils.CmSettings;
import com.misario.pki.certman.utils.DataUtils;
import com.misario.pki.certman.utils.KLogger;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.SignatureException;
import io.jsonwebtoken.UnsupportedJwtException;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Date;
import java.util.Optional;

import org.apache.commons.lang.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;

@Component
public class JwtTokenProvider {

    /**
     * Cached signing key: empty until first use, then filled once from CmSettings and reused for
     * every sign and parse.
     */
    private String secretKeyB64 = "";

    @Autowired
    LocalUserRepository userRepository;
    @Autowired
    private TokensRepository tokens;
    @Autowired
    private TeamsService teamsService;

    /**
     * These values are written into the issuer claim, and getTokenType and validateToken read them
     * back to tell login tokens from API tokens.
     */
    static final String TOKEN_TYPE_USER = "USER";
    static final String TOKEN_TYPE_API = "API";

    @Autowired
    private ApiTokenService apiTokenService;

    /**
     * Loads the key on the first call, or whenever the field is blank; a CertManException from
     * settings propagates to the caller.
     */
    public String getSecretKeyB64() throws CertManException {
        if (secretKeyB64 == null || secretKeyB64.length() == 0) {
            secretKeyB64 = CmSettings.GetClearJwtSecret();
        }

        return secretKeyB64;
    }

    /**
     * Sliding inactivity deadline for stored user tokens, separate from the JWT's own expiration
     * claim: now plus the configured inactive timeout, so 900 seconds gives a time 15 minutes
     * ahead.
     */
    private Date getTokenExpiry() {
        return DateUtils.addSeconds(new Date(), CmSettings.GetCurrentVersion().getApiKeyInactiveTimeoutSecs());
    }

    /**
     * The JWT expiry is set from the total lifetime, while the stored row gets the shorter
     * inactivity expiry, so a user token is accepted only while both limits hold.
     */
    public String createToken(String username, String ipAddress) throws CertManException {
        // Create the base user claim
        Claims claims = Jwts.claims().setSubject(username)
                .setIssuer(TOKEN_TYPE_USER)
                .setId(Long.toString(System.nanoTime()));

        // Dates
        long nowMillis = System.currentTimeMillis();
        Date now = new Date(nowMillis);
        // The lifetime is in seconds: 3600 becomes 3,600,000 ms added to now, giving one hour of
        // absolute validity.
        Date validity = new Date(now.getTime() + CmSettings.GetCurrentVersion().getApiKeyTotalLifetimeSecs()*1000);

        // Generate token
        String token = Jwts.builder()
                .setClaims(claims)
                .setIssuedAt(now)
                .setExpiration(validity)
                .signWith(SignatureAlgorithm.HS512, getSecretKeyB64())
                .compact();

        // Store this token in the database
        tokens.insert(new UserToken(token, getTokenExpiry(), username, ipAddress));

        return token;
    }


    /**
     * API tokens carry only the JWT expiry passed in, so 86400 seconds gives 24 hours. Nothing is
     * stored, so logout and the inactivity timeout do not apply to them.
     */
    public String createApiToken(String username, long secondsToExpiry) throws CertManException {
        // Create the base user claim
        Claims claims = Jwts.claims().setSubject(username)
                .setIssuer(TOKEN_TYPE_API)
                .setId(Long.toString(System.nanoTime()));

        // Dates
        long nowMillis = System.currentTimeMillis();
        Date now = new Date(nowMillis);
        Date validity = new Date(now.getTime()+ secondsToExpiry *1000);

        // Generate token
        String token = Jwts.builder()
                .setClaims(claims)
                .setIssuedAt(now)
                .setExpiration(validity)
                .signWith(SignatureAlgorithm.HS512, getSecretKeyB64())
                .compact();

        // Doesn't need storing. Just the revocation list. No expiring
        return token;
    }

    /**
     * Every rejection returns null, which the filter treats as no authentication for the request.
     */
    public Authentication getAuthentication(String token, HttpServletRequest req) throws CertManException {

        CertManUser user = null;
        try {
            // getUsername re-parses and verifies the token; a parse failure and an unknown user
            // both end in the catch below and return null.
            Optional<CertManUser> certManUser = userRepository.findByUsername(this.getUsername(token));
            if (!certManUser.isPresent()) {
                throw new UsernameNotFoundException("User not found");
            } else {
                user = certManUser.get();
            }
        } catch (Exception e) {
            KLogger.Write("Unable to authenticate the user as unable to get the username from the token provided", KLogger.LOG_LEVEL_INFO);

            return null;
        }

        // Check the account is enabled
        if (!user.isEnabled()) {
            KLogger.Write("User '" + user.getUsername() + "' failed to authenticate as the account is disabled", KLogger.LOG_LEVEL_INFO);

            return null;
        }

        // Now the generic token stuff
        try {
            // Compares the caller's remote address with the list teamsService returns for this
            // user; an exception from the check rejects the request.
            DataUtils.IpMatchesAllowedList(req.getRemoteAddr(), teamsService.getIpWhiteListForUser(user));
        } catch (Exception e) {
            KLogger.Write("User '" + user.getUsername() + "' token was good but IP address validation failed. " + e.getMessage(), KLogger.LOG_LEVEL_INFO);
            return null;
        }

        // API tokens skip the stored-row and inactivity checks below; their only extra test is
        // revocation.
        if (this.getTokenType(token).compareToIgnoreCase(TOKEN_TYPE_API) == 0) {
            UserDetails userDetails = user.getSpringUser();
            // First check specific to API is in the revoked list
            if (apiTokenService.isTokenRevoked(token)) {
                KLogger.Write("User '" + userDetails.getUsername() + "' failed to authenticate with API token as the token has been revoked", KLogger.LOG_LEVEL_INFO);
                return null;
            }
            return new UsernamePasswordAuthenticationToken(userDetails, "", userDetails.getAuthorities());
        }

        // User type....
        // See if the login has expired
        if (tokenHasExpiredForUser(token)) {
            // Reached when the stored row is missing or past its inactivity deadline. An expired
            // row has already been deleted by the check, so a later request cannot revive the
            // session.
            KLogger.Write("Token for user '" + user.getUsername() + "' has expired (user must hit API within the api timeout value for the JWT token to be accepted)", KLogger.LOG_LEVEL_INFO);

            return null;
        }

        // Now check that this user has a token held that matches the token provided
        Optional<UserToken> ut = tokens.findByTokenAndUsername(token, user.getUsername());
        // The lookup matches both token and username, so a token issued to a different user finds
        // no row here.
        if (!ut.isPresent()) {
            KLogger.Write("Token for user '" + user.getUsername() + "' validated but there was no token held in the database. Potential attack", KLogger.LOG_LEVEL_WARN);

            return null;
        }

        // There was a token held but does it match the token provided
        if (ut.get().getToken().compareToIgnoreCase(token) != 0) {
            // A mismatch under compareToIgnoreCase also deletes the stored row, which ends that
            // session.
            tokens.delete(ut.get());

            KLogger.Write("Token for user '" + user.getUsername() + "' validated but did not match the token held in the database. Potential attack", KLogger.LOG_LEVEL_WARN);

            return null;
        }

        // The token was good and has not expired. Lets update the users token expiry time

        updateTokenExpiry(token);

        // Reached only after every check has passed, with the stored deadline just moved to now
        // plus the inactive timeout.
        UserDetails userDetails = user.getSpringUser();

        return new UsernamePasswordAuthenticationToken(userDetails, "", userDetails.getAuthorities());
    }

    /**
     * Removes only the stored row. The JWT stays signed and unexpired, but getAuthentication then
     * rejects it because tokenHasExpiredForUser finds no row.
     */
    public void logoutSession(String token) {
        tokens.deleteByToken(token);
    }

    /**
     * Deletes every stored token for the user, so all of that user's login sessions fail their
     * next check; API tokens are not stored and are unaffected.
     */
    public void logoutEverywhere(String username) {
        tokens.deleteUserTokenByUsername(username);
    }

    /**
     * Does nothing when the token has no stored row.
     */
    public void updateTokenExpiry(String token) {
        Optional<UserToken> t = tokens.findByToken(token);
        if (t.isPresent()) {
            UserToken ut = t.get();
            ut.setExpiry(getTokenExpiry());
            tokens.save(ut);
        }
    }

    /**
     * A missing row counts as expired. An expired row is deleted as a side effect, so this is not
     * a pure query.
     */
    private boolean tokenHasExpiredForUser(String token) {
        Optional<UserToken> t = tokens.findByToken(token);
        if (t.isPresent()) {
            UserToken ut = t.get();
            Date expiry = ut.getExpiry();
            Date now = new Date();
            boolean expired = expiry.before(now);
            if (expired) {
                // User has expired, delete from the validTokens
                tokens.delete(ut);
            }
            return expired;
        } else {
            // No token held, treat as expired
            return true;
        }
    }

    /**
     * Parsing verifies the signature against the cached key; jjwt throws on a bad signature or an
     * expired token instead of returning.
     */
    public String getUsername(String token) throws CertManException {
        return Jwts.parser().setSigningKey(getSecretKeyB64()).parseClaimsJws(token).getBody().getSubject();
    }

    public String getTokenType(String token) throws CertManException {
        // A blank issuer falls back to USER, so tokens without one follow the stored-session path
        // in getAuthentication.
        String tokenType = Jwts.parser().setSigningKey(getSecretKeyB64()).parseClaimsJws(token).getBody().getIssuer();
        if (DataUtils.StrIsEmpty(tokenType)) {
            return TOKEN_TYPE_USER; // default
        }
        return tokenType;
    }

    /**
     * "Bearer abc" yields "abc" after dropping the 7-character prefix, and a bare "abc" is
     * returned as is. A missing header returns null and is logged unless the URI contains login or
     * error.
     */
    public String resolveToken(HttpServletRequest req) {
        String bearerToken = req.getHeader("Authorization");
        if (bearerToken != null) {
            if (bearerToken.startsWith("Bearer ")) {
                return bearerToken.substring(7, bearerToken.length());
            } else {
                return bearerToken;
            }
        } else {
            if (!req.getRequestURI().contains("login") && !req.getRequestURI().contains("error")) {
                String logMsg = "Request from " + req.getRemoteAddr() + " for " + req.getRequestURI() + " did not contain an auth token. Authentication failed";
                KLogger.Write(logMsg, KLogger.LOG_LEVEL_INFO);
            }
            return null;
        }
    }

    /**
     * Any parse failure returns the current time, so callers see an unreadable token as expiring
     * now.
     */
    public Date getExpiryFromToken(String token) {
        try {
            Jws<Claims> claims = Jwts.parser().setSigningKey(getSecretKeyB64()).parseClaimsJws(token);
            return claims.getBody().getExpiration();
        } catch (Exception e) {
            return new Date();
        }
    }

    /**
     * Returns true only when the signature checks out and the expiration claim lies in the future,
     * with each failure kind logged under its own reason. A token without an expiration claim ends
     * in the general catch and returns false.
     */
    public boolean validateToken(String token, HttpServletRequest req) throws CertManException {
        try {
            Jws<Claims> claims = Jwts.parser().setSigningKey(getSecretKeyB64()).parseClaimsJws(token);
            if (claims.getBody().getExpiration().before(new Date())) {
                logFailure("has expired", req);
                return false;
            } else {
                if (claims.getBody().getIssuer() != null && claims.getBody().getIssuer().compareToIgnoreCase(TOKEN_TYPE_API) ==0 ) {
                    KLogger.WriteTextLog("An API token for user: '" + claims.getBody().getSubject() + "' was used. Token is OK. Expires: " + claims.getBody().getExpiration(), KLogger.LOG_LEVEL_DEBUG);
                }
                return true;
            }
        } catch (SignatureException ex) {
            logFailure("has an invalid signature", req);
        } catch (MalformedJwtException ex) {
            logFailure("was not formed correctly", req);
        } catch (UnsupportedJwtException ex) {
            logFailure("is not supported", req);
        } catch (IllegalArgumentException ex) {
            logFailure("was empty", req);
        } catch (JwtException jwtEx) {
            logFailure("was empty", req);
        } catch (Exception generalEx) {
            logFailure("failed authentication (" + generalEx.getMessage() + ")", req);
        }

        return false;
    }

    /**
     * Logging is skipped for URIs containing login or error, which keeps expected unauthenticated
     * calls out of the log.
     */
    private void logFailure(String reason, HttpServletRequest req) {
        if (!req.getRequestURI().contains("login") && !req.getRequestURI().contains("error")) {
            String logMsg = "The auth token received from " + req.getRemoteAddr() + " for " + req.getRequestURI() + " " + reason + ". Authentication failed";
            KLogger.Write(logMsg, KLogger.LOG_LEVEL_INFO);
        }
    }
}
