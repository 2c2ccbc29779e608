/*
 * Manages API tokens and records revocation as separate RevokedApiToken entries rather than by
 * changing the token itself. addToken wraps a JWT that was already issued elsewhere. It stores a
 * copy with the raw token blanked plus its SHA-256 Base64 hash, and returns the full token to the
 * caller. Revocation is checked two ways: isTokenRevoked matches by that hash, while
 * getTokensForUser and cleanUpTokens match by token ID, so revokeToken fills in both on each
 * revocation record. cleanUpTokens deletes expired tokens together with the revocation entries
 * that point at them.
 */
package com.misario.pki.certman.service;

import com.misario.pki.certman.model.users.ApiToken;
import com.misario.pki.certman.model.users.CertManUser;
import com.misario.pki.certman.model.users.RevokedApiToken;
import com.misario.pki.certman.repositories.ApiTokenRepository;
import com.misario.pki.certman.repositories.RevokedApiTokenRepository;
import com.misario.pki.certman.security.Crypto;
import com.misario.pki.certman.utils.KLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

@Service
public class ApiTokenService {

    @Autowired
    ApiTokenRepository apiTokenRepository;

    @Autowired
    RevokedApiTokenRepository revokedApiTokenRepository;

    public ApiToken saveToken(ApiToken apiToken) throws Exception {
        return apiTokenRepository.save(apiToken);
    }

    /**
     * Keeps only the user's tokens whose expiry is still in the future and that no revocation
     * record points at by ID. All revocation records are loaded once and scanned for each token,
     * and an empty array comes back when nothing qualifies.
     */
    public ApiToken[] getTokensForUser(String id) {
        ApiToken[] allTokens = apiTokenRepository.findAllByUserId(id);
        List<RevokedApiToken> revokedTokens = revokedApiTokenRepository.findAll();
        ArrayList<ApiToken> validTokens = new ArrayList<>();
        for (ApiToken apiToken : allTokens) {
            // only get non-expired tokens
            if (apiToken.getExpiry().after(new Date())) {
                // Matching uses revokedTokenId, not the hash, so a revocation record without an ID
                // never hides a token here.
                boolean revoked = revokedTokens != null && revokedTokens.stream().anyMatch(revokedToken -> revokedToken.getRevokedTokenId() != null && revokedToken.getRevokedTokenId().equals(apiToken.getId()));
                if (!revoked) {
                    validTokens.add(apiToken);
                }
            }
        }
        return validTokens.toArray(new ApiToken[validTokens.size()]);
    }

    public void revokeToken(String id) {
        // An unknown ID gives a 404; a known one gets a new revocation record each time this is
        // called.
        Optional<ApiToken> token = apiTokenRepository.findById(id);
        if (!token.isPresent()) {
            throw new ResponseStatusException(
                    HttpStatus.NOT_FOUND, "A token with ID " + id + " was not found");
        }

        RevokedApiToken revoked = new RevokedApiToken();
        // The hash is copied so that isTokenRevoked(String) can recognise the presented JWT, which
        // the stored token no longer holds.
        revoked.setTokenHash(token.get().getTokenHash());
        revoked.setRevokeTime(new Date());
        revoked.setRevokedTokenId(id);
        revokedApiTokenRepository.save(revoked);
        KLogger.Write("Token with name '" + token.get().getName() + "' was revoked.",KLogger.LOG_LEVEL_INFO);
    }

    /**
     * A name can be reused only if every existing token with that name is revoked by hash. For
     * example, two tokens named "ci" where only one is revoked makes this throw. An expired but
     * unrevoked token also blocks the name until cleanUpTokens deletes it.
     */
    public ApiToken addToken(CertManUser user, String tokenName, String jwtToken, Date jwtTokenExpiry) throws Exception {
        ApiToken[] existingTokensWithSameName = apiTokenRepository.findAllByName(tokenName);
        if (existingTokensWithSameName.length > 0) {
            boolean allRevoked = true;
            for (ApiToken t: existingTokensWithSameName) {
                if (!isTokenRevoked(t)) {
                    allRevoked = false;
                }
            }
            if (!allRevoked) {
                throw new Exception("Token with name '" + tokenName + "' already exists. Please choose a different token name.");
            }
        }
        ApiToken returnToken = new ApiToken();
        returnToken.setExpiry(jwtTokenExpiry);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The expiry is kept as both a Date and a formatted string, using the JVM's default time
        // zone.
        returnToken.setExpiryStr(format.format(returnToken.getExpiry()));
        returnToken.setUsername(user.getUsername());
        returnToken.setUserId(user.getId());
        returnToken.setName(tokenName);
        returnToken.setToken(jwtToken);
        returnToken.setCreatedOn(new Date());
        returnToken.setCreatedOnStr(format.format(returnToken.getCreatedOn()));
        // This hash is the only form of the JWT that ends up stored, and it is the lookup key for
        // revocation checks.
        returnToken.setTokenHash(Crypto.HashSha256StringToBase64(jwtToken));

        KLogger.Write("API token '" + returnToken.getName() + "' for user '" + returnToken.getUsername() + "' was created with an expiry of " + returnToken.getExpiry(),KLogger.LOG_LEVEL_INFO);

        // The saved record is a separate ApiToken with its token set to empty. The returned object
        // still carries the JWT, so this return value is the only place the caller can obtain it.
        ApiToken tokenToSave = new ApiToken(returnToken);
        tokenToSave.setToken("");
        saveToken(tokenToSave); // dont store the actual token in the database

        return returnToken;
    }

    public boolean isTokenRevoked(ApiToken token) {
        Optional<RevokedApiToken> revokedTokens = revokedApiTokenRepository.findByTokenHash(token.getTokenHash());
        return revokedTokens.isPresent();
    }

    /**
     * The presented JWT is hashed and looked up. Any failure in hashing or lookup counts as
     * revoked, so errors reject the token rather than accept it.
     */
    public boolean isTokenRevoked(String jwtToken) {
        try {
            String jwtTokenHash = Crypto.HashSha256StringToBase64(jwtToken);
            Optional<RevokedApiToken> revokedTokens = revokedApiTokenRepository.findByTokenHash(jwtTokenHash);
            return revokedTokens.isPresent();
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Tokens whose expiry is before now are deleted, along with revocation records whose
     * revokedTokenId equals the deleted token's ID. Revocation records for tokens that have not
     * yet expired are kept.
     */
    public void cleanUpTokens() {
        KLogger.WriteTextLog("Running Clean up API tokens...", KLogger.LOG_LEVEL_DEBUG);

        List<ApiToken> allTokens = apiTokenRepository.findAll();
        List<RevokedApiToken> revokedTokens = revokedApiTokenRepository.findAll();

        ArrayList<ApiToken> tokensToDelete = new ArrayList<>();
        for (ApiToken apiToken : allTokens) {
            if (apiToken.getExpiry().before(new Date())) {
                //expired, delete
                apiTokenRepository.delete(apiToken);
                // revoked delete also:
                for (RevokedApiToken revokedToken: revokedTokens) {
                    // Tokens with a null ID are never matched to a revocation record.
                    if (apiToken.getId() != null && apiToken.getId().equals(revokedToken.getRevokedTokenId())) {
                        // delete it
                        revokedApiTokenRepository.delete(revokedToken);
                    }
                }
            }
        }
    }
}
