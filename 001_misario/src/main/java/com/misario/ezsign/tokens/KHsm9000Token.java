/*
 * Drives a payment HSM over TCP (optionally TLS) by building its fixed-format ASCII host commands
 * for RSA key-pair generation (EI), signing (EW) and random-byte generation (N0), and parsing the
 * replies. Each public operation fills the shared request buffer through newRequest, addString and
 * addBytes, then calls sendMessage. sendMessage opens a fresh connection, frames the request with
 * a two-byte length and a header, reads the reply into the response buffer and always disconnects.
 * The caller then parses that buffer with getString, getBytes and getDERLength, which all advance
 * one shared cursor, so a command's parse must finish before the next command on the same instance
 * begins.
 */
package com.misario.ezsign.tokens;

import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.KSigningException;
import com.misario.ezsign.KTokenException;
import com.misario.ezsign.log.KSigLog;
import com.misario.ezsign.tokens.objects.KKeyPair;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.utils.KAlgorithmUtils;
import com.misario.ezsign.utils.KConvert;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Properties;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Supports connection to a payShield HSM which has the host command set enabled on it
 *
 */
public class KHsm9000Token extends KToken {
	/**
	 * Host and port are required; the constructor throws if neither the hsm9000 nor the payShield
	 * property gives them.
	 */
	private String m_server = null;
	private int m_port = 0;
	/**
	 * Number of header characters sent after the length prefix and expected back unchanged at the
	 * start of every reply.
	 */
	int m_headerLength = 4;
	/**
	 * Every header position is filled with this character, and checkHeaderExpected compares each
	 * returned header byte against it.
	 */
	char m_headerChar = ' ';
	/**
	 * Width of the big-endian length prefix that frames requests and replies; addHeader starts
	 * writing the header at index 2, which matches this value.
	 */
	int m_sizeBytes = 2;
	/**
	 * Read timeout applied through setSoTimeout, so each blocking read on the socket waits at most
	 * this long.
	 */
	int m_timeoutMs = 10000;

	//key attributes
	boolean m_useVariantLmk = false; //if false use KeyBlock LMK
	/**
	 * -1 means no "%NN" LMK suffix is appended to commands, and the HSM's default LMK is used.
	 */
	int m_lmkId = -1; //LMK ID to use

	//messaging
	byte[] m_requestMsg = null;
	/**
	 * Reply payload without the length prefix and header; m_responsePtr is the parse cursor into
	 * it and is reset to 0 after each successful read.
	 */
	byte[] m_responseMsg = null;
	/**
	 * Shared cursor advanced by getString, getBytes, getRemainingBytes and getDERLength;
	 * getBytesFromTo reads by absolute positions and leaves it alone.
	 */
	int m_responsePtr = 0;
	/**
	 * Write cursor into m_requestMsg, reset by newRequest and advanced by addBytes.
	 */
	int m_requestPtr = 0;

	//message lengths
	int CMD_EI_REQ_LEN = 14;
	/**
	 * The N0 request is "N0" plus a three-digit byte count, 2 + 3 = 5 bytes.
	 */
	int CMD_N0_REQ_LEN = 5;

	//connection
	Socket m_clientSocket = null;
	OutputStream outToServer = null;
	DataOutputStream out = null;
	InputStream inFromServer = null;
	DataInputStream in = null;

	/**
	 * Used only on the TLS path, where connect takes an explicit timeout.
	 */
	int DEFAULT_CONNECT_TIMEOUT_MS = 5000;
	int m_connectTimeoutMs;
	boolean m_useTls = true;

