/*
 * Wraps a PKCS#11 module, driven through the JDK's PKCS#11 wrapper, as a KToken that generates
 * keys on the token, lists keys and certificates, signs, produces random bytes and encrypts with
 * AES. The properties constructor reads the library, slot and model settings and picks the
 * attribute templates for that model. It then loads the driver, opens a read-write session and
 * logs in. Every later call shares the one PKCS11 instance and the one session handle in
 * m_sessionId. Signing, random generation and AES encryption first call checkSessionOk, which can
 * reopen the session or reload the whole driver. Generated keys get random 20-byte CKA_ID values,
 * and KObjects carry them as hex so the keys can be found again by ID, label, key type and class.
 */
package com.misario.ezsign.tokens;

import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.KSigningException;
import com.misario.ezsign.KTokenException;
import com.misario.ezsign.log.KSigLog;
import com.misario.ezsign.tokens.objects.KKeyPair;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.tokens.pkcs11.KGenericTemplates;
import com.misario.ezsign.tokens.pkcs11.KSupportedHsm;
import com.misario.ezsign.utils.KAlgorithmUtils;
import com.misario.ezsign.utils.KConvert;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * Only the properties constructor connects to the token. An object built from a library path alone
 * needs loadDriver, then openSession(readOnly, slotIndex), then login(password), in that order,
 * before any token operation.
 */
public class KPkcs11Token extends KToken {
    /**
     * Path of the native PKCS#11 library handed to PKCS11.getInstance. Both constructors reject a
     * null or empty value before anything is loaded.
     */
    String m_pkcs11Lib;
    /**
     * Holds either an index into the list of slots with a token present, or -1 to use the first
     * slot that opens. It stays -1 after a search, so a reopen searches again.
     */
    long m_pkcs11Slot = 0;
    /**
     * The properties constructor overwrites this default with the raw property value, which is
     * null when the property is absent. The value is only passed to KSupportedHsm.getTemplates to
     * choose m_templates.
     */
    String m_pkcs11Model = "Generic";

    /**
     * Supplies every attribute template used for key generation, key and certificate searches and
     * attribute reads. Only the properties constructor assigns it.
     */
    KGenericTemplates m_templates = null;

    /**
     * Set by loadDriver. Every token call in this class goes through this instance, so loadDriver
     * must run before openSession, login or any key operation.
     */
    PKCS11 m_pkcs11 = null;
    /**
     * The value -1 means no session is open. closeSession resets it to -1, openSession returns
     * early while it is not -1, and login refuses to run while it is -1.
     */
    long m_sessionId = -1;

    /**
     * Maps a private key's hex CKA_ID string to its object handle so signing does not search the
     * token each time. openSession clears it on every call, including the reopen done by
     * checkSessionOk, so handles found before a reopen are looked up again.
     */
    HashMap<String, Long> m_privateKeyHandles = new HashMap<>();

    /**
     * AES block size in bytes, used by the PKCS#5 padding helpers and by getPaddedSize to size the
     * encryption output buffer.
     */
    final int PKCS5_BLOCK_LEN = 16;

    /**
     * Filled lazily by getSunECProvider and kept for the life of the object.
     */
    private Provider sunECprovider;


    /**
     * Property names are built as propStartStr() plus a suffix. The library and slot properties
     * are required, and the model and custom template class are optional. initialise runs last
     * because openSession reads m_pkcs11Slot and login reads the password set by the superclass.
     */
    public KPkcs11Token(Properties props, int channelNum, String masterPassword) throws KTokenException {
        super(props, channelNum, masterPassword);

        String propName = propStartStr() + "pkcs11.library";
        m_pkcs11Lib = props.getProperty(propName);
        if (m_pkcs11Lib == null || m_pkcs11Lib.length() == 0) {
            throw new KTokenException(propName + " - No PKCS#11 library has been specified.  This is required for a PKCS11 token.");
        }

        propName = propStartStr() + "pkcs11.slot";
        String slot = props.getProperty(propName);
        if (slot == null || slot.length() == 0) {
            throw new KTokenException(propName + " - No PKCS#11 Slot has been specified.  This is required for a PKCS11 token.");
        }
        // Integer.parseInt throws NumberFormatException rather than KTokenException for text that
        // is not a number. A value of -1 makes openSession search for the first slot that opens,
        // and any other value is an index into the list of slots that have a token present.
        m_pkcs11Slot = Integer.parseInt(slot);

        propName = propStartStr() + "pkcs11.model";
        m_pkcs11Model = props.getProperty(propName);

        propName = propStartStr() + "pkcs11.customTemplateClass";
        String className = props.getProperty(propName);

        // The model and class name may both be null here. getTemplates receives them unchanged and
        // decides which template set to return.
        m_templates = KSupportedHsm.getTemplates(m_pkcs11Model, className);

        initialise();
    }

    /**
     * Stores the library path and does nothing else. No driver is loaded and no session is opened,
     * m_templates stays null, and m_pkcs11Slot keeps its default of 0.
     */
    public KPkcs11Token(String p11Library) throws KTokenException {
        m_pkcs11Lib = p11Library;
        if (m_pkcs11Lib == null || m_pkcs11Lib.length() == 0) {
            throw new KTokenException("No PKCS#11 library has been specified.  This is required for a PKCS11 token.");
        }
    }


    /**
     * Closes the open session to the token
     */
    public void closeSession() {
        // The guard makes repeated calls harmless. Errors from C_CloseSession are swallowed and
        // the handle is reset anyway, so a session that has already died on the token does not
        // stop a later reopen.
        if (m_sessionId != -1) {
            try {
                m_pkcs11.C_CloseSession(m_sessionId);
            } catch (Exception ex) {
            }
            m_sessionId = -1;
        }
    }

    /**
     * closeSession must come first. Otherwise openSession would see the old handle and return
     * early without opening a new session.
     */
    public void reinitialise() throws KTokenException {
        closeSession();
        initialise();
    }

    /**
     * Only closes the session when the object is collected. It does not log out or finalize the
     * library.
     */
    @Override
    protected void finalize() throws java.lang.Throwable {
        super.finalize();
        closeSession();
    }

    /**
     * The order matters: openSession uses m_pkcs11, so the driver must be loaded first, and login
     * needs an open session. The session is opened read-write (false) so that key generation and
     * deletion can create and destroy objects.
     */
    private void initialise() throws KTokenException {
        loadDriver();
        openSession(false);
        login();
    }


    @Override
    public KKeyPair generateEcKeyPair(String curveName, String keyId) throws KEzSignException {

        try {
            KSigLog.LogDebug("PKCS#11 Token: Generating the EC key pair using curve " + curveName + "...");
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            // ECGenParameterSpec with a curve name the installed JCA providers do not know makes
            // init throw. getEncoded then gives the DER form of the named curve that goes into the
            // public key template.
            parameters.init(new ECGenParameterSpec(curveName));

            /* Create an entry in the token to hold the public key */
            byte[] pubKeyId = new byte[20];
            SecureRandom r = new SecureRandom();
            r.nextBytes(pubKeyId);
            CK_ATTRIBUTE[] publicKeyTemplate = m_templates.genEcPublicKeyTemplate(pubKeyId, parameters.getEncoded(), keyId);

            /* Create an entry in the token to hold the private key */
            byte[] privKeyId = new byte[20];
            r.nextBytes(privKeyId);
            // login() skips C_Login under module protection, and the private template receives
            // keyIsPrivate=false in that case and true otherwise.
            boolean keyIsPrivate = true;
            if (m_useModuleProtection) {
                keyIsPrivate = false;
            } else {
                keyIsPrivate = true;
            }
            CK_ATTRIBUTE[] privateKeyTemplate = m_templates.genEcPrivateKeyTemplate(privKeyId, keyIsPrivate, keyId);
            CK_MECHANISM mech = new CK_MECHANISM(PKCS11Constants.CKM_EC_KEY_PAIR_GEN);
            // C_GenerateKeyPair returns two handles: index 0 is the public key and index 1 the
            // private key, matching the order used to build the KKeyPair below.
            long[] keyHandles = m_pkcs11.C_GenerateKeyPair(m_sessionId, mech, publicKeyTemplate, privateKeyTemplate);

            // algorithm 2 = ECC
            KKeyPair kp = new KKeyPair(
                    new KObject(keyId, KObject.KObjectType.PUBLICKEY, KConvert.BytesToHexStr(pubKeyId), keyHandles[0], curveName, KAlgorithmUtils.ECDSA),
                    new KObject(keyId, KObject.KObjectType.PRIVATEKEY, KConvert.BytesToHexStr(privKeyId), keyHandles[1], curveName, KAlgorithmUtils.ECDSA));

            return kp;

        } catch (Exception e) {
            throw new KEzSignException("There was an error generating the EC key pair. " + e.getMessage());
        }

    }