	/**
	 * Constructor
	 * @param props Token properties
	 * @param channelNum Channel number of this token
	 * @param masterPassword Master password
	 * @throws KTokenException
	 */
	public KHsm9000Token(
			Properties props, 
			int channelNum,
			String masterPassword) throws KTokenException
	{
		// Every setting below is read first under the "hsm9000." name and then under the
		// "payShield." name, except connectTimeoutMs and useTls, which exist only under
		// "payShield.".
		super(props, channelNum, masterPassword);

		// A null or empty value counts as unset, so an empty hsm9000 entry falls through to the
		// payShield entry.
		String propName = propStartStr() + "hsm9000.ipAddress";
		m_server = props.getProperty(propName);
		if(m_server == null || m_server.length() == 0)
		{
			propName = propStartStr() + "payShield.ipAddress";
			m_server = props.getProperty(propName);
			if(m_server == null || m_server.length() == 0)
				throw new KTokenException(propName + " - No payShield server name or IP Address has been specified. This is required for an HSM9000 token.");
		}

		// The port text goes through Integer.parseInt without a catch, so a non-numeric value
		// surfaces as a NumberFormatException from the constructor.
		propName = propStartStr() + "hsm9000.port";
		String port = props.getProperty(propName);
		if(port == null || port.length() == 0)
		{
			propName = propStartStr() + "payShield.port";
			port = props.getProperty(propName);
			if(port == null || port.length() == 0)
				throw new KTokenException(propName + " - No HSM9000 port has been specified. This is required for an HSM9000 token.");
		}
		m_port = Integer.parseInt(port);

		// When both names are unset, headerLen stays null and the guarded parse below is skipped,
		// leaving the 4-byte default.
		propName = propStartStr() + "hsm9000.headerLen";
		String headerLen = props.getProperty(propName);
		if(headerLen == null || headerLen.length() == 0)
		{
			propName = propStartStr() + "payShield.headerLen";
			headerLen = props.getProperty(propName);
			if(headerLen == null || headerLen.length() == 0)
			{
				KSigLog.LogWarning(propName + " - No HSM9000 header length has been specified. Defaulting to 4 bytes.");
				m_headerLength = 4;
			}
		}
		// Runs for a value found under either name, so the parse happens once for whichever lookup
		// succeeded.
		if(headerLen != null && headerLen.length() != 0)
			m_headerLength = Integer.parseInt(headerLen);

		// Same two-name lookup as the header length; without either name the read timeout stays at
		// 10000 ms.
		propName = propStartStr() + "hsm9000.timeoutMs";
		String timeoutMs = props.getProperty(propName);
		if(timeoutMs == null || timeoutMs.length() == 0)
		{
			propName = propStartStr() + "payShield.timeoutMs";
			timeoutMs = props.getProperty(propName);
			if(timeoutMs == null || timeoutMs.length() == 0)
			{
				KSigLog.LogWarning(propName + " - No HSM9000 timeout has been specified. Defaulting to 10000ms.");
				m_timeoutMs = 10000;
			}
		}
		if(timeoutMs != null && timeoutMs.length() != 0)
			m_timeoutMs = Integer.parseInt(timeoutMs);
		
		// Has no hsm9000 fallback; anything missing or empty gives DEFAULT_CONNECT_TIMEOUT_MS.
		propName = propStartStr() + "payShield.connectTimeoutMs";
		String connectTimeoutMs = props.getProperty(propName);
		if(connectTimeoutMs != null && connectTimeoutMs.length() != 0)
		{
			m_connectTimeoutMs = Integer.parseInt(connectTimeoutMs);
		}
		else
		{
			m_connectTimeoutMs = DEFAULT_CONNECT_TIMEOUT_MS;
		}


		// Only the exact text "true", in any case, selects the variant LMK; any other non-empty
		// value selects the Key Block LMK.
		propName = propStartStr() + "hsm9000.useVariantLmk";
		String useVariantLmk = props.getProperty(propName);
		if(useVariantLmk == null || useVariantLmk.length() == 0)
		{
			propName = propStartStr() + "payShield.useVariantLmk";
			useVariantLmk = props.getProperty(propName);
			if(useVariantLmk == null || useVariantLmk.length() == 0)
			{
				KSigLog.LogWarning(propName + " is not set. Defaulting to Key Block LMK.");
				m_useVariantLmk = false;
			}
		}
		// Decides which request layout EI and EW use, and how the EI reply's private key is read
		// back.
		if(useVariantLmk != null && useVariantLmk.length() != 0)
			m_useVariantLmk = useVariantLmk.compareToIgnoreCase("true") == 0 ? true : false;

		// The number is later formatted as two digits, so 5 becomes "%05" in the request.
		propName = propStartStr() + "hsm9000.lmkId";
		String lmkIdStr = props.getProperty(propName);
		if(lmkIdStr == null || lmkIdStr.length() == 0)
		{
			propName = propStartStr() + "payShield.lmkId";
			lmkIdStr = props.getProperty(propName);
			if(lmkIdStr == null || lmkIdStr.length() == 0)
			{
				KSigLog.LogWarning(propName + " - No LMK ID has been specified. The LMK set as the default on the HSM will be used.");
				m_lmkId = -1;
			}
		}
		// Overwrites the -1 sentinel only when a value was found under one of the two names.
		if(lmkIdStr != null && lmkIdStr.length() != 0)
			m_lmkId = Integer.parseInt(lmkIdStr);
		
		// Unset means plain TCP, even though the field initialiser says true; only "true", in any
		// case, enables TLS.
		propName = propStartStr() + "payShield.useTls";
		String usTls = props.getProperty(propName);
		if(usTls == null || usTls.length() == 0)
		{
			KSigLog.LogWarning(propName + " is not set. Defaulting to not using TLS.");
			m_useTls = false;
		}
		else
			m_useTls = usTls.compareToIgnoreCase("true") == 0 ? true : false;

	}

	/**
	 * Opens a new socket for one request, then wires DataOutputStream and DataInputStream wrappers
	 * onto it. Any failure, including the explicit isConnected check, is rethrown as a
	 * KTokenException naming the host and port.
	 */
	private void initialise() throws KTokenException
	{


		try
		{

			// The TLS socket is created unconnected so that connect can apply m_connectTimeoutMs.
			// The plain path uses the Socket(host, port) constructor, which takes no such timeout.
			if(m_useTls) 
			{
				SSLSocketFactory sockFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
				m_clientSocket = sockFactory.createSocket();
				// The default SSLSocketFactory relies on the JVM's default trust store and key
				// material.
				m_clientSocket.connect(new InetSocketAddress(m_server, m_port), m_connectTimeoutMs);

				if(m_clientSocket != null) 
				{              
					SSLSocket sock = (SSLSocket) m_clientSocket;
					SSLParameters sslParams = sock.getSSLParameters();
					// Setting the endpoint identification algorithm to "HTTPS" makes the handshake
					// check that the certificate matches m_server, in addition to chain
					// validation.
					sslParams.setEndpointIdentificationAlgorithm("HTTPS");
					sock.setSSLParameters(sslParams);
					sock.startHandshake();
				}

			}
			else
				m_clientSocket = new Socket(m_server, m_port);

			// Applies to every later read in sendMessage; an expiry raises SocketTimeoutException,
			// which sendMessage reports as "did not respond in time".
			m_clientSocket.setSoTimeout(m_timeoutMs);
			outToServer = m_clientSocket.getOutputStream();
			out = new DataOutputStream(outToServer);

			inFromServer = m_clientSocket.getInputStream();
			in = new DataInputStream(inFromServer);

			// Throwing inside the try means this message gets wrapped again by the catch below.
			if(m_clientSocket.isConnected() == false)
				throw new KTokenException("Failed to connect to HSM at IP Address/server: " + m_server + " port: " + m_port);

		}
		catch(Exception e)
		{
			// getMessage may be null for some exceptions, in which case the text ends in "null".
			throw new KTokenException("Failed to connect to HSM at IP Address/server: " + m_server + " port: " + m_port + ". Error: " + e.getMessage());
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Closes the wrappers, then the raw streams, then the socket, and swallows any close error so
	 * that sendMessage's finally cannot mask the real outcome. The fields are not cleared; the
	 * next initialise replaces them.
	 */
	@Override
	public void disconnect()
	{
		try
		{
			if(out != null)
				out.close();
			if(outToServer != null)
				outToServer.close();
			if(in != null)
				in.close();
			if(inFromServer != null)
				inFromServer.close();
			if(m_clientSocket != null)
				m_clientSocket.close();
		}
		catch(Exception e)
		{}

	}

	/**
	 * Writes the header characters in place at indexes 2 to m_headerLength + 1, just after the two
	 * length bytes. The array is returned only for chaining.
	 */
	private byte[] addHeader(byte[] buf)
	{
		// With the default header length of 4, bytes 2..5 become spaces.
		for(int i = 2; i < m_headerLength + 2; i++)
			buf[i] = (byte)m_headerChar;

		return buf;
	}

	/**
	 * Throws a plain Exception, which sendMessage's general catch turns into a KTokenException.
	 */
	private void checkHeaderExpected(byte[] returnedHeader) throws Exception
	{
		for(int i = 0; i < m_headerLength; i++)
		{
			if(returnedHeader[i] != (byte)m_headerChar)
				throw new Exception("The returned header did not match the header which was sent");
		}
	}

	/**
	 * Performs one complete round trip: connect, send the framed m_requestMsg, read a framed reply
	 * into m_responseMsg, then always disconnect in finally. The caller must have filled
	 * m_requestMsg through newRequest and addString/addBytes first.
	 */
	private void sendMessage() throws KTokenException
	{

		KSigLog.LogDebug("payShield Token: Sending message to HSM...");

		// Each command gets its own connection, because the finally block below closes it again.
		initialise();

		try
		{  

			// The frame is [2-byte length][header][request]. Example: the 5-byte N0 request with a
			// 4-byte header gives totalSize 11.
			int totalSize = m_requestMsg.length + m_headerLength + m_sizeBytes;
			byte[] totalMsg = new byte[totalSize];
			// The prefix counts the header and payload but not itself: for totalSize 11 it is 9,
			// written high byte first as 0x00 0x09.
			totalMsg[0] = (byte)((totalSize - m_sizeBytes) >> 8 );
			totalMsg[1] = (byte)(totalSize - m_sizeBytes);
			// The returned array is the same one passed in, so the length bytes written above are
			// kept.
			totalMsg = addHeader(totalMsg);

			System.arraycopy(m_requestMsg, 0, totalMsg, m_headerLength + m_sizeBytes, m_requestMsg.length);

			long startTime = System.currentTimeMillis();

			out.write(totalMsg); 

			//read number of bytes returned 16 bits (2 bytes)
			byte[] responseSizeBytes = new byte[m_sizeBytes];

			// Needs both length bytes from a single read; -1 means the HSM closed the connection
			// without replying.
			int sizeBytesRead = in.read(responseSizeBytes, 0, m_sizeBytes);
			if(sizeBytesRead == -1)
				throw new KTokenException("The HSM failed to send a response.");
			else if(sizeBytesRead != m_sizeBytes)
				throw new KTokenException("An unexpected number of bytes was returned from the HSM.");

			long endTime = System.currentTimeMillis();

			KSigLog.LogDebug("payShield Token: Received message from HSM in " + (endTime - startTime) + " milliseconds");

			// getIntFromBytes decodes the big-endian prefix, and the header is subtracted.
			// Example: a prefix of 0x00 0x0C with a 4-byte header leaves an 8-byte payload.
			int responseSize = getIntFromBytes(responseSizeBytes) - m_headerLength;

			KSigLog.LogDebug("payShield Token: Response from HSM is " + responseSize + " bytes");

			//read header
			byte[] returnedHeader = new byte[m_headerLength];
			// Like the length read, this expects the whole header from one read call.
			int headerBytesRead = in.read(returnedHeader, 0, m_headerLength);

			if(headerBytesRead != m_headerLength)
				throw new KTokenException("An unexpected number of bytes was returned from the HSM");

			// The HSM echoes the header, so a mismatch means the reply is not an answer to this
			// request.
			checkHeaderExpected(returnedHeader); //throws exception if there is a mismatch

			//read the rest of the message
			m_responseMsg = new byte[responseSize];

			// Loops because a socket read may return fewer bytes than asked. It stops early at end
			// of stream, and the size check after the loop then fails.
			int dataSize = 0;
			while(dataSize < responseSize)
			{
				int n = in.read(m_responseMsg, dataSize, responseSize - dataSize);
				if(n == -1)
					break;
				dataSize += n;
			}
			if(dataSize != responseSize)
				throw new KTokenException("An unexpected number of bytes was returned from the HSM");

			// Resetting here lets each command's parser start reading at the response code.
			m_responsePtr = 0;
		}

		catch(SocketTimeoutException timeoutEx)
		{
			throw new KTokenException("There was an error sending the message. The HSM did not respond in time. " + timeoutEx.getMessage());
		}
		catch(SocketException socketEx)
		{
			// The message is rethrown; no reconnect is made here, since the next sendMessage call
			// opens a new connection anyway.
			KSigLog.LogDebug("payShield Token: There was a connection error - attempting to re-establish a connection...");

			throw new KTokenException("There was an error sending the message. " + socketEx.getMessage());
		}
		catch(Exception e)
		{
			throw new KTokenException("There was an error sending the message. " + e.getMessage());
		}

		finally
		{
			// Runs on success and on every failure path, so no socket outlives a single command.
			disconnect();
		}
	}

	/* (non-Javadoc)
	 * @see com.misario.ezsign.tokens.KToken#generateRsaKeyPair(int, java.lang.String)
	 */
	@Override
	public KKeyPair generateRsaKeyPair(int keySize, String keyId) throws KEzSignException
	{
		// Builds an EI request, checks for an "EJ"/"00" reply, then cuts the DER public key and
		// the LMK-protected private key out of the response. Both are returned hex-encoded under
		// the same keyId.
		KSigLog.LogDebug("payShield Token: Generating key pair of size " + keySize + " and key ID"+ keyId + "...");

		try
		{
			// Base length 14 = "EI"(2) + "0"(1) + 4-digit key size + "01"(2) + "#"(1) + "00"(2) +
			// "00"(2).
			int msgLength = CMD_EI_REQ_LEN;

			// Example: key block LMK with lmkId 1 gives 14 + 3 = 17 bytes; a variant LMK with
			// lmkId 1 gives 14 + 3 - 5 = 12.
			if(m_lmkId != -1)
			  msgLength += 3; //%NN  

			// The length must equal what is actually appended: addBytes throws on overflow, and
			// any unfilled tail would be sent as zero bytes.
			if(m_useVariantLmk)
			{
				msgLength -= 5; //no invalid LMK scheme or no of key blocks
			}

			newRequest(msgLength);

			addString("EI"); //command - 2
			addString("0"); //key type - 1
			//key length 4 e.g. 1536 - 4
			String strKeyLen = Integer.toString(keySize);
			// Left-pads to four digits: 2048 stays "2048", 512 becomes "0512". Sizes over 9999
			// would add more than four characters and overflow the buffer.
			addString(("0000" + strKeyLen).substring(strKeyLen.length()));
			addString("01"); //'01' encode output key in the DER encoding of X.509 PKI Public Key Defined in PKCS #1

			if(m_lmkId != -1)
				addString("%" + String.format("%02d", m_lmkId));

			// These three fields make up the 5 bytes subtracted for the variant LMK above.
			if(!m_useVariantLmk) //ignore if using variant LMK
			{
				addString("#"); //invalid LMK scheme - 1
				addString("00"); //number of key blocks for Key Block LMK only - 2
				addString("00"); //invalid key block type
			}

			// After this returns, m_responseMsg holds the reply and the cursor is at 0.
			sendMessage();

			// Both codes are read before either is checked, so a reply shorter than four bytes
			// fails here with a length error.
			String responseCode = getString(2);
			String responseIndicator = getString(2);

			// Response code and error indicator are checked separately, so a wrong command echo is
			// reported before the error code is decoded.
			if(responseCode.compareToIgnoreCase("EJ") != 0) //expected response code
				throw new KEzSignException("There was an error generating the key pair. Expected response code: EJ, received: " + responseCode);

			if(responseIndicator.compareToIgnoreCase("00") != 0) //00 = no errors
			{
				String errorMsg = responseIndicator + ": Unknown error";
				if(responseIndicator.compareTo("03") == 0)
					errorMsg = "03: Invalid public key encoding type";                 
				if(responseIndicator.compareTo("04") == 0)
					errorMsg = "04: Length error (the key length of " + keySize + " is not supported)";
				if(responseIndicator.compareTo("05") == 0)
					errorMsg = "05: Invalid key type";
				if(responseIndicator.compareTo("06") == 0)
					errorMsg = "06: Public exponent length error";
				if(responseIndicator.compareTo("08") == 0)
					errorMsg = "08: Supplied public exponent is even";
				if(responseIndicator.compareTo("13") == 0)
					errorMsg = "13: LMK error; report to supervisor (Check that an LMK resides at the ID specified by lmkId)";
				if(responseIndicator.compareTo("15") == 0)
					errorMsg = "15: Error in input data (LMK is specified as a " + (m_useVariantLmk ? "variant" : "Key Block") + " LMK. Check that the LMK on the HSM at the ID specified by lmkId is the same type)";
				if(responseIndicator.compareTo("17") == 0)
					errorMsg = "17: Not in Authorized state. Authorise generate.rsa.host (or generate '03' from the payShield manager)";
				if(responseIndicator.compareTo("47") == 0)
					errorMsg = "47: Algorithm not licensed";
				if(responseIndicator.compareTo("48") == 0)
					errorMsg = "48: Stronger LMK required to protect this size RSA key";
				if(responseIndicator.compareTo("68") == 0)
					errorMsg = "68: Command disabled. The EI command must be enabled on the HSM";


				throw new KEzSignException("There was an error generating the key pair. HSM returned error code: " + errorMsg);
			}

			//the public key is returned as a DER encoded sequence
			int derPKFromPtr = m_responsePtr;

			//First do a sanity check to determine if this is actually a DER encoded Sequence
			if(m_responseMsg[m_responsePtr] != 0x30) // hex should start with '30'
				throw new KEzSignException("There was an error generating the key pair. The Public Key data from the HSM did not contain a valid DER sequence");

			// Steps past the 0x30 SEQUENCE tag so that getDERLength reads the length octets that
			// follow it.
			m_responsePtr++;

			// After this call the cursor is at the first content byte, so the sequence ends
			// pubKeyLen bytes further on.
			int pubKeyLen = getDERLength();

			// Exclusive end of the whole DER structure, used later with derPKFromPtr, which points
			// at the tag.
			int derPKToPtr = m_responsePtr + pubKeyLen;

			// Mainly moves the cursor past the key contents; the array is replaced below with the
			// full encoding, including tag and length bytes.
			byte[] derPublicKey = getBytes(pubKeyLen);//skip

			//private key
			byte[] privateKey = null;

			// A variant LMK reply gives an explicit ASCII length for the private key. The key
			// block reply is parsed as taking everything after its four length characters.
			if(m_useVariantLmk)
			{
				//next part of response is Binary Private Key Length, encoded in ASCII (4 bytes)
				byte[] pkLenBytes = getBytes(4); 
				String strPkLen =  new String(pkLenBytes, "UTF-8");

				// Four ASCII digits such as "0680" give 680, which is then the number of key bytes
				// read.
				int pkLen = Integer.parseInt(strPkLen);

				privateKey = getBytes(pkLen);
			}
			else
			{
				// Discards the four length characters and takes the rest of the response as the
				// key block.
				getString(4); //skip binary key length encoded in ascii
				privateKey = getRemainingBytes();
			}

			// Re-reads from the tag through the end of the contents, so the stored public key is a
			// complete DER SEQUENCE that getPublicKey can parse.
			derPublicKey = getBytesFromTo(derPKFromPtr, derPKToPtr); 

			// Both halves are stored as hex strings; getPublicKey and the sign methods convert
			// them back with KConvert.HexStrToBytes.
			KKeyPair kp = new KKeyPair(new KObject(keyId, KObject.KObjectType.PUBLICKEY, KConvert.BytesToHexStr(derPublicKey), KAlgorithmUtils.RSA), new KObject(keyId, KObject.KObjectType.PRIVATEKEY, KConvert.BytesToHexStr(privateKey), KAlgorithmUtils.RSA));

			KSigLog.LogDebug("payShield Token: Key pair created OK");

			return kp;
		}
		catch(Exception e)
		{
			throw new KEzSignException("There was an error generating the key pair. Error: " + e.getMessage());
		}

	}

	/* (non-Javadoc)
	 * @see com.misario.ezsign.tokens.KToken#getPublicKey(com.misario.ezsign.tokens.objects.KObject)
	 */
	@Override
	public PublicKey getPublicKey(KObject pubKeyObj) throws KEzSignException
	{
		// Rebuilds a Java RSA public key from the hex data that generateRsaKeyPair stored. That
		// data is a DER SEQUENCE of modulus then exponent, the PKCS#1 RSAPublicKey layout.
		if(pubKeyObj == null)
			throw new KEzSignException("Could not get public key as the key object was null");

		try
		{
			// Any bad hex, DER or key-spec error is caught below and rethrown as KEzSignException.
			String pkDerEncoding = pubKeyObj.data();

			//create public key
			byte[] pubKeyBytes = KConvert.HexStrToBytes(pkDerEncoding);

			// Element 0 must be the modulus and element 1 the public exponent; any other structure
			// fails in getInstance.
			ASN1Sequence sequence = ASN1Sequence.getInstance(pubKeyBytes);
			ASN1Integer modulusInt = ASN1Integer.getInstance(sequence.getObjectAt(0));
			ASN1Integer exponentInt = ASN1Integer.getInstance(sequence.getObjectAt(1));

			// getPositiveValue treats the modulus bytes as unsigned, so a leading 0xFF byte cannot
			// turn it negative.
			BigInteger modulus = modulusInt.getPositiveValue();
			BigInteger exponent = exponentInt.getValue();
			RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, exponent);
			KeyFactory factory = KeyFactory.getInstance("RSA");
			return factory.generatePublic(spec);
		}
		catch(Exception e)
		{
			throw new KEzSignException("Could not get public key.  " + e.getMessage());
		}
	}

	//maps the hash algorithm to the HSM hash identifier
	private String getHashId(int hashAlg) throws KSigningException
	{
		// Any algorithm outside the five listed throws KSigningException, which aborts
		// signAndHashDataPkcs1 before anything is sent to the HSM.
		switch(hashAlg)
		{
		case KAlgorithmUtils.SHA1:
			return "01";
		case KAlgorithmUtils.SHA224:
			return "05";
		case KAlgorithmUtils.SHA256:
			return "06";
		case KAlgorithmUtils.SHA384:
			return "07";
		case KAlgorithmUtils.SHA512:
			return "08";
		default:
			throw new KSigningException("Algorithm not supported by this token");

		}
	}

	/**
	 * Sends an EW command with the fixed hash identifier "04" and returns the raw signature bytes
	 * from the reply. It builds the same request layout as signAndHashDataPkcs1, which differs
	 * only in choosing the hash identifier through getHashId.
	 */
	@Override
	public byte[] signHashedDataRaw(byte[] data, KObject key) throws KSigningException
	{
		try
		{
			// key.objectId() runs before the null checks below, so a null key reaches the outer
			// catch as a NullPointerException.
			KSigLog.LogDebug("payShield Token: Signing data with key " + key.objectId() + "...");

			if(data == null || data.length == 0)
				throw new KSigningException("Signing failed.  Data to sign was null or empty");

			if(key == null)
				throw new KSigningException("Signing failed.  Signing key was null or empty");

			// Data larger than 32000 bytes is rejected before any request is built.
			int maxDataLen = 32000;

			if(data.length > maxDataLen)
				throw new KSigningException("Signing failed.  Data was larger than the maximum permitted of " + maxDataLen + " data must be hashed first");

			try
			{
				//build the sign command
				byte[] privKeyBytes = KConvert.HexStrToBytes(key.data());

				//generate request
				int msgLength = 19 + data.length + privKeyBytes.length; 
				// Base 19 = "EW"(2) + hash id(2) + signature id(2) + pad mode(2) + data length(4)
				// + ";"(1) + "99"(2) + key length(4). Example: 32 data bytes, a 600-byte key and
				// an LMK id give 19 + 32 + 600 + 3 = 654.
				if(m_lmkId != -1)
					msgLength += 3; //%NN
				// Allocates exactly msgLength bytes; each add call below must fit inside it, or
				// addBytes throws.
				newRequest(msgLength);

				addString("EW"); //command - 2
				addString("04"); // Hash Identifier - 2 
				addString("01"); // Signature Identifier - 2 
				addString("01"); // Pad Mode - 2 
				String dataLen = Integer.toString(data.length);
				// Four-digit, zero-padded data length: 32 bytes becomes "0032".
				addString(("0000" + dataLen).substring(dataLen.length())); //length of message - 4
				addBytes(data); //message to sign
				addString(";"); // public key type- 1
				addString("99"); // RSA Key Scheme LMK - 2
				// Both branches add four characters, so msgLength is the same for either LMK type.
				if(m_useVariantLmk)
				{
					String pkLen = Integer.toString(privKeyBytes.length);
					addString(("0000" + pkLen).substring(pkLen.length())); //private key length - 4
				}
				else
					addString("FFFF"); // KBPK Length (not used)			
				// The key bytes are the LMK-protected private key exactly as generateRsaKeyPair
				// returned it, decoded back from hex.
				addBytes(privKeyBytes);

				// Appended last, after the key, and counted by the +3 above.
				if(m_lmkId != -1)
					addString("%" + String.format("%02d", m_lmkId));

				sendMessage();

				String responseCode = getString(2);

				// The reply must begin with "EX" followed by the "00" indicator; any other
				// indicator is mapped to a message and thrown.
				if(responseCode.compareToIgnoreCase("EX") != 0) //expected response code
					throw new KSigningException("Signing failed.  Expected response code: EX, but received: " + responseCode);

				String responseIndicator = getString(2); //read the next 2 chars = response code or 00 if OK

				if(responseIndicator.compareToIgnoreCase("00") != 0) //00 = no errors
				{
					String errorMsg = responseIndicator + ": Unknown error code";
					if(responseIndicator.compareTo("03") == 0)
						errorMsg = "03: Invalid secret key type";
					else if(responseIndicator.compareTo("04") == 0)
						errorMsg = "04: Invalid secret key flag";
					else if(responseIndicator.compareTo("05") == 0)
						errorMsg = "05: Invalid hash identifier";
					else if(responseIndicator.compareTo("06") == 0)
						errorMsg = "06: Invalid signature identifier";
					else if(responseIndicator.compareTo("07") == 0)
						errorMsg = "07: Invalid pad mode identifier";
					else if(responseIndicator.compareTo("13") == 0)
						errorMsg = "13: LMK error; report to supervisor (Check that an LMK resides at the ID specified by lmkId)";
					else if(responseIndicator.compareTo("15") == 0)
						errorMsg = "15: Error in input data (LMK is specified as a " + (m_useVariantLmk ? "variant" : "Key Block") + " LMK. Check that the LMK on the HSM at the ID specified by lmkId is the same type)";
					else if(responseIndicator.compareTo("47") == 0)
						errorMsg = "47: DSP error; report to supervisor";
					else if(responseIndicator.compareTo("49") == 0)
						errorMsg = "49: Secret key error; report to supervisor";
					else if(responseIndicator.compareTo("74") == 0)
						errorMsg = "74: Invalid digest info syntax (no-hash mode only)";
					else if(responseIndicator.compareTo("76") == 0)
						errorMsg = "76: Hash length error";
					else if(responseIndicator.compareTo("78") == 0)
						errorMsg = "78: Secret key length error";
					else if(responseIndicator.compareTo("80") == 0)
						errorMsg = "80: Message length error";
					else if(responseIndicator.compareTo("85") == 0)
						errorMsg = "85: Invalid OAEP Mask Generation Function";
					else if(responseIndicator.compareTo("86") == 0)
						errorMsg = "86: Invalid OAEP MGF Hash Function";
					else if(responseIndicator.compareTo("87") == 0)
						errorMsg = "87: OAEP Parameter Error";
					else if(responseIndicator.compareTo("88") == 0)
						errorMsg = "88: OAEP Error";

					throw new KSigningException("Signing failed.  HSM returned error code: " + errorMsg);
				}

				KSigLog.LogDebug("payShield Token: Sign command completed OK");

				// Reply layout after "EX00": four ASCII digits giving the signature length, then
				// that many signature bytes. For example "0256" followed by 256 bytes.
				byte[] lenOfSigBytes = getBytes(4); //length of signature encoded in ascii
				String strSigLen =  new String(lenOfSigBytes, "UTF-8");
				int sigLen = Integer.parseInt(strSigLen);

				byte[] signature = getBytes(sigLen); //signature

				return signature;
			}
			catch(Exception e)
			{
				throw new KSigningException("Signing failed.  There was an error signing the data: " + e.getMessage());
			}

		}

		catch(Exception e)
		{
			throw new KSigningException("Signing failed.  There was an error signing the data: " + e.getMessage());
		}
	}


	/**
	 * Always throws KSigningException for this token; callers sign through signHashedDataRaw or
	 * signAndHashDataPkcs1 instead.
	 */
	public byte[] signData(byte[] digestedData, KObject key) throws KSigningException {

		throw new KSigningException("Not implemented for this token type");
	}

	/**
	 * Same EW exchange as signHashedDataRaw, except that the hash identifier comes from
	 * getHashId(hashAlg). An unsupported hashAlg therefore fails before any connection is made.
	 */
	public byte[] signAndHashDataPkcs1(byte[] data, KObject key, int hashAlg) throws KSigningException
	{
		try
		{
			KSigLog.LogDebug("payShield Token: Signing data with key " + key.objectId() + "...");

			if(data == null || data.length == 0)
				throw new KSigningException("Signing failed.  Data to sign was null or empty");

			if(key == null)
				throw new KSigningException("Signing failed.  Signing key was null or empty");

			// Data larger than 32000 bytes is rejected before any request is built.
			int maxDataLen = 32000;

			if(data.length > maxDataLen)
				throw new KSigningException("Signing failed.  Data was larger than the maximum permitted of " + maxDataLen + " data must be hashed first");

			try
			{
				//build the sign command
				byte[] privKeyBytes = KConvert.HexStrToBytes(key.data());

				//generate request
				int msgLength = 19 + data.length + privKeyBytes.length; 
				// Uses the same 19-byte base as signHashedDataRaw, plus 3 bytes when an LMK id is
				// configured.
				if(m_lmkId != -1)
					msgLength += 3; //%NN
				newRequest(msgLength);

				addString("EW"); //command - 2
				// For example, SHA-256 maps to "06", always two characters, so the base length is
				// unchanged.
				addString(getHashId(hashAlg)); // Hash Identifier - 2 
				addString("01"); // Signature Identifier - 2 
				addString("01"); // Pad Mode - 2 
				String dataLen = Integer.toString(data.length);
				addString(("0000" + dataLen).substring(dataLen.length())); //length of message - 4
				addBytes(data); //message to sign
				addString(";"); // public key type- 1
				addString("99"); // RSA Key Scheme LMK - 2
				if(m_useVariantLmk)
				{
					String pkLen = Integer.toString(privKeyBytes.length);
					addString(("0000" + pkLen).substring(pkLen.length())); //private key length - 4
				}
				else
					addString("FFFF"); // KBPK Length (not used)
				addBytes(privKeyBytes);

				if(m_lmkId != -1)
					addString("%" + String.format("%02d", m_lmkId));

				// Opens and closes its own connection; the parse below reads only from
				// m_responseMsg.
				sendMessage();

				String responseCode = getString(2);

				if(responseCode.compareToIgnoreCase("EX") != 0) //expected response code
					throw new KSigningException("Signing failed.  Expected response code: EX, but received: " + responseCode);

				String responseIndicator = getString(2); //read the next 2 chars = response code or 00 if OK

				if(responseIndicator.compareToIgnoreCase("00") != 0) //00 = no errors
				{
					String errorMsg = responseIndicator + ": Unknown error code";
					if(responseIndicator.compareTo("03") == 0)
						errorMsg = "03: Invalid secret key type";
					else if(responseIndicator.compareTo("04") == 0)
						errorMsg = "04: Invalid secret key flag";
					else if(responseIndicator.compareTo("05") == 0)
						errorMsg = "05: Invalid hash identifier";
					else if(responseIndicator.compareTo("06") == 0)
						errorMsg = "06: Invalid signature identifier";
					else if(responseIndicator.compareTo("07") == 0)
						errorMsg = "07: Invalid pad mode identifier";
					else if(responseIndicator.compareTo("13") == 0)
						errorMsg = "13: LMK error; report to supervisor (Check that an LMK resides at the ID specified by lmkId)";
					else if(responseIndicator.compareTo("15") == 0)
						errorMsg = "15: Error in input data (LMK is specified as a " + (m_useVariantLmk ? "variant" : "Key Block") + " LMK. Check that the LMK on the HSM at the ID specified by lmkId is the same type)";
					else if(responseIndicator.compareTo("47") == 0)
						errorMsg = "47: DSP error; report to supervisor";
					else if(responseIndicator.compareTo("49") == 0)
						errorMsg = "49: Secret key error; report to supervisor";
					else if(responseIndicator.compareTo("74") == 0)
						errorMsg = "74: Invalid digest info syntax (no-hash mode only)";
					else if(responseIndicator.compareTo("76") == 0)
						errorMsg = "76: Hash length error";
					else if(responseIndicator.compareTo("78") == 0)
						errorMsg = "78: Secret key length error";
					else if(responseIndicator.compareTo("80") == 0)
						errorMsg = "80: Message length error";
					else if(responseIndicator.compareTo("85") == 0)
						errorMsg = "85: Invalid OAEP Mask Generation Function";
					else if(responseIndicator.compareTo("86") == 0)
						errorMsg = "86: Invalid OAEP MGF Hash Function";
					else if(responseIndicator.compareTo("87") == 0)
						errorMsg = "87: OAEP Parameter Error";
					else if(responseIndicator.compareTo("88") == 0)
						errorMsg = "88: OAEP Error";

					throw new KSigningException("Signing failed.  HSM returned error code: " + errorMsg);
				}

				KSigLog.LogDebug("payShield Token: Sign command completed OK");

				// As in signHashedDataRaw, a non-numeric length throws NumberFormatException, and
				// a length past the end of the reply throws from getBytes.
				byte[] lenOfSigBytes = getBytes(4); //length of signature encoded in ascii
				String strSigLen =  new String(lenOfSigBytes, "UTF-8");
				int sigLen = Integer.parseInt(strSigLen);

				byte[] signature = getBytes(sigLen); //signature

				return signature;
			}
			catch(Exception e)
			{
				throw new KSigningException("Signing failed.  There was an error signing the data: " + e.getMessage());
			}

		}

		catch(Exception e)
		{
			throw new KSigningException("Signing failed.  There was an error signing the data: " + e.getMessage());
		}

	}

	/* (non-Javadoc)
	 * @see com.misario.ezsign.tokens.KToken#generateRandomBytes(int)
	 */
	@Override
	public byte[] generateRandomBytes(int numBytes) throws KEzSignException 
	{
		KSigLog.LogDebug("payShield Token: Generating " + numBytes + " random bytes");

		// Range 1..256 is checked locally, so the count always fits the three-digit field, for
		// example 16 becomes "016".
		if(numBytes < 1)
			throw new KEzSignException("Generate Random - number of bytes must be greater than 0");

		if(numBytes > 256)
			throw new KEzSignException("Generate Random - the maximum number of bytes that can be generated is 256.  " + numBytes + " was requested");

		try
		{
			// Exactly 5 bytes: "N0" plus the three-digit count.
			newRequest(CMD_N0_REQ_LEN);
			addString("N0"); //command - 2

			String strNumRandomBytesStr = Integer.toString(numBytes);
			// Pads with "000" and drops the leading characters: "000" + "256" becomes "256", and
			// "000" + "7" becomes "007".
			addString(("000" + strNumRandomBytesStr).substring(strNumRandomBytesStr.length())); //number of bytes to generate - 3

			sendMessage();

			// An "N1"/"00" reply carries the random bytes straight after the four code characters,
			// with no length field, so exactly numBytes are read.
			String responseCode = getString(2);
			String responseIndicator = getString(2);

			if(responseCode.compareToIgnoreCase("N1") != 0) //expected response code
				throw new KEzSignException("There was an error generating the random number. Expected response code: N1, received: " + responseCode);

			if(responseIndicator.compareToIgnoreCase("00") != 0) //00 = no errors
			{
				String errorMsg = responseIndicator + ": Unknown error";
				if(responseIndicator.compareTo("01") == 0)
					errorMsg = "01: Invalid random value length";
				throw new KEzSignException("There was an error generating the random number. HSM returned error code: " + errorMsg);
			}

			//number of bytes returned - this is not a returned parameter
			byte[] rvBytes = getBytes(numBytes);

			KSigLog.LogDebug("payShield Token: Random number generated OK");

			return rvBytes;
		}
		catch(Exception e)
		{
			throw new KEzSignException("There was an error generating the random number. Error: " + e.getMessage());
		}
	}

	/**
	 * Copies m_responseMsg from fromPtr up to, but not including, toPtr, without moving
	 * m_responsePtr. It has no bounds check of its own, so an out-of-range pointer raises
	 * ArrayIndexOutOfBoundsException.
	 */
	private byte[] getBytesFromTo(int fromPtr, int toPtr) throws Exception
	{                
		byte[] returnedBytes = new byte[toPtr-fromPtr];
		int byteCount = 0;

		for(int b = fromPtr; b < toPtr; b++)
		{
			returnedBytes[byteCount] = m_responseMsg[b]; //copy bytes into byte array
			byteCount++;
		}

		return returnedBytes;
	}

	/**
	 * Returns the next numBytes bytes at the cursor and advances the cursor past them.
	 */
	private byte[] getBytes(int numBytes) throws Exception
	{
		// Throws before copying if the request runs past the end of the response, so the cursor is
		// left unchanged on failure.
		if(numBytes + m_responsePtr > m_responseMsg.length)
			throw new Exception("The data returned from the HSM was not of the expected length");

		byte[] returnedBytes = new byte[numBytes];
		int byteCount = 0;

		for(int b = m_responsePtr; b < numBytes + m_responsePtr; b++)
		{
			returnedBytes[byteCount] = m_responseMsg[b]; //copy bytes into byte array
			byteCount++;
		}

		// Moving the cursor is what lets consecutive getString and getBytes calls read consecutive
		// fields.
		m_responsePtr += numBytes;

		return returnedBytes;
	}

	/**
	 * Takes everything from the cursor to the end and leaves the cursor at the end; it returns an
	 * empty array if nothing remains.
	 */
	private byte[] getRemainingBytes()
	{
		byte[] returnedBytes = new byte[m_responseMsg.length - m_responsePtr];
		int byteCount = 0;

		for(int b = m_responsePtr; b < m_responseMsg.length; b++)
		{
			returnedBytes[byteCount] = m_responseMsg[b]; //copy bytes into byte array
			byteCount++;
		}

		m_responsePtr = m_responseMsg.length;

		return returnedBytes;
	}

	/**
	 * Reads a DER length at the cursor and leaves the cursor on the first content byte. The short
	 * form is one byte of 0..127. In the long form the low seven bits of the first byte count the
	 * big-endian length bytes that follow.
	 */
	public int getDERLength() throws Exception
	{
		int len;

		if(m_responsePtr >= m_responseMsg.length)
			throw new Exception("The response message returned from the HSM was not of the expected size");

		// Masking with 0xff treats the byte as unsigned, so only lengths 0..127 take the
		// single-byte path.
		if((m_responseMsg[m_responsePtr] & 0xff) <= 127) //<=127 is same as hex 7f
		{
			len = m_responseMsg[m_responsePtr++];
		}
		else if(m_responseMsg[m_responsePtr] == 0x80)
		{
			len = -1;
			m_responsePtr++;
		}

		else
		{
			// Example: 0x82 0x01 0x0A gives nbytes 2, and the length is 0x010A = 266.
			int nbytes = (m_responseMsg[m_responsePtr++] & 0x7f);

			if(m_responsePtr + nbytes > m_responseMsg.length)
				throw new Exception("The Public Key DER encoding returned from the HSM was incorrectly formatted");

			byte[] lenBytes = new byte[nbytes];

			System.arraycopy(m_responseMsg, m_responsePtr, lenBytes, 0, lenBytes.length);

			// Signum 1 reads the length bytes as an unsigned big-endian number.
			len = new BigInteger(1, lenBytes).intValue();

			m_responsePtr += nbytes;
		}
		return len;
	}

	/**
	 * Turns each byte into one char with no charset decoding, which is enough for the ASCII
	 * command codes and digits the HSM returns.
	 */
	private String getString(int numBytes) throws Exception
	{
		if(numBytes + m_responsePtr > m_responseMsg.length)
			throw new Exception("The data returned from the HSM was not of the expected length");

		StringBuilder sb = new StringBuilder();

		// Uses the same bounds rule as getBytes, so a short reply throws instead of returning a
		// truncated string.
		for(int b = m_responsePtr; b < numBytes + m_responsePtr; b++)
			sb.append((char)m_responseMsg[b]);

		m_responsePtr += numBytes;

		return sb.toString();
	}

	/**
	 * Must be called before any addString or addBytes for a new command. The size fixes the exact
	 * request length, and any unwritten bytes stay zero.
	 */
	private void newRequest(int reqSize)
	{
		m_requestMsg = new byte[reqSize];
		m_requestPtr = 0;
	}

	/**
	 * Converts pairs of hex digits into bytes after trimming whitespace: "0aFF" becomes {0x0A,
	 * (byte)0xFF}.
	 */
	public byte[] hexToBytes(String hex)
	{
		hex = hex.trim();
		int len = hex.length();
		byte[] data = new byte[len / 2];
		// An odd-length string fails on charAt(i + 1) for the last character.
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
					+ Character.digit(hex.charAt(i+1), 16));
		}
		return data;
	}

	/**
	 * Two uppercase hex digits per byte: {0x0A, (byte)0xFF} becomes "0AFF".
	 */
	public String bytesToHex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// %02X on a Byte prints its unsigned value, so -1 becomes "FF".
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	/**
	 * Decodes the two-byte big-endian length prefix. Reversing the bytes into a little-endian
	 * buffer is equivalent to reading them in their original order as big-endian.
	 */
	public int getIntFromBytes(byte[] bytes)
	{
		ByteBuffer bb = ByteBuffer.allocate(2);
		bb.order(ByteOrder.LITTLE_ENDIAN); 

		// Example: {0x00, 0x09} is put as 0x09 then 0x00, and getShort in little-endian order
		// gives 9. The buffer holds two bytes, so a longer input would overflow it.
		for(int i = (bytes.length - 1); i >= 0; i--)
		{
			bb.put(bytes[i]);
		}

		// The value is read as a signed 16-bit short and then widened to int.
		return (int)bb.getShort(0);
	}

	//add a String to the request, automatically moving the pointer to the new position
	void addString(String str) throws Exception
	{
		// getBytes() uses the platform default charset; for the ASCII command strings built here
		// that means one byte per character.
		byte[] bytesToAdd = str.getBytes();
		addBytes(bytesToAdd);
	}

	//add bytes to the request, automatically moving the pointer to the new position
	void addBytes(byte[] bytesToAdd) throws Exception
	{
		// Refuses any write past the size set by newRequest, so an undercounted msgLength shows up
		// as this exception.
		if (m_requestMsg.length < m_requestPtr + bytesToAdd.length)
			throw new Exception("There is not enough space in the request message to copy the data");

		int bytePos = 0;
		for (int b = m_requestPtr; b < bytesToAdd.length + m_requestPtr; b++) 
		{
			m_requestMsg[b] = bytesToAdd[bytePos]; //copy bytes into byte array
			bytePos++;
		}

		// Leaves m_requestPtr at the first unwritten byte, ready for the next field.
		m_requestPtr += bytesToAdd.length;
	}
}