    @Override
    public KKeyPair generateRsaKeyPair(int keySize, String keyId) throws KEzSignException {
        KSigLog.LogDebug("PKCS#11 Token: Generating the key pair of length " + keySize + " with ID " + keyId + "...");
        long keyType = PKCS11Constants.CKK_RSA;
        byte[] cka_id = new byte[20];
        SecureRandom r = new SecureRandom();
        r.nextBytes(cka_id);

        CK_ATTRIBUTE[] publicKeyTemplate = m_templates.genRsaPublicKeyTemplate(cka_id, keySize, keyId);

        boolean keyIsPrivate = true;
        if (m_useModuleProtection) {
            keyIsPrivate = false;
        } else {
            keyIsPrivate = true;
        }

        // The same module-protection rule as the EC path decides whether the private key is
        // created with keyIsPrivate true or false.
        CK_ATTRIBUTE[] privateKeyTemplate = m_templates.genRsaPrivateKeyTemplate(cka_id, keyIsPrivate, keyId);
        CK_MECHANISM mech = new CK_MECHANISM(PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN);

        try {
            long[] keyHandles = m_pkcs11.C_GenerateKeyPair(m_sessionId, mech, publicKeyTemplate, privateKeyTemplate);
            // algorithm 1 = RSA
            KKeyPair kp = new KKeyPair(
                    new KObject(keyId, KObject.KObjectType.PUBLICKEY, KConvert.BytesToHexStr(cka_id), keyHandles[0], KAlgorithmUtils.RSA),
                    new KObject(keyId, KObject.KObjectType.PRIVATEKEY, KConvert.BytesToHexStr(cka_id), keyHandles[1], KAlgorithmUtils.RSA));

            // The log line shows the label (objectId) and the hex CKA_ID (data) of each half,
            // which is what getKeyHandle later searches on.
            KSigLog.LogDebug("PKCS#11 Token: Key pair created OK. Private Key (Label: " + kp.getPrivate().objectId() + ", CKID: " + kp.getPrivate().data() + ") Public Key (Label: " + kp.getPublic().objectId() + ", CKID: " + kp.getPublic().data() + ")");

            return kp;

        } catch (Exception e2) {
            // Only the message is kept. The PKCS11Exception's type and error code are not carried
            // into the KEzSignException.
            throw new KEzSignException(e2.getMessage());
        }
    }

    @Override
    public KKeyPair generateMldsaKeyPair(int algorithmId, String keyId) throws KEzSignException {
        KSigLog.LogDebug("PKCS#11 Token: Generating the ML-DSA key pair with ID " + keyId + "...");
        long keyType = 74L;
        byte[] cka_id = new byte[20];
        SecureRandom r = new SecureRandom();
        r.nextBytes(cka_id);

        // ML-DSA parameter set: 1 = ML-DSA-44, 2 = ML-DSA-65, 3 = ML-DSA-87
        long mlDsaParams = 1L;
        // Any algorithmId other than MLDSA_65 or MLDSA_87 keeps parameter set 1. For example,
        // MLDSA_87 gives 3, MLDSA_65 gives 2, and MLDSA_44 or any other value gives 1.
        if (algorithmId == KAlgorithmUtils.MLDSA_65) {
            mlDsaParams = 2L;
        }
        if (algorithmId == KAlgorithmUtils.MLDSA_87) {
            mlDsaParams = 3L;
        }

        CK_ATTRIBUTE[] publicKeyTemplate = m_templates.genMlDsaPublicKeyTemplate(cka_id, mlDsaParams, keyId);

        boolean keyIsPrivate = true;
        if (m_useModuleProtection) {
            keyIsPrivate = false;
        } else {
            keyIsPrivate = true;
        }

        CK_ATTRIBUTE[] privateKeyTemplate = m_templates.genMlDsaPrivateKeyTemplate(cka_id, keyIsPrivate, keyId);
        CK_MECHANISM mech = new CK_MECHANISM(28L);

        try {
            long[] keyHandles = m_pkcs11.C_GenerateKeyPair(m_sessionId, mech, publicKeyTemplate, privateKeyTemplate);
            KKeyPair kp = new KKeyPair(
                    new KObject(keyId, KObject.KObjectType.PUBLICKEY, KConvert.BytesToHexStr(cka_id), keyHandles[0], algorithmId),
                    new KObject(keyId, KObject.KObjectType.PRIVATEKEY, KConvert.BytesToHexStr(cka_id), keyHandles[1], algorithmId));

            KSigLog.LogDebug("PKCS#11 Token: Key pair created OK. Private Key (Label: " + kp.getPrivate().objectId() + ", CKID: " + kp.getPrivate().data() + ") Public Key (Label: " + kp.getPublic().objectId() + ", CKID: " + kp.getPublic().data() + ")");

            return kp;

        } catch (Exception e2) {
            throw new KEzSignException(e2.getMessage());
        }
    }

    /**
     * Loads a PKCS#11 driver
     */
    public void loadDriver() throws KTokenException {
        // CKF_OS_LOCKING_OK tells the module it may use the operating system's locking primitives,
        // so calls can come from several threads.
        CK_C_INITIALIZE_ARGS initArgs = new CK_C_INITIALIZE_ARGS();
        initArgs.flags = (PKCS11Constants.CKF_OS_LOCKING_OK);

        try {
            KSigLog.LogDebug("PKCS#11 Token: Loading the PKCS#11 library: " + m_pkcs11Lib + "...");
            // The final false means C_Initialize is not skipped: the wrapper loads the library,
            // resolves C_GetFunctionList and initializes the module with initArgs. Any failure is
            // rethrown as a KTokenException naming the library path.
            m_pkcs11 = PKCS11.getInstance(m_pkcs11Lib, "C_GetFunctionList", initArgs, false);
        } catch (Exception e) {
            throw new KTokenException("PKCS#11 Token: There was an error loading the library: " + m_pkcs11Lib + " Details: " + e.getMessage());
        }
        KSigLog.LogDebug("PKCS#11 Token: Loaded PKCS#11 Driver " + m_pkcs11Lib + " OK");
    }

    /**
     * Logs in the user on the current session unless module protection is on, in which case no
     * C_Login is made. Error code 256 counts as success. Any other PKCS#11 code is turned into
     * readable text by getErrorCodeString.
     */
    private void login() throws KTokenException {
        if (m_sessionId == -1) {
            throw new KTokenException("PKCS#11 Token: Could not log into token as the session was not open");
        }
        try {
            if (m_useModuleProtection) {
                KSigLog.LogDebug("PKCS#11 Token: Using module protection - no password required.  No logon to the token is required");
            } else {
                KSigLog.LogDebug("PKCS#11 Token: Password provided, attempting logon...");
                // The PIN comes from m_password, which login(String) can replace before calling
                // this method.
                m_pkcs11.C_Login(m_sessionId, PKCS11Constants.CKU_USER, m_password.toCharArray());
                KSigLog.LogDebug("PKCS#11 Token: Logged on to Token");
            }
        } catch (PKCS11Exception pkcs11Ex) {
            // 256 = CKR_USER_ALREADY_LOGGED_IN
            if (pkcs11Ex.getErrorCode() == 256L) {
                KSigLog.LogDebug("PKCS#11 Token: User already logged in");
                return;
            } else {
                long code = pkcs11Ex.getErrorCode();
                // For example, code 160 gives "Unable to login to Token. The PIN/password was not
                // correct".
                throw new KTokenException("PKCS#11 Token: Unable to login to Token. " + getErrorCodeString(code));
            }
        } catch (Exception e) {
            throw new KTokenException("PKCS#11 Token: Failed to login to token: " + e.getMessage());
        }
    }

    /**
     * Logs into the token. 
     * Note that this must first be performed on an open session.
     * 
     * @param password The user password / pin to access the token
     * @throws com.misario.ezsign.KTokenException
     *          Will be thrown if the token could not be logged into
     */
    public void login(String password) throws KTokenException {
        // The session check is repeated here so that a bad call fails before the stored password
        // is changed.
        if (m_sessionId == -1) {
            throw new KTokenException("PKCS#11 Token: Could not log into token as the session was not open");
        }

        // A null argument keeps the password already stored. Any other value replaces it for this
        // login and for every later relogin done by checkSessionOk.
        if (password != null) {
            m_password = password;
        }

        login();
    }


    /**
     * C_GetSlotList(true) lists only slots with a token present. The returned array keeps that
     * order, so position i here is the slot that openSession opens when m_pkcs11Slot is i, as long
     * as the slot list has not changed in between.
     */
    public CK_SLOT_INFO[] getSlotList() throws Exception {
        long[] slots = m_pkcs11.C_GetSlotList(true);
        CK_SLOT_INFO[] slotInfos = new CK_SLOT_INFO[slots.length];
        int slotIndex = 0;
        for (long slotID : slots) {
            slotInfos[slotIndex] = m_pkcs11.C_GetSlotInfo(slotID);
            ++slotIndex;

        }
        return slotInfos;
    }

    /**
     * This simply returns the text for the varous CKR_XXX error codes to give a more meaningful message when a PKCS#11 exception occurs
     *
     * @param code The CKR_XXX code
     *
     * @return A string containing the error code name or text
     */
    private String getErrorCodeString(long code) {
        // Maps a CKR_ return code to a name or user-facing text for exception messages. Codes not
        // listed give "Error: " and the number, for example 999 gives "Error: 999".
        String errCode = "Error: " + code;

        // The long code is narrowed to int before the switch. CKR_VENDOR_DEFINED, 0x80000000 as a
        // long, becomes -2147483648 after the cast, which is why that case is written as a
        // negative number.
        switch ((int) code) {
            case -2147483648:
                errCode = "CKR_VENDOR_DEFINED";
                break;
            case 2:
                errCode = "CKR_HOST_MEMORY";
                break;
            case 3:
                errCode = "CKR_SLOT_ID_INVALID";
                break;
            case 5:
                errCode = "CKR_GENERAL_ERROR";
                break;
            case 6:
                errCode = "CKR_FUNCTION_FAILED";
                break;
            case 7:
                errCode = "CKR_ARGUMENTS_BAD";
                break;
            case 8:
                errCode = "CKR_NO_EVENT";
                break;
            case 9:
                errCode = "CKR_NEED_TO_CREATE_THREADS";
                break;
            case 10:
                errCode = "CKR_CANT_LOCK";
                break;
            case 16:
                errCode = "CKR_ATTRIBUTE_READ_ONLY";
                break;
            case 17:
                errCode = "CKR_ATTRIBUTE_SENSITIVE";
                break;
            case 18:
                errCode = "CKR_ATTRIBUTE_TYPE_INVALID";
                break;
            case 19:
                errCode = "CKR_ATTRIBUTE_VALUE_INVALID";
                break;
            case 32:
                errCode = "CKR_DATA_INVALID";
                break;
            case 33:
                errCode = "CKR_DATA_LEN_RANGE";
                break;
            case 48:
                errCode = "CKR_DEVICE_ERROR";
                break;
            case 49:
                errCode = "CKR_DEVICE_MEMORY";
                break;
            case 50:
                errCode = "CKR_DEVICE_REMOVED";
                break;
            case 64:
                errCode = "CKR_ENCRYPTED_DATA_INVALID";
                break;
            case 65:
                errCode = "CKR_ENCRYPTED_DATA_LEN_RANGE";
                break;
            case 80:
                errCode = "CKR_FUNCTION_CANCELED";
                break;
            case 81:
                errCode = "CKR_FUNCTION_NOT_PARALLEL";
                break;
            case 100:
                errCode = "CKR_KEY_NOT_NEEDED";
                break;
            case 101:
                errCode = "CKR_KEY_CHANGED";
                break;
            case 102:
                errCode = "CKR_KEY_NEEDED";
                break;
            case 103:
                errCode = "CKR_KEY_INDIGESTIBLE";
                break;
            case 104:
                errCode = "CKR_KEY_FUNCTION_NOT_PERMITTED";
                break;
            case 105:
                errCode = "CKR_KEY_NOT_WRAPPABLE";
                break;
            case 106:
                errCode = "CKR_KEY_UNEXTRACTABLE";
                break;
            case 112:
                errCode = "CKR_MECHANISM_INVALID";
                break;
            case 113:
                errCode = "CKR_MECHANISM_PARAM_INVALID";
                break;
            case 130:
                errCode = "CKR_OBJECT_HANDLE_INVALID";
                break;
            case 144:
                errCode = "CKR_OPERATION_ACTIVE";
                break;
            case 145:
                errCode = "CKR_OPERATION_NOT_INITIALIZED";
                break;
            // The PIN and login codes give plain sentences instead of constant names. Those
            // sentences appear in the message that login() throws.
            case 160:
                errCode = "The PIN/password was not correct";
                break;
            case 161:
                errCode = "The PIN/password was invalid";
                break;
            case 162:
                errCode = "CKR_PIN_LEN_RANGE";
                break;
            case 163:
                errCode = "The PIN/password has expired";
                break;
            case 164:
                errCode = "The PIN/password is locked";
                break;
            case 176:
                errCode = "CKR_SESSION_CLOSED";
                break;
            case 177:
                errCode = "CKR_SESSION_COUNT";
                break;
            case 179:
                errCode = "CKR_SESSION_HANDLE_INVALID";
                break;
            case 180:
                errCode = "CKR_SESSION_PARALLEL_NOT_SUPPORTED";
                break;
            case 181:
                errCode = "CKR_SESSION_READ_ONLY";
                break;
            case 182:
                errCode = "CKR_SESSION_EXISTS";
                break;
            case 183:
                errCode = "CKR_SESSION_READ_ONLY_EXISTS";
                break;
            case 184:
                errCode = "CKR_SESSION_READ_WRITE_SO_EXISTS";
                break;
            case 192:
                errCode = "CKR_SIGNATURE_INVALID";
                break;
            case 193:
                errCode = "CKR_SIGNATURE_LEN_RANGE";
                break;
            case 208:
                errCode = "CKR_TEMPLATE_INCOMPLETE";
                break;
            case 209:
                errCode = "CKR_TEMPLATE_INCONSISTENT";
                break;
            case 224:
                errCode = "CKR_TOKEN_NOT_PRESENT";
                break;
            case 225:
                errCode = "CKR_TOKEN_NOT_RECOGNIZED";
                break;
            case 226:
                errCode = "CKR_TOKEN_WRITE_PROTECTED";
                break;
            case 240:
                errCode = "CKR_UNWRAPPING_KEY_HANDLE_INVALID";
                break;
            case 241:
                errCode = "CKR_UNWRAPPING_KEY_SIZE_RANGE";
                break;
            case 242:
                errCode = "CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT";
                break;
            case 256:
                errCode = "User already logged in";
                break;
            case 257:
                errCode = "CKR_USER_NOT_LOGGED_IN";
                break;
            case 258:
                errCode = "The user PIN/password has not been initialised";
                break;
            case 259:
                errCode = "CKR_USER_TYPE_INVALID";
                break;
            case 260:
                errCode = "CKR_USER_ANOTHER_ALREADY_LOGGED_IN";
                break;
            case 261:
                errCode = "CKR_USER_TOO_MANY_TYPES";
                break;
            case 289:
                errCode = "CKR_RANDOM_NO_RNG";
                break;
            case 304:
                errCode = "CKR_DOMAIN_PARAMS_INVALID";
                break;
            case 336:
                errCode = "CKR_BUFFER_TOO_SMALL";
                break;
            case 352:
                errCode = "CKR_SAVED_STATE_INVALID";
                break;
            case 368:
                errCode = "CKR_INFORMATION_SENSITIVE";
                break;
            case 384:
                errCode = "CKR_STATE_UNSAVEABLE";
                break;
            case 400:
                errCode = "CKR_CRYPTOKI_NOT_INITIALIZED";
                break;
            case 401:
                errCode = "CKR_CRYPTOKI_ALREADY_INITIALIZED";
                break;
            case 416:
                errCode = "CKR_MUTEX_BAD";
                break;
            case 417:
                errCode = "CKR_MUTEX_NOT_LOCKED";
                break;
            default:
                errCode = "Error: " + code;
                break;
        }

        return errCode;
    }

    /**
     * Opens a session on the configured slot, or on the first slot that accepts one when
     * m_pkcs11Slot is -1. The handle cache is cleared before the early return, so it is emptied
     * even when a session is already open. Any failure, including the inner KTokenException, is
     * wrapped again, so messages can carry both prefixes.
     */
    private void openSession(boolean readOnly) throws KTokenException {
        KSigLog.LogDebug("PKCS#11 Token: Opening session...");
        m_privateKeyHandles.clear();
        if (m_sessionId != -1) {
            KSigLog.LogDebug("PKCS#11 Token: Session already open");
            return;
        }

        try {
            // PKCS#11 requires CKF_SERIAL_SESSION on every C_OpenSession call. CKF_RW_SESSION is
            // added unless a read-only session was asked for.
            long flags = PKCS11Constants.CKF_SERIAL_SESSION;
            if (!readOnly) {
                flags |= PKCS11Constants.CKF_RW_SESSION;
            }

            // m_pkcs11Slot indexes this list of token-present slots and is not a slot ID. For
            // example, with a list of slot IDs [0, 5], a value of 1 opens slot ID 5.
            long[] slots = m_pkcs11.C_GetSlotList(true);
            // With -1, every slot that has a token is tried in order and the first one that opens
            // wins. m_pkcs11Slot stays -1, so a reopen searches again. If no slot opens,
            // this returns with m_sessionId still -1, and the following login() throws.
            if (m_pkcs11Slot == -1) {
                KSigLog.LogDebug("PKCS#11 Token: Slot provided is -1.  Searching for first available slot...");
                for (long slotID : slots) {
                    try {
                        KSigLog.LogDebug("PKCS#11 Token: Trying slot...");
                        m_sessionId = m_pkcs11.C_OpenSession(slotID, flags, PKCS11Constants.NULL_PTR, null);
                        KSigLog.LogDebug("PKCS#11 Token: Slot OK.  Session opened OK");
                        return;
                    } catch (PKCS11Exception pe) {
                        KSigLog.LogDebug("PKCS#11 Token: Slot not available");
                    }

                }

            } else {
                try {
                    // An index past the end of the list, or a negative one other than -1, throws
                    // ArrayIndexOutOfBoundsException. That exception is caught and reported as
                    // "Could not open session for slot n".
                    m_sessionId = m_pkcs11.C_OpenSession(slots[(int) m_pkcs11Slot], flags, PKCS11Constants.NULL_PTR, null);
                    KSigLog.LogDebug("PKCS#11 Token: Opened session for slot " + m_pkcs11Slot + " OK");

                } catch (Exception e) {
                    throw new KTokenException("PKCS#11 Token: Could not open session for slot " + m_pkcs11Slot);
                }
            }

        } catch (Exception e) {
            throw new KTokenException("PKCS#11 Token: There was an error opening the session: " + e.getMessage());
        }
    }

    /**
     * Opens a session with the token using the specified slot.
     * If the slot is -1 then the first available slot will be chosen
     *
     * @param readOnly Specify if the session is a read-only session
     * @param slotIndex The index of the slot to open. This should be between 0 and the number of slots on the token. If -1 then the firstavailable slot will be chosen.
     *
     * @throws com.misario.ezsign.KTokenException Will be thrown if the slot is NOT -1 and grester than the number of slots available
     */
    public void openSession(boolean readOnly, int slotIndex) throws KTokenException {
        if (slotIndex != -1) {
            m_pkcs11Slot = slotIndex;
        }

        openSession(readOnly);
    }


    @Override
    public ArrayList<KObject> getAllPrivateKeys() throws KTokenException {
        try {
            /* Get all of the private keys and their IDs */
            ArrayList<KObject> privateKeys = new ArrayList<>();

            CK_ATTRIBUTE[] privateKeySearchTemplate = new CK_ATTRIBUTE[]{
                new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PRIVATE_KEY)
            };
            // FindObjectsInit, FindObjects and FindObjectsFinal must run as a unit. PKCS#11 allows
            // only one active search per session, and the Final call ends it so the next search on
            // m_sessionId can start.
            m_pkcs11.C_FindObjectsInit(m_sessionId, privateKeySearchTemplate);
            long[] keyHandles = m_pkcs11.C_FindObjects(m_sessionId, 1000);
            m_pkcs11.C_FindObjectsFinal(m_sessionId);

            if (keyHandles != null && keyHandles.length > 0) {
                for (long keyHandle : keyHandles) {
                    try {
                        CK_ATTRIBUTE[] keyTemplate = m_templates.getAllPrivateKeysTemplate();

                        // C_GetAttributeValue fills the values of the template array in place. The
                        // template's fixed order then gives the label at index 0, the CKA_ID at 1
                        // and the key type at 2.
                        m_pkcs11.C_GetAttributeValue(m_sessionId, keyHandle, keyTemplate);
                        if (keyTemplate != null) {
                            String keyLabel = String.valueOf(keyTemplate[0].getCharArray());
                            byte[] ckId = keyTemplate[1].getByteArray();
                            long keyType = keyTemplate[2].getLong();
                            // An algorithmId of 0 marks a key that is not returned. This also
                            // happens for an ML-DSA key whose template has no fourth entry or
                            // whose parameter set is not 1, 2 or 3. Those cases produce no
                            // warning, because only the default branch logs one.
                            int algorithmId = 0;

                            switch ((int) keyType) {
                                case 0: // CKK_RSA
                                    algorithmId = KAlgorithmUtils.RSA;
                                    break;
                                case 3: // CKK_EC
                                    algorithmId = KAlgorithmUtils.ECDSA;
                                    break;
                                case 74: // CKK_ML_DSA
                                    // ML-DSA parameter determines algorithm 
                                    if (keyTemplate.length > 3) {
                                        byte[] paramSetBytes = keyTemplate[3].getByteArray();
                                        // Only the first byte of the parameter-set attribute is
                                        // read, and & 0xFF turns the signed byte into 0 to 255. A
                                        // first byte of 3, for example, selects MLDSA_87.
                                        long paramSet = paramSetBytes[0] & 0xFF;
                                        if (paramSet == 1L) {
                                            algorithmId = KAlgorithmUtils.MLDSA_44;
                                        } else if (paramSet == 2L) {
                                            algorithmId = KAlgorithmUtils.MLDSA_65;
                                        } else if (paramSet == 3L) {
                                            algorithmId = KAlgorithmUtils.MLDSA_87;
                                        }
                                    }
                                    break;
                                default:
                                    KSigLog.LogWarning("Did not recognise the key type (CKK value): " + keyType + " for key " + keyLabel + ". Private key not imported");
                                    break;
                            }

                            if (algorithmId > 0) {
                                KObject ko = new KObject(keyLabel, KObject.KObjectType.PRIVATEKEY, KConvert.BytesToHexStr(ckId), algorithmId);
                                privateKeys.add(ko);
                            }
                        }

                    } catch (Exception e) {
                        KSigLog.LogError("There was an error obtaining the details of a private key from its handle.  This key will not be imported.  " + e.getMessage());
                    }
                }
            }

            return privateKeys;

        } catch (Exception ex) {
            throw new KTokenException("There was an error obtaining the private keys from the security module. " + ex.getMessage());
        }
    }


    @Override
    public ArrayList<KObject> getAllPublicKeys() throws KTokenException {

        try {
            ArrayList<KObject> publicKeys = new ArrayList<>();
            CK_ATTRIBUTE[] publicKeySearchTemplate = new CK_ATTRIBUTE[]{
                new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PUBLIC_KEY)
            };
            m_pkcs11.C_FindObjectsInit(m_sessionId, publicKeySearchTemplate);
            long[] keyHandles = m_pkcs11.C_FindObjects(m_sessionId, 1000);
            m_pkcs11.C_FindObjectsFinal(m_sessionId);

            for (long keyHandle : keyHandles) {
                try {
                    CK_ATTRIBUTE[] keyTemplate = m_templates.getAllPublicKeysTemplate();

                    m_pkcs11.C_GetAttributeValue(m_sessionId, keyHandle, keyTemplate);
                    if (keyTemplate != null) {
                        String keyLabel = String.valueOf(keyTemplate[0].getCharArray());
                        byte[] ckId = keyTemplate[1].getByteArray();
                        long keyType = keyTemplate[2].getLong();
                        KObject ko = null;

                        KObject.KObjectType objectType = KObject.KObjectType.PUBLICKEY;
                        switch ((int) keyType) {
                            case 0: // CKK_RSA
                                ko = new KObject(keyLabel, objectType, KConvert.BytesToHexStr(ckId), keyHandle, KAlgorithmUtils.RSA);
                                break;
                            case 3: // CKK_EC
                                // The 0L value is only a placeholder. C_GetAttributeValue replaces
                                // it with the DER-encoded EC parameters, which getCurveName turns
                                // into the curve name that the KObject keeps.
                                CK_ATTRIBUTE[] ecKeyTemplate = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_EC_PARAMS, 0L)};
                                m_pkcs11.C_GetAttributeValue(m_sessionId, keyHandle, ecKeyTemplate);
                                if (ecKeyTemplate != null) {
                                    byte[] ecParams = ecKeyTemplate[0].getByteArray();
                                    String curveName = getCurveName(ecParams);
                                    ko = new KObject(keyLabel, objectType, KConvert.BytesToHexStr(ckId), keyHandle, curveName, KAlgorithmUtils.ECDSA);
                                }
                                break;
                            case 74: // CKK_ML_DSA
                                // ML-DSA parameter determines algorithm
                                if (keyTemplate.length > 3) {
                                    byte[] paramSetBytes = keyTemplate[3].getByteArray();
                                    // Unlike the private-key listing, a parameter set other than
                                    // 1, 2 or 3 still yields a key, tagged MLDSA_65 by the default
                                    // above.
                                    long paramSet = paramSetBytes[0] & 0xFF;
                                    int algorithmId = KAlgorithmUtils.MLDSA_65; // default to ML-DSA-65 if not recognised
                                    if (paramSet == 1L) {
                                        algorithmId = KAlgorithmUtils.MLDSA_44;
                                    } else if (paramSet == 2L) {
                                        algorithmId = KAlgorithmUtils.MLDSA_65;
                                    } else if (paramSet == 3L) {
                                        algorithmId = KAlgorithmUtils.MLDSA_87;
                                    }
                                    ko = new KObject(keyLabel, objectType, KConvert.BytesToHexStr(ckId), keyHandle, algorithmId);
                                }
                                break;
                            default:
                                KSigLog.LogWarning("Did not recognise the key type (CKK value): " + keyType + " for key " + keyLabel + ". Public key not imported");
                                break;
                        }


                        if (keyType == PKCS11Constants.CKK_RSA) {
                            ko = new KObject(keyLabel, objectType, KConvert.BytesToHexStr(ckId), keyHandle, KAlgorithmUtils.RSA);

                        } else if (keyType == PKCS11Constants.CKK_EC) {
                            CK_ATTRIBUTE[] ecKeyTemplate = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_EC_PARAMS, 0L)};
                            m_pkcs11.C_GetAttributeValue(m_sessionId, keyHandle, ecKeyTemplate);
                            if (ecKeyTemplate != null) {
                                byte[] ecParams = ecKeyTemplate[0].getByteArray();
                                String curveName = getCurveName(ecParams);
                                ko = new KObject(keyLabel, objectType, KConvert.BytesToHexStr(ckId), keyHandle, curveName, KAlgorithmUtils.ECDSA);
                            }
                        }

                        // ko is still null for unrecognised key types and for ML-DSA keys without
                        // a parameter-set entry, so those keys are left out of the list.
                        if (ko != null) {
                            publicKeys.add(ko);
                        }

                    }

                } catch (Exception e) {
                    KSigLog.LogError("There was an error obtaining the details of a public key from its handle.  This key will not be imported.  " + e.getMessage());
                }

            }

            return publicKeys;

        } catch (Exception ex) {
            throw new KTokenException("There was an error obtaining the public keys from the security module. " + ex.getMessage());
        }

    }


    @Override
    public ArrayList<X509Certificate> getAllCertificates() throws KTokenException {
        ArrayList<X509Certificate> certificates;

        try {

            certificates = new ArrayList<>();

            CK_ATTRIBUTE[] certSearchTemplate = new CK_ATTRIBUTE[1];
            certSearchTemplate[0] = new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_CERTIFICATE);
            m_pkcs11.C_FindObjectsInit(m_sessionId, certSearchTemplate);
            long[] certHandles = m_pkcs11.C_FindObjects(m_sessionId, 1000);
            m_pkcs11.C_FindObjectsFinal(m_sessionId);

            for (long certHandle : certHandles) {

                try {
                    boolean okToAddCert = false;
                    X509Certificate cert = readX509Certificate(certHandle);
                    //expired certificates are not added
                    try {
                        // checkValidity compares against the current time. Only the expired case
                        // clears okToAddCert.
                        cert.checkValidity();
                        okToAddCert = true;
                    } catch (CertificateExpiredException expiredEx) {
                        okToAddCert = false;
                    } catch (CertificateNotYetValidException notValidEx) {
                        //we will allow certificates that are not yet valid in this case.
                        okToAddCert = true;
                    }

                    if (okToAddCert) {
                        certificates.add(cert);
                    }

                } catch (Exception e) {
                    KSigLog.LogError("There was an error obtaining the certificate data from its handle.  This certificate will not be imported.  " + e.getMessage());
                }

            }
        } catch (Exception ex) {
            throw new KTokenException("There was an error obtaining the certificates from the security module. " + ex.getMessage());
        }

        return certificates;
    }

    /**
     * Probes the session with C_GetSessionInfo and, on a PKCS11Exception, recovers in two stages.
     * First it closes, reopens and logs in again. If that throws a KTokenException, it logs out,
     * reloads the driver through initialise and logs in again. Only when both stages fail does it
     * throw, and the caller wraps that in its own exception. Other exception types from the probe
     * propagate unchanged. Signing, random generation and AES encryption and decryption call this
     * first.
     */
    private void checkSessionOk() throws Exception {
        //Check that the session is still OK
        try {
            m_pkcs11.C_GetSessionInfo(m_sessionId);
        } catch (PKCS11Exception p11Ex) {
            KSigLog.LogError("PKCS#11 Token: Session handle invalid.  Token may be down, disconnected or removed from slot.  Attempting recovery...");
            //try to close the current session, and then open a new session 
            //and log in again.
            try {
                // closeSession must run before openSession, because openSession returns at once
                // while m_sessionId is not -1 and would keep the dead handle.
                closeSession();
                openSession(false);
                login();
                KSigLog.LogEvent("PKCS#11 Token: Recovered from previous failure OK.  Session reloaded");
            } catch (KTokenException e) {
                //It didn't work. Reload the driver in case it is the hardserver that has failed
                //not the token itself
                try {
                    // logout runs before closeSession because it uses m_sessionId, which
                    // closeSession resets to -1. Its errors are ignored.
                    logout();
                    closeSession();
                    initialise();
                    // After initialise the session is already open and the user already logged in.
                    // openSession therefore only clears the handle cache, and login meets code 256
                    // and returns normally.
                    openSession(false);
                    login();
                    KSigLog.LogEvent("PKCS#11 Token: Recovered from previous failure OK.  Driver reloaded");
                } catch (KTokenException ex) {
                    //the token is probably down
                    KSigLog.LogError("PKCS#11 Token: Unable to recover from previous failure.  Token is down!  For Thales nCipher - check hardserver is running.  If hardserver has failed restart this EzSign instance once the hardserver has restarted");
                    throw new java.lang.Exception("Unable to recover from previous failure.  Token is down!");
                }
            }
        }
    }

    /**
     * Finalise the token so that it can work with other applications
     * This should be called last!
     */
    private void finalise() {
        if (m_pkcs11 != null) {
            try {
                // PKCS#11 requires the reserved argument of C_Finalize to be null, hence NULL_PTR.
                // Any error is ignored.
                m_pkcs11.C_Finalize(PKCS11Constants.NULL_PTR);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Logs out of the token.  This is attempted on the current open session.
     * NB. Note that once logged out you cannot do any other operation on the token
     * with this current object that would normally require a logged on session.
     * For example, generating / deleting keys
     *
     */
    private void logout() {
        if (m_pkcs11 != null) {
            try {
                // C_Logout ends the login for every session this application holds on the token,
                // not only m_sessionId. Errors, including a session id of -1, are swallowed.
                m_pkcs11.C_Logout(m_sessionId);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Resolves a private key to a handle in three steps: the handle stored in the KObject, unless
     * it is -1, then the cache keyed by hex CKA_ID, then a token search through getKeyHandle,
     * whose result is cached. The cache key is the ID alone, so two KObjects with the same ID
     * share one cached handle whatever their labels. A failed search throws and caches nothing.
     */
    public long getPrivateKeyHandle(KObject privKey) throws Exception {
        long pkHandle = privKey.getP11Handle();
        if (pkHandle == -1) {
            String pkIdStr = privKey.data();

            if (m_privateKeyHandles.containsKey(pkIdStr)) {
                pkHandle = m_privateKeyHandles.get(pkIdStr);
            } else {
                pkHandle = getKeyHandle(privKey);
                m_privateKeyHandles.put(pkIdStr, pkHandle);
            }
        }
        return pkHandle;
    }

    /**
     * Builds a DER SEQUENCE of two INTEGERs from the first 64 bytes of a raw r||s signature,
     * taking 32 bytes for each value. The sequence length byte 0x46 is 70, which is 2 × (3 header
     * bytes + 32 value bytes). Each INTEGER header is 0x02, length 0x21 = 33, and a 0x00 byte. A
     * 64-byte input therefore gives 64 + 8 = 72 bytes. Inputs shorter than 64 bytes make
     * System.arraycopy throw.
     */
    byte[] asn1EncodeSignature(byte[] signature) {

        byte[] asn1EncodedSignature = new byte[signature.length + 8];
        byte[] asn1Header = {(byte) 0x30, (byte) 0x46};
        byte[] asn1IntHeader = {(byte) 0x02, (byte) 0x21, (byte) 0x00};

        int offset = 0;
        System.arraycopy(asn1Header, 0, asn1EncodedSignature, offset, asn1Header.length);
        offset += asn1Header.length;
        System.arraycopy(asn1IntHeader, 0, asn1EncodedSignature, offset, asn1IntHeader.length);
        offset += asn1IntHeader.length;
        System.arraycopy(signature, 0, asn1EncodedSignature, offset, 32);
        offset += 32;
        System.arraycopy(asn1IntHeader, 0, asn1EncodedSignature, offset, asn1IntHeader.length);
        offset += asn1IntHeader.length;
        System.arraycopy(signature, 32, asn1EncodedSignature, offset, 32);

        return asn1EncodedSignature;
    }


    @Override
    public byte[] signHashedDataRaw(byte[] data, KObject key) throws KSigningException {

        try {
            checkSessionOk();

            KSigLog.LogDebug("PKCS#11 Token: Signing data with key " + key.objectId() + "...");
            // Uses the KObject's own handle when it has one, otherwise the cache or a token search
            // by ID and label.
            long privKeyHandle = getPrivateKeyHandle(key);

            CK_MECHANISM signatureMechanism = null;
            //set the mechanism to plain signing "CKM_(ECDSA or RSA)"
            //the data passed in will not get hashed in this case and essentially gets signed unhashed
            if (key.algorithm() == KAlgorithmUtils.RSA) {
                signatureMechanism = new CK_MECHANISM(PKCS11Constants.CKM_RSA_PKCS);
            } else if (key.algorithm() == KAlgorithmUtils.ECDSA) {
                signatureMechanism = new CK_MECHANISM(PKCS11Constants.CKM_ECDSA);
            } else if (key.algorithm() == KAlgorithmUtils.MLDSA_44
                    || key.algorithm() == KAlgorithmUtils.MLDSA_65
                    || key.algorithm() == KAlgorithmUtils.MLDSA_87) {
                // 29 = CKM_ML_DSA
                signatureMechanism = new CK_MECHANISM(29L);
            }

            // No mechanism parameters are passed for any of these mechanisms.
            signatureMechanism.pParameter = null;

            m_pkcs11.C_SignInit(m_sessionId, signatureMechanism, privKeyHandle);
            // Single-part C_Sign both signs and ends the operation that C_SignInit started, so no
            // separate final call is needed.
            byte[] signature = m_pkcs11.C_Sign(m_sessionId, data);
            KSigLog.LogDebug("PKCS#11 Token: Signed data OK");

            /* Some tokens output the ECDSA signature as ASN.1 encoded and some just give the
                raw R and S values.  We need to ensure it is ASN.1 encoded by converting it here */
            if (key.algorithm() == KAlgorithmUtils.ECDSA) {
                signature = encodeSignature(signature);
            }

            return signature;

        } catch (Exception e) {
            throw new KSigningException("There was an error signing the data: " + e.getMessage());
        }

    }


    @Override
    public byte[] generateRandomBytes(int numBytes) throws KEzSignException {

        byte[] randomBytes = new byte[numBytes];
        try {
            checkSessionOk();

            m_pkcs11.C_GenerateRandom(m_sessionId, randomBytes);

        } catch (PKCS11Exception e) {
            throw new KEzSignException("There was a token error generating random values: " + e.getMessage());
        } catch (Exception e) {
            throw new KEzSignException("There was an error generating random values: " + e.getMessage());
        }

        return randomBytes;
    }


    /**
     * Reads the modulus from template index 1 and the public exponent from index 2, then builds a
     * standard JCA RSAPublicKey. Index 0 is not used here.
     */
    private PublicKey getRsaPublicKeyFromHandle(long handle) throws PKCS11Exception, NoSuchAlgorithmException, InvalidKeySpecException {

        CK_ATTRIBUTE[] getattributes = m_templates.getRsaPublicKeyFromHandleTemplate();
        m_pkcs11.C_GetAttributeValue(m_sessionId, handle, getattributes);
        BigInteger modulus = getattributes[1].getBigInteger();
        BigInteger exponent = getattributes[2].getBigInteger();

        RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, exponent);
        KeyFactory factory = KeyFactory.getInstance("RSA");
        return factory.generatePublic(spec);
    }

    /**
     * Reads the parameter set from template index 0 and the key bytes from index 1. The key bytes
     * are first tried as a complete X.509 SubjectPublicKeyInfo. If that fails, they are wrapped in
     * one using the OID for the parameter set and tried again. KeyFactory.getInstance throws
     * NoSuchAlgorithmException when no installed provider offers ML-DSA.
     */
    private PublicKey getMlDsaPublicKeyFromHandle(long handle) throws Exception {
        // first we need to go and get the parameter sets of the protected Key
        CK_ATTRIBUTE[] getattributes = m_templates.getMlDsaPublicKeyFromHandleTemplate();
        m_pkcs11.C_GetAttributeValue(m_sessionId, handle, getattributes);
        byte[] params = getattributes[0].getByteArray();
        long paramSet = params[0] & 0xFF;  // Convert to unsigned

        byte[] keyData = getattributes[1].getByteArray();
        KeyFactory factory = KeyFactory.getInstance("ML-DSA");

        try {
            // Try direct construction
            return factory.generatePublic(new X509EncodedKeySpec(keyData));
        } catch (Exception e) {
            // The parameter set is checked only on this fallback path. A value other than 1, 2 or
            // 3 throws there with a message naming the expected values.
            String oid = getMlDsaOidForParameter(paramSet);
            // If that fails, construct a proper SubjectPublicKeyInfo structure
            AlgorithmIdentifier algorithmId = new AlgorithmIdentifier(new ASN1ObjectIdentifier(oid));
            // The AlgorithmIdentifier carries only the OID, with no parameters field, and the raw
            // key bytes become the subjectPublicKey bit string.
            SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(algorithmId, keyData);
            return factory.generatePublic(new X509EncodedKeySpec(spki.getEncoded()));
        }
    }

    /**
     * Returns the dotted OID string for parameter sets 1, 2 and 3, which
     * getMlDsaPublicKeyFromHandle places in the AlgorithmIdentifier. Any other value throws.
     */
    private static String getMlDsaOidForParameter(long parameterSet) throws Exception {
        if (parameterSet == 1L) {
            return "2.16.840.1.101.3.4.3.17";
        }
        if (parameterSet == 2L) {
            return "2.16.840.1.101.3.4.3.18";
        }
        if (parameterSet == 3L) {
            return "2.16.840.1.101.3.4.3.19";
        }
        throw new Exception("Unknown ML-DSA parameter set: " + parameterSet + " should be 1 (CKP_ML_DSA_44), 2 (CKP_ML_DSA_65) or 3 (CKP_ML_DSA_87)");
    }


    /**
     * Returns the SunEC security provider, loading it on first use
     * 
     * @return The SunEC security provider
     */
    private Provider getSunECProvider() {
        // The provider is looked up once and kept. If no provider named SunEC is registered, an
        // unchecked RuntimeException is thrown and nothing is cached.
        if (sunECprovider == null) {
            sunECprovider = Security.getProvider("SunEC");
            if (sunECprovider == null) {
                throw new RuntimeException("Cannot load SunEC provider");
            }
        }
        return sunECprovider;
    }

    /**
     * Reads CKA_EC_POINT from template index 0 as a DER OCTET STRING holding an uncompressed
     * point: a format byte, then X, then Y. The curve's ECParameterSpec comes from the JCA by
     * curve name. X and Y are cut out at a size derived from the curve order and combined into a
     * JCA EC public key.
     */
    private PublicKey getEccPublicKeyFromHandle(long handle, String curveName) throws Exception {
        CK_ATTRIBUTE[] getattributes = m_templates.getEcPublicKeyFromHandleTemplate();
        m_pkcs11.C_GetAttributeValue(m_sessionId, handle, getattributes);

        ASN1InputStream decoder = new ASN1InputStream(getattributes[0].getByteArray());
        // The cast assumes the attribute decodes to an OCTET STRING. Any other ASN.1 type throws
        // ClassCastException, which getPublicKey reports as "Could not get public key".
        DEROctetString ecPointOctets = (DEROctetString) decoder.readObject();

        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec(curveName));

        ECParameterSpec ecParameters = parameters.getParameterSpec(ECParameterSpec.class);

        byte[] pbytes = ecPointOctets.getOctets();

        /* The coordinate size is derived from the bit length of the curve order */
        int bitLength = ecParameters.getOrder().bitLength();
        // With a 256-bit order: 256/8 = 32, 256 % 2 = 0, 32 % 2 = 0, so each coordinate is 32
        // bytes. With a 384-bit order it is 48. With a 521-bit order: 521/8 = 65, 521 % 2 = 1
        // gives 66, and 66 is even, so each coordinate is 66 bytes.
        int keySize = bitLength / 8;
        int remainder = bitLength % 2;
        if (remainder != 0) {
            keySize++;
        }

        //Now ensure the keysize is even
        remainder = keySize % 2;
        if (remainder != 0) {
            keySize++;
        }

        byte[] xb = new byte[keySize];
        byte[] yb = new byte[keySize];

        // skip the leading point format byte
        int off = 1;
        // For 32-byte coordinates, X is pbytes[1..32] and Y is pbytes[33..64], so the octets must
        // hold at least 1 + 2 × keySize bytes or arraycopy throws.
        System.arraycopy(pbytes, off, xb, 0, keySize);

        off += keySize;
        System.arraycopy(pbytes, off, yb, 0, keySize);

        // The signum 1 makes each big-endian byte array a positive number even when its top bit is
        // set.
        BigInteger x = new BigInteger(1, xb);
        BigInteger y = new BigInteger(1, yb);
        decoder.close();

        ECPoint ecPoint = new ECPoint(x, y);
        ECPublicKeySpec pubKeySpec = new ECPublicKeySpec(ecPoint, ecParameters);
        KeyFactory factory = KeyFactory.getInstance("EC");
        PublicKey pub = factory.generatePublic(pubKeySpec);


        return pub;
    }

    /**
     * Maps the KObject's algorithm id to the CKK_ key type used in key searches. Every ML-DSA
     * parameter set shares one key type. Other ids, AES included, throw.
     */
    protected long getP11KeyType(KObject key) throws Exception {
        switch (key.algorithm()) {
            case KAlgorithmUtils.RSA:
                return PKCS11Constants.CKK_RSA;
            case KAlgorithmUtils.ECDSA:
                return PKCS11Constants.CKK_EC;
            case KAlgorithmUtils.MLDSA_44:
            case KAlgorithmUtils.MLDSA_65:
            case KAlgorithmUtils.MLDSA_87:
                // CKK_ML_DSA
                return 74L;
            default:
                throw new java.lang.Exception("Could not determine the key algorithm for key with ID: " + key.objectId());
        }
    }
    
    /**
     * Maps the KObject type to the CKO_ class used in key searches. Only private and public keys
     * are handled, and every other type throws.
     */
    protected long getP11KeyClass(KObject key) throws Exception {
        switch (key.type()) {
            case PRIVATEKEY:
                return PKCS11Constants.CKO_PRIVATE_KEY;
            case PUBLICKEY:
                return PKCS11Constants.CKO_PUBLIC_KEY;
            default:
                throw new java.lang.Exception("Could not determine the key algorithm for key with ID: " + key.objectId());
        }
    }

    /**
     * Searches the token for exactly one object matching the KObject's CKA_ID, label, key type and
     * class, using the model's search template, and fetches up to 10 matches. An empty result has
     * length 0, so it is reported as "Found 0 versions". Every failure is logged at debug level
     * and rethrown with a "Could not locate stored key" prefix.
     */
    private long getKeyHandle(KObject key) throws Exception {
        try {
            String pkIdStr = key.data();
            // data() holds the CKA_ID as a hex string, for example as written by BytesToHexStr
            // during key generation, and is turned back into bytes for the search.
            byte[] ckId = KConvert.HexStrToBytes(pkIdStr);
            String label = key.objectId();
            
            long keyType = getP11KeyType(key);
            long keyClass = getP11KeyClass(key);

            CK_ATTRIBUTE[] keySearchTemplate = m_templates.getSearchTemplate(ckId, label, keyType, keyClass);

            m_pkcs11.C_FindObjectsInit(m_sessionId, keySearchTemplate);
            long[] objIds = m_pkcs11.C_FindObjects(m_sessionId, 10);
            m_pkcs11.C_FindObjectsFinal(m_sessionId);

            if (objIds == null) {
                throw new java.lang.Exception("The key with CKID " + KConvert.BytesToHexStr(ckId) + " and label " + label + " was not found on this HSM");
            } else if (objIds.length != 1) {
                throw new java.lang.Exception("Found " + objIds.length + " versions of key with CKID " + KConvert.BytesToHexStr(ckId) + " and label " + label + " on this HSM. This can occur if the token.pkcs11.model has not been set to the correct HSM or the system that generated they keys has used the same ID and label for multiple objects");
            }

            return objIds[0];

        } catch (Exception e) {
            KSigLog.LogDebug("Could not locate stored key with CKID " + key.data() + " on the HSM.  The key object may have been removed from the HSM.  " + e.getMessage());
            throw new java.lang.Exception("Could not locate stored key with CKID " + key.data() + " on the HSM.  The key object may have been removed from the HSM.  " + e.getMessage());
        }
    }

    @Override
    public PublicKey getPublicKey(KObject pubKeyObj) throws Exception {
        if (pubKeyObj == null) {
            throw new KEzSignException("Could not get public key as the key object was null");
        }


        try {
            long pkHandle = pubKeyObj.getP11Handle();

            /* If the handle is -1 then we have not done a key look-up on this key 
             * so we look it up by its ID and label  */
            if (pkHandle == -1) {
                pkHandle = getKeyHandle(pubKeyObj);
            }

            PublicKey pubKey = null;

            if (pubKeyObj.algorithm() == KAlgorithmUtils.ECDSA) {
                // The curve name comes from the KObject, as set by generateEcKeyPair or
                // getAllPublicKeys, and decides the coordinate size used when the point is
                // decoded.
                pubKey = getEccPublicKeyFromHandle(pkHandle, pubKeyObj.getCurveName());
            } else if (pubKeyObj.algorithm() == KAlgorithmUtils.RSA) {
                pubKey = getRsaPublicKeyFromHandle(pkHandle);
            }  else if (pubKeyObj.algorithm() == KAlgorithmUtils.MLDSA_44 || 
                        pubKeyObj.algorithm() == KAlgorithmUtils.MLDSA_65 || 
                        pubKeyObj.algorithm() == KAlgorithmUtils.MLDSA_87) {
                pubKey = getMlDsaPublicKeyFromHandle(pkHandle);
            } else {
                throw new java.lang.Exception("Could not get public key as the object type was unknown - must be RSA or ECC");
            }

            return pubKey;

        } catch (Exception e) {
            throw new java.lang.Exception("Could not get public key. " + e.getMessage());
        }
    }


    /**
     * Logs out and closes the session leaving the token usable by other apps
     */
    @Override
    public void disconnect() {
        // Both calls share one try, so if C_Logout throws, closeSession is not reached and the
        // session stays open. Every exception ends the method silently.
        try {
            m_pkcs11.C_Logout(m_sessionId);
            closeSession();
        } catch (Exception e) {
        }
    }


    /**
     * Reads only CKA_VALUE, which for an X.509 certificate object holds its DER encoding. pValue
     * is filled by the read and cast to byte[].
     */
    private byte[] readCertificate(long certificateHandleId) throws PKCS11Exception {
        CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[1];
        template[0] = new CK_ATTRIBUTE();
        template[0].type = PKCS11Constants.CKA_VALUE;
        m_pkcs11.C_GetAttributeValue(m_sessionId, certificateHandleId, template);
        return (byte[])template[0].pValue;
    }

    private X509Certificate readX509Certificate(long certificateHandleId) throws PKCS11Exception, CertificateException {

        byte[] certData = readCertificate(certificateHandleId);
        // Builds a new X.509 CertificateFactory on each call and parses the DER bytes from the
        // token.
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        ByteArrayInputStream in = new ByteArrayInputStream(certData);
        return (X509Certificate) certFactory.generateCertificate(in);
    }

    /**
     * Generates a new AES key on the token
     * 
     * @param keySize The size of the AES key to generate. This should be one of 128 (AES-128), 192 (AES-192) or 256 (AES-256)
     * @param keyId A key label to identify the key
     * @return A KObject encapsulating the AES key
     * @throws KEzSignException This will be thrown if there was an error on the token creating the AES key
     */
    @Override
    public KObject generateAESKey(int keySize, String keyId) throws KEzSignException {
        // Converts the size in bits to bytes with integer division (256 gives 32, 130 gives 16)
        // and asks the token to create an AES key under a random 20-byte CKA_ID. The handle
        // returned by C_GenerateKey is not kept. The KObject stores the hex ID and the key size as
        // text, and later operations find the key again by ID and label. Only PKCS11Exception is
        // wrapped, and other exceptions propagate as they are.
        try {

            long keySizeNumBytes = keySize / 8;
            /* Create a random cka_id to identify the key on the token */
            byte[] binaryKeyId = new byte[20];
            SecureRandom r = new SecureRandom();
            r.nextBytes(binaryKeyId);

            //this will create a "Working Key" that can be used to encrypt / decrypt data
            CK_ATTRIBUTE[] aesKeyTemplate = m_templates.generateAesKeyTemplate(binaryKeyId, keySizeNumBytes, keyId);

            CK_MECHANISM mech = new CK_MECHANISM(PKCS11Constants.CKM_AES_KEY_GEN);
            m_pkcs11.C_GenerateKey(m_sessionId, mech, aesKeyTemplate);

            // algorithm 100 = AES
            return new KObject(keyId, KObject.KObjectType.SECRETKEY, KConvert.BytesToHexStr(binaryKeyId), Integer.toString(keySize), KAlgorithmUtils.AES);

        } catch (PKCS11Exception pk11Ex) {
            throw new KEzSignException("There was an error generating the AES key. " + pk11Ex.getMessage());
        }
    }

    /**
     * Deletes an AES key from the token
     * 
     * @param key The KObject encapsulating the AES key to delete
     * @throws KEzSignException Will be thrown if there was a token error deleting the AES key
     */
    @Override
    public void deleteAESKey(KObject key) throws KEzSignException {
        try {
            // Looks up the key by its stored ID and label, so a key that is missing or duplicated
            // on the token makes the delete fail with a KEzSignException.
            long keyHandle = getSecretKeyHandleFromLabel(key);
            m_pkcs11.C_DestroyObject(m_sessionId, keyHandle);
        } catch (Exception e) {
            throw new KEzSignException("There was an error deleting the AES key from the PKCS#11 token. " + e.getMessage());
        }
    }

    /**
     * Finds the single secret key matching the ID from getAesKeyData, which is hex like data(),
     * together with the label. Up to 10 matches are fetched. Zero matches throw "No working key
     * found", and more than one throw "Found multiple working keys".
     */
    private long getSecretKeyHandleFromLabel(KObject key) throws Exception {
        String pkIdStr = key.getAesKeyData();
        byte[] ckId = KConvert.HexStrToBytes(pkIdStr);
        CK_ATTRIBUTE[] attributeTemplateList = m_templates.getAesSearchTemplate(ckId, key.objectId());

        m_pkcs11.C_FindObjectsInit(m_sessionId, attributeTemplateList);
        long[] availableWorkingKeys = m_pkcs11.C_FindObjects(m_sessionId, 10);
        m_pkcs11.C_FindObjectsFinal(m_sessionId);

        if (availableWorkingKeys == null || availableWorkingKeys.length == 0) {
            throw new java.lang.Exception("No working key found with label " + key.objectId());
        } else if (availableWorkingKeys.length > 1) {
            throw new java.lang.Exception("Found multiple working keys with the same label of " + key.objectId());
        }

        return availableWorkingKeys[0];
    }


    /**
     * Pads to the next whole 16-byte block and always adds between 1 and 16 bytes, each equal to
     * the pad count. For example, 20 bytes gives 32 bytes with twelve 0x0C bytes, 16 bytes gives
     * 32 with sixteen 0x10 bytes, and 0 bytes gives sixteen 0x10 bytes.
     */
    private byte[] padDataPKCS5(byte[] data) {
        int numBlocks = data.length / PKCS5_BLOCK_LEN;

        int newByteLen = (numBlocks + 1) * PKCS5_BLOCK_LEN;
        byte[] newData = new byte[newByteLen];

        /*There is always padding on a PKCS#5 block, at the very least one byte to
         * indicate how many bytes were added in the final block */
        byte padByte = (byte) (newByteLen - data.length);
        // The whole array is filled with the pad byte first and the data is then copied over the
        // front, leaving only the tail as padding.
        Arrays.fill(newData, padByte);
        System.arraycopy(data, 0, newData, 0, data.length);

        return newData;
    }

    /**
     * Uses the same length formula as padDataPKCS5. CKM_AES_CBC_PAD output is exactly this long,
     * for example 20 clear bytes give 32 and 32 clear bytes give 48, so encryptData sizes its
     * buffer with it.
     */
    private int getPaddedSize(int clearDataSize) {
        int numBlocks = clearDataSize / PKCS5_BLOCK_LEN;
        int newByteLen = (numBlocks + 1) * PKCS5_BLOCK_LEN;
        return newByteLen;
    }

    /**
     * Reads the pad count from the last byte, checks up to that many trailing bytes against it
     * while i stays above 0, and drops that many bytes. For example, 32 bytes ending in twelve
     * 0x0C bytes gives the first 20 bytes. Input whose length is not a multiple of 16 is rejected
     * first.
     */
    private byte[] unpadDataPKCS5(byte[] data) throws Exception {
        if (data.length % PKCS5_BLOCK_LEN != 0) {
            throw new java.lang.Exception("The decrypted data was not padded correctly - length was not a multiple of the block size");
        }
        int numPaddingBytes = (int) data[data.length - 1];
        int i = data.length - 1;
        int count = 0;
        while (i > 0 && count < numPaddingBytes) {
            if (data[i] != numPaddingBytes) {
                throw new java.lang.Exception("The decrypted data was not padded correctly");
            }
            ++count;
            --i;
        }

        byte[] originalData = new byte[data.length - numPaddingBytes];
        System.arraycopy(data, 0, originalData, 0, originalData.length);

        return originalData;
    }

    /**
     * The IV comes from the token's generator through generateRandomBytes, which also runs
     * checkSessionOk. It is given to CKM_AES_CBC_PAD as the mechanism parameter and written in
     * front of the ciphertext. C_Encrypt reports how many bytes it wrote, and only that many are
     * copied. For example, 20 clear bytes give 32 ciphertext bytes and LEN_IV + 32 output bytes.
     */
    private byte[] encryptData(byte[] clearData, long workingKeyHandle) throws PKCS11Exception, KEzSignException {

        //The IV is stored with the encrypted data as it is needed to decrypt the data.
        byte[] iv = generateRandomBytes(LEN_IV);

        //CKM_AES_CBC_PAD pads the data so the output is always a whole number of blocks
        CK_MECHANISM mech = new CK_MECHANISM(PKCS11Constants.CKM_AES_CBC_PAD, iv);
        m_pkcs11.C_EncryptInit(m_sessionId, mech, workingKeyHandle);

        byte[] encryptedData = new byte[getPaddedSize(clearData.length)];
        int encDataSize = m_pkcs11.C_Encrypt(m_sessionId, 0, clearData, 0, clearData.length, 0, encryptedData, 0, encryptedData.length);

        byte[] newData = new byte[LEN_IV + encDataSize];
        System.arraycopy(iv, 0, newData, 0, LEN_IV);
        System.arraycopy(encryptedData, 0, newData, LEN_IV, encDataSize);

        return newData;
    }

    /**
     * Undoes encryptData: extractIV supplies the IV, the bytes after the first LEN_IV are
     * decrypted with CKM_AES_CBC_PAD, and the token removes the padding. The clear buffer has the
     * ciphertext's length, which is enough because padded decryption never returns more than its
     * input. It is then trimmed to the count C_Decrypt reports, for example 32 ciphertext bytes
     * back to the original 20. Input shorter than LEN_IV makes the array allocation throw.
     */
    private byte[] decryptData(byte[] encryptedData, long workingKeyHandle) throws PKCS11Exception {

        byte[] iv = extractIV(encryptedData);
        CK_MECHANISM mech = new CK_MECHANISM(PKCS11Constants.CKM_AES_CBC_PAD, iv);
        m_pkcs11.C_DecryptInit(m_sessionId, mech, workingKeyHandle);

        byte[] encDataNoIV = new byte[encryptedData.length - LEN_IV];
        System.arraycopy(encryptedData, LEN_IV, encDataNoIV, 0, encDataNoIV.length);

        byte[] clearData = new byte[encryptedData.length - LEN_IV];
        int size = m_pkcs11.C_Decrypt(m_sessionId, 0, encDataNoIV, 0, encDataNoIV.length, 0, clearData, 0, clearData.length);

        return Arrays.copyOfRange(clearData, 0, size);
    }

    /**
     * Uses the specified AES symmetric key to encrypt user data
     * The HSM must have the specified AES key stored for the data to be encrypted
     * 
     * @param key The AES symmetric key object
     * @param clearData The clear data to encrypt
     * @return The encrypted data
     * @throws KEzSignException Will be thrown if there was an error encrypting the data
     */
    @Override
    public byte[] encryptData(KObject key, byte[] clearData) throws KEzSignException {
        // Checks the session and then searches for the key by ID and label on every call, since
        // secret key handles are not cached. Every error, including a missing key, is reported as
        // a KEzSignException.
        try {
            checkSessionOk();
            long handle = getSecretKeyHandleFromLabel(key);
            return encryptData(clearData, handle);
        } catch (Exception ex) {
            throw new KEzSignException("PKCS#11 Token: There was an error encrypting the data. " + ex.getMessage());
        }
    }

    /**
     * Uses the specified AES symmetric key to decrypt user data
     * The HSM must have the specified AES key stored for the data to be decrypted
     * 
     * @param key The AES symmetric key object
     * @param encryptedData The encrypted data to decrypt
     * @return The decrypted data
     * @throws KEzSignException Will be thrown if there was an error decrypting the data
     */
    @Override
    public byte[] decryptData(KObject key, byte[] encryptedData) throws KEzSignException {
        // Expects the layout written by encryptData, the IV followed by the ciphertext, and the
        // key found by the same ID and label used to encrypt. Any failure, including a wrong key,
        // becomes a KEzSignException.
        try {
            checkSessionOk();
            long handle = getSecretKeyHandleFromLabel(key);
            return decryptData(encryptedData, handle);
        } catch (Exception ex) {
            throw new KEzSignException("PKCS#11 Token: There was an error decrypting the data. " + ex.getMessage());
        }
    }



}
