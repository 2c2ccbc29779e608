package com.misario.ezsign;

import com.misario.ezsign.channels.KChannel;
import com.misario.ezsign.channels.KPkiChannel;
import com.misario.ezsign.channels.KSymmetricChannel;
import com.misario.ezsign.log.KSigLog;
import com.misario.ezsign.tokens.objects.EzKeyPair;
import com.misario.ezsign.tokens.objects.EzKeyPairAndCsr;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.trans.KTransThreadLocal;
import com.misario.ezsign.trans.KTransaction;
import com.misario.ezsign.utils.KCertUtils;
import com.misario.ezsign.utils.KConvert;
import com.misario.ezsign.utils.KEncrypt;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This is the main class to interface with EzSign.
 * It loads all the channels, performs signing and verification, key pair generation,
 * certificate import and certificate request generation.
 *
 */

public class KEzSign
{
    String m_keyStorePath = "";
    /**
     * Keyed by channel name from channel.N.name. Names are unique because duplicates are skipped
     * while loading.
     */
    HashMap<String, KChannel> m_channels = new HashMap<String, com.misario.ezsign.channels.KChannel>();
    String m_currentProperties = "";
    String m_masterPassword;
    /**
     * Stays 1 for instances built with the no-argument constructor.
     */
    int m_instanceNum = 1;

    /**
     * Prefix for log lines so output from several KEzSign instances in one process can be told
     * apart by m_instanceNum.
     */
    final String INSTANCE_STR = "Instance ";

    /**
     * Construct EzSign and load the provided properties file
     * @throws KEzSignException thrown if the properties file argument is empty, does not exist or could not be opened
     */
    public KEzSign(String propertiesFilename, String masterPassword, int instanceNum) throws KEzSignException
    {
        // Runs first so the version line below is written with the default log output.
        this();

        KSigLog.LogEvent("EzSign version: " + KEzSignVersion.Get());

        // Kept so that reload() can repeat the same load with the same master password.
        m_currentProperties = propertiesFilename;
        m_masterPassword = masterPassword;
        m_instanceNum = instanceNum;

        loadPropertiesFromFile(propertiesFilename, masterPassword);
    }

    //
    // Use this to actually load the properties and process them
    //
    private void loadPropertiesFromFile(String propertiesFilename, String masterPassword) throws KEzSignException
    {
        //
        // Load the file and pass to processProperties routine
        //
        try
        {
            Properties props = loadProperties(propertiesFilename);
            processProperties(props, masterPassword);
        }
        catch(KEzSignException signEx)
        {
            // Rethrown as is so the message is not wrapped twice. Any other exception is logged
            // and wrapped with only its message.
            throw signEx;
        }
        catch(Exception ex)
        {
            KSigLog.LogError(ex.getMessage());
            throw new KEzSignException(ex.getMessage());
        }
    }

    public KEzSign()
    {
        // KSigLog is called statically. Every new KEzSign therefore resets log output for the
        // whole process to console only, overriding any earlier setLogLocation.
        KSigLog.setLogOutput(true, false, "");
    }


    /**
     * Load EzSign from the provided properties, see {@link #processProperties(Properties, String)}
     * @param props the properties file to load
     * @param masterPassword encryption key to protect the passwords in the properties file
     * @throws KEzSignException thrown if an error occurred processing the properties
     */
    public KEzSign(Properties props, String masterPassword, int instanceNum) throws KEzSignException
    {
        this();

        // m_currentProperties stays empty and m_masterPassword stays null here. reload() on an
        // instance built this way ends in loadProperties' empty-filename exception.
        m_instanceNum = instanceNum;
        processProperties(props, masterPassword);
    }

    /**
     * Use this to read in the properties file
     */
    public Properties loadProperties(String propertiesFilename) throws KEzSignException
    {
        KSigLog.LogDebug(INSTANCE_STR + m_instanceNum + ": " + "Loading properties file: " + propertiesFilename);

        // A null or empty name is rejected before any file access.
        if(propertiesFilename == null || propertiesFilename.length() == 0)
        {
            throw new KEzSignException("The file to the properties file provided was empty or null.  Could not load properties.");
        }

        File f = new File(propertiesFilename);
        // Checked first so the message names the missing file rather than an I/O error.
        if(!f.exists()) throw new KEzSignException("The properties file: " + propertiesFilename + " does not exist!  Could not load properties.");

        Properties props = null;
        FileInputStream is = null;
        try
        {
            props = new Properties();
            is = new FileInputStream(propertiesFilename);
            props.load(is);
        }
        catch(Exception ex)
        {
            throw new KEzSignException("There was an error loading the properties file: " + propertiesFilename + " " + ex.getMessage());
        }
        finally
        {
            try
            {
                // The stream is always closed. A failure while closing is ignored and the loaded
                // properties are still returned.
                if(is != null) is.close();
            }
            catch(Exception ex){}
        }

        return props;
    }

    /**
     * Logs out every channel, then empties the map. Exceptions are swallowed, so callers carry on
     * loading the new settings regardless.
     */
    private void clearSettings()
    {
        try
        {
            if(m_channels != null && m_channels.size() > 0)
            {
                for(Map.Entry<String, KChannel> pair : m_channels.entrySet())
                {
                    KChannel ch = pair.getValue();
                    ch.logout();
                }

                m_channels.clear();
            }
        }
        catch(Exception e){}
    }

    /**
     * Reload the provided properties file, properties must reference an existing file
     * @param propertiesFile the properties file to load
     * @param masterPassword the encryption password to protect the passwords in the properties file
     * @throws KEzSignException thrown if an error occurred processing the properties.
     */
    public void reloadProperties(String propertiesFile, String masterPassword) throws KEzSignException
    {
        // Clearing happens before the load. processProperties clears again, which is a no-op on
        // the already-empty map.
        clearSettings();
        loadPropertiesFromFile(propertiesFile, masterPassword);
    }

    /**
     * Reload the properties using the file loaded previously
     * @throws KEzSignException thrown if an error occurred processing the properties.
     */
    public void reload() throws KEzSignException
    {
        reloadProperties(m_currentProperties, m_masterPassword);
    }

    //
    // Processes just the logging properties
    //
    private void processLoggingProperties(Properties props)
    {
        //
        // Check to see if the log.level is set to an integer.
        // If it is not set then the log4j2 configuration is used
        //
        String logLevelStr = props.getProperty("log.level");

        // A missing or empty log.level leaves the current level untouched.
        if(logLevelStr == null || logLevelStr.length() == 0)
        {
            KSigLog.LogDebug("The log.level setting was not specified.  Defaulting to log4j2 configuration");
            return;
        }

        try
        {
            int logLevel = Integer.parseInt(logLevelStr);
            KSigLog.setLogLevel(logLevel);
        }
        catch(Exception e)
        {
            // Any value that Integer.parseInt rejects, such as "debug" or "4.0", falls back to
            // level 4.
            KSigLog.LogWarning("The log.level setting could not be parsed to a number.  Defaulting to debug level (4)");
            KSigLog.setLogLevel(4);
        }
    }

    /**
     * Every setting is validated, and every password decrypted, before the first
     * System.setProperty call below. A bad value therefore throws and leaves the JVM-wide TLS
     * properties exactly as they were.
     */
    private void processTlsProperties(Properties props, String masterPassword) throws KEzSignException
    {
        //
        // Set defaults
        //
        String trustStoreType = "jks";
        String trustStoreFilename = null;
        String trustStorePassword = "";
        String clientKeystoreType = "pkcs12";
        String clientKeystoreFilename = null;
        String clientKeystorePassword = "";

        //
        // Trust Store settings
        //
        String propName = "tls.trustStore.type";
        String trustStoreTypeProp = props.getProperty(propName);

        if(trustStoreTypeProp != null && trustStoreTypeProp.length() != 0)
        {
            // The comparison ignores case, and the value is stored as written, for example
            // "pkcs12" or "JKS".
            if(trustStoreTypeProp.compareToIgnoreCase("JKS") != 0 && trustStoreTypeProp.compareToIgnoreCase("PKCS12") != 0)
            {
                throw new KEzSignException(propName + " must be either JKS or PKCS12 but " + trustStoreTypeProp + " was passed");
            }

            trustStoreType = trustStoreTypeProp;
        }

        propName = "tls.trustStore.filename";
        String trustStoreFilenameProp = props.getProperty(propName);
        if(trustStoreFilenameProp != null && trustStoreFilenameProp.length() != 0)
        {
            File f = new File(trustStoreFilenameProp);
            if(!f.exists()) throw new KEzSignException(propName + " references a file that does not exist: " + trustStoreFilenameProp);

            trustStoreFilename = trustStoreFilenameProp;
        }

        // A password is required only when a trust store file is given. A password without a file
        // is decrypted but never applied.
        propName = "tls.trustStore.password";
        String trustStorePasswordProp = props.getProperty(propName);
        if(trustStorePasswordProp != null && trustStorePasswordProp.length() != 0)
        {
            trustStorePassword = decryptKeyStorePassword(trustStorePasswordProp, masterPassword, "Trust");
        }
        else if (trustStoreFilename != null)
        {
            throw new KEzSignException("No trust store password has been set. This is required when a trust store has been provided. Set the password in: " + propName);
        }

        //
        // Client Key Store settings
        //
        propName = "tls.clientKeyStore.type";
        String clientStoreTypeProp = props.getProperty(propName);

        if(clientStoreTypeProp != null && clientStoreTypeProp.length() != 0)
        {
            if(clientStoreTypeProp.compareToIgnoreCase("JKS") != 0 && clientStoreTypeProp.compareToIgnoreCase("PKCS12") != 0)
            {
                throw new KEzSignException(propName + " must be either JKS or PKCS12 but " + clientStoreTypeProp + " was passed");
            }

            clientKeystoreType = clientStoreTypeProp;
        }

        propName = "tls.clientKeyStore.filename";
        String clientKeyStoreFilenameProp = props.getProperty(propName);
        if(clientKeyStoreFilenameProp != null && clientKeyStoreFilenameProp.length() != 0)
        {
            File f = new File(clientKeyStoreFilenameProp);
            if(!f.exists()) throw new KEzSignException(propName + " references a file that does not exist: " + clientKeyStoreFilenameProp);

            clientKeystoreFilename = clientKeyStoreFilenameProp;
        }

        propName = "tls.clientKeyStore.password";
        String clientKeyStorePasswordProp = props.getProperty(propName);
        // The same rule as the trust store: the client password is mandatory only when a client
        // key store file is configured.
        if(clientKeyStorePasswordProp != null && clientKeyStorePasswordProp.length() != 0)
        {
            clientKeystorePassword = decryptKeyStorePassword(clientKeyStorePasswordProp, masterPassword, "Client");
        }
        else if(clientKeystoreFilename != null)
        {
            throw new KEzSignException("TLS is true but no client key store password has been set. This is required when payShield.useTls=true. This password must be set using the Management Utility");
        }

        //
        // Set the TLS values - Trust Store first
        //
        if(trustStoreFilename != null)
        {
            // These are JVM-wide system properties. They affect every TLS connection in the
            // process and every KEzSign instance, and the last configuration loaded wins. Nothing
            // here clears them, so a later configuration that omits the trust store leaves the
            // earlier values in force.
            System.setProperty("javax.net.ssl.trustStoreType", trustStoreType);
            System.setProperty("javax.net.ssl.trustStore", trustStoreFilename);
            System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
        }

        //
        // Now Set the Client Key Store
        //
        if(clientKeystoreFilename != null)
        {
            System.setProperty("javax.net.ssl.keyStoreType", clientKeystoreType);
            System.setProperty("javax.net.ssl.keyStore", clientKeystoreFilename);
            System.setProperty("javax.net.ssl.keyStorePassword", clientKeystorePassword);
        }
    }

    /**
     * The master password decrypts a key store password taken from the properties. Every failure,
     * including the null result check inside, leaves as a KEzSignException with the "error
     * decrypting" prefix, because the inner throws are caught by the catch below.
     */
    private String decryptKeyStorePassword(final String encPassword, final String masterPassword, final String keyStoreName)
            throws KEzSignException
    {
        try
        {
            //
            // Now decrypt for use
            //
            KEncrypt decryptor = new KEncrypt(masterPassword);

            if (encPassword == null || encPassword.length() == 0)
                throw new KTokenException(keyStoreName + " Key Store password was null");
            String clearPassword = decryptor.decryptData(encPassword);
            if (clearPassword == null)
                throw new KEzSignException("Unable to decrypt the " + keyStoreName + " Key Store password. Check the password has been set correctly with the master password");

            return clearPassword;
        }
        catch (Exception e)
        {
            throw new KEzSignException("There was an error decrypting the " + keyStoreName + " Key Store password. " + e.getMessage());
        }
    }

    /**
     * Use this to process the properties and configure EzSign.
     * See the sample properties file for a description of what settings can be specified and what they do.
     * @param props properties to load
     * @param masterPassword encryption key to protect passwords in the properties
     * @throws KEzSignException thrown if an error occurred processing the properties
     */
    public void processProperties(Properties props, String masterPassword) throws KEzSignException
    {
        try
        {
            // The old channels are logged out and dropped before anything is validated. A
            // configuration that fails part way leaves only the channels loaded before the
            // failure.
            clearSettings();

            m_keyStorePath = props.getProperty("keyStoreDir");
            // A non-empty keyStoreDir system property overrides the file's value. Only one of the
            // two has to be set.
            String overrideKeyStorePath = System.getProperty("keyStoreDir");
            if((m_keyStorePath == null || m_keyStorePath.isEmpty()) &&
                (overrideKeyStorePath == null || overrideKeyStorePath.isEmpty()))
            {
                throw new KEzSignException("The value provided for keyStoreDir is empty.  This must contain a directory location where key and certificate objects will be stored.");
            }

            //
            // Check if a property override was passed
            //
            if(overrideKeyStorePath != null && !overrideKeyStorePath.isEmpty())
            {
                m_keyStorePath = overrideKeyStorePath;
                KSigLog.LogEvent(INSTANCE_STR + m_instanceNum + ": " + "keyStoreDir overridden by a system property.  New value: " + overrideKeyStorePath);
            }

            // Any failure in this block, including the missing-directory exception thrown inside
            // it, leaves with the "is not a valid path" message.
            try
            {
                Path p = Paths.get(m_keyStorePath);
                if (!Files.exists(p)) throw new KEzSignException("The value for keyStorePath (" + m_keyStorePath + ") does not refer to an existing location.  This directory must be created in advance.");
            }
            catch(Exception ex)
            {
                throw new KEzSignException("The value provided for keyStoreDir: " + m_keyStorePath + " is not a valid path.");
            }

            // Logging is configured first, so the level from this file already applies to the
            // messages from TLS and channel loading.
            processLoggingProperties(props);

            //
            // Now process the TLS properties
            //
            processTlsProperties(props, masterPassword);

            //
            // Now load the channels
            //
            String channelName = "";
            // Channels are numbered from 1 and read until the first number with a missing or empty
            // name. With channel.1, channel.2 and channel.4 defined, only 1 and 2 are loaded.
            int channelNum = 1;
            boolean processingChannels = true;
            while(processingChannels)
            {
                channelName = props.getProperty("channel." + channelNum + ".name");

                if(channelName != null && channelName.length() != 0)
                {
                    //
                    // Skip channels with duplicate names
                    //
                    if(!m_channels.containsKey(channelName))
                    {
                        //
                        // Okay - either pki or symmetric
                        //
                        String channelType = props.getProperty("channel." + channelNum + ".type");

                        KChannel newChan;

                        // Only a type of "SYM", in any case, gives a symmetric channel. Any other
                        // value, including a missing type, gives a PKI channel.
                        if(channelType != null && channelType.compareToIgnoreCase("SYM") == 0)
                        {
                            newChan = new KSymmetricChannel(m_keyStorePath, channelName, channelNum, props, masterPassword);
                        }
                        else
                        {
                            newChan = new KPkiChannel(m_keyStorePath, channelName, channelNum, props, masterPassword);
                        }

                        if(newChan.isEnabled()) KSigLog.LogEvent(INSTANCE_STR + m_instanceNum + ": " + "Adding channel " + channelName);
                        else KSigLog.LogEvent(INSTANCE_STR + m_instanceNum + ": " + "Channel " + channelName + " is disabled");

                        // Disabled channels are stored too. getChannel rejects them later with a
                        // "disabled" message rather than "does not exist".
                        m_channels.put(channelName, newChan);
                    }
                    else
                    {
                        KSigLog.LogEvent(INSTANCE_STR + m_instanceNum + ": " + "Channel with name " + channelName + " already exists.  Ignoring duplicate.");
                    }

                    ++channelNum;
                }
                else
                {
                    processingChannels = false;
                }
            }
        }
        catch(Exception ex)
        {
            // Every failure, including a KEzSignException raised above, is rewrapped with this
            // prefix, so messages can carry nested prefixes. Channels added before the failure
            // stay in m_channels.
            throw new KEzSignException("There was an error initialising: " + ex.getMessage());
        }
    }

    /**
     * Obtain a list of all channel names from the properties
     * @return the list of channel names
     */
    public ArrayList getAllChannels()
    {
        // Includes disabled channels, since they are kept in m_channels. The order follows HashMap
        // iteration and is unspecified.
        ArrayList channels = new ArrayList();

        Iterator it = m_channels.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry pair = (Map.Entry)it.next();
            channels.add(pair.getKey());
        }

        return channels;
    }

    //
    // Returns the channel and checks it is the correct type for the requested operation
    //
    public KChannel getChannel(String channelName, int expectedType, String methodName) throws KEzSignException
    {
        if(channelName == null || channelName.length() == 0) throw new KEzSignException("The supplied channel name was empty.");

        if (!m_channels.containsKey(channelName)) throw new KEzSignException("The requested channel name of " + channelName + " does not exist or has been disabled.  Check the configuration being used is correct or create/enable the channel.");

        KChannel channel = m_channels.get(channelName);
        if(!channel.isEnabled()) throw new KEzSignException("The requested channel " + channelName + " is disabled.  Set enabled=true in the properties to use this channel.");

        if(channel == null) throw new KEzSignException("There was an error obtaining the channel for  " + channelName + ".  The channel was null.");

        //
        // If the type passed is ANY then allow it to
        // pass without doing further checks
        //
        if(expectedType != KChannel.TYPE_ANY)
        {
            if (expectedType == KChannel.TYPE_PKI)
            {
                if (!(channel instanceof KPkiChannel))
                {
                    throw new KEzSignException("Channel " + channelName + " is not a PKI channel. " + methodName + " cannot be called on this channel type");
                }
            }
            else if (expectedType == KChannel.TYPE_SYM)
            {
                if (!(channel instanceof KSymmetricChannel))
                {
                    throw new KEzSignException("Channel " + channelName + " is not a Symmetric channel. " + methodName + " cannot be called on this channel type");
                }
            }
        }

        return channel;
    }

    /**
     * Generate a key pair in a PKI channel
     * @param channelName the PKI channel to use
     * @return the generated key pair
     * @throws KEzSignException thrown if an error occurred
     */
    public EzKeyPair generateKeyPair(String channelName) throws KEzSignException
    {
        try
        {
            // The cast holds because getChannel has already rejected non-PKI channels.
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, KChannel.TYPE_PKI, "Generate Key Pair");
            return channel.generateKeyPair();
        }
        catch(KEzSignException ezEx)
        {
            throw ezEx;
        }
        catch(Exception otherEx)
        {
            throw new KEzSignException("There was an error generating the key pair.  " + otherEx.getMessage());
        }
    }

    /**
     * Generate a key pair in a PKI channel and return it with a certificate request
     * @param channelName the PKI channel to use
     * @return the key pair and certificate request
     * @throws KEzSignException thrown if an error occurred
     */
    public EzKeyPairAndCsr generateKeyPairAndCsr(String channelName, String requestedDn, List<String> sans) throws KEzSignException
    {
        try
        {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, KChannel.TYPE_PKI, "Generate Key Pair and CSR");
            return channel.generateCSRAndKeyPair(requestedDn, sans);
        }
        catch(KEzSignException ezEx)
        {
            throw ezEx;
        }
        catch(Exception otherEx)
        {
            throw new KEzSignException("There was an error generating the CSR.  " + otherEx.getMessage());
        }
    }

    /**
     * Generates a Certificate Signing Request in the relevant channel
     * @param channelName the PKI channel to use
     * @param requestedDn the requested Distinguished Name (DN) to request
     * @return the CSR
     * @throws KEzSignException thrown if an error occurred
     */
    public String generateCsr(String channelName, String requestedDn) throws KEzSignException
    {
        try
        {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, KChannel.TYPE_PKI, "Generate CSR");
            return channel.generateCSR(requestedDn);
        }
        catch(KEzSignException ezEx)
        {
            throw ezEx;
        }
        catch(Exception otherEx)
        {
            throw new KEzSignException("There was an error generating the CSR.  " + otherEx.getMessage());
        }
    }

    /**
     * Generates a Certificate Signing Request in the relevant channel using one or more Subject Alternative Names (SAN)
     * @param channelName the PKI channel to use
     * @param requestedDn the requested Distinguished Name (DN) to request
     * @param sans the list of SAN names to include
     * @return the CSR
     * @throws KEzSignException thrown if an error occurred
     */
    public String generateCsr(String channelName, String requestedDn, List<String> sans) throws KEzSignException
    {
        try
        {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, KChannel.TYPE_PKI, "Generate CSR");
            return channel.generateCSR(requestedDn, sans);
        }
        catch(KEzSignException ezEx)
        {
            throw ezEx;
        }
        catch(Exception otherEx)
        {
            throw new KEzSignException("There was an error generating the CSR.  " + otherEx.getMessage());
        }
    }

    /**
     * Generates a Certificate Signing Request in the relevant channel with the requested bit size
     * @param channelName the PKI channel to use
     * @param requestedDn the requested Distinguished Name (DN) to request
     * @param keySize the bit size of the key in the csr
     * @return the CSR
     * @throws KEzSignException thrown if an error occurred
     */
    public String generateCsr(String channelName, String requestedDn, int keySize) throws KEzSignException
    {
        try
        {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, KChannel.TYPE_PKI, "Generate CSR");
            // The channel method takes keySize before the DN, the reverse of this method's order.
            return channel.generateCSR(keySize, requestedDn);
        }
        catch(KEzSignException ezEx)
        {
            throw ezEx;
        }
        catch(Exception otherEx)
        {
            throw new KEzSignException("There was an error generating the CSR.  " + otherEx.getMessage());
        }
    }

    /**
     * Imports the certificate as an X509Certificate object in the relevant channel
     * @param channelName the PKI channel to use
     * @param cert the cert to import
     * @throws KEzSignException thrown if an error occurred importing the certificate
     */
    public void importCertificate(String channelName, X509Certificate cert) throws KEzSignException
    {
        try
        {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, KChannel.TYPE_PKI, "Import Certificate");
            channel.importCertificate(cert);
        }
        catch(KEzSignException ezEx)
        {
            throw ezEx;
        }
        catch(Exception otherEx)
        {
            throw new KEzSignException("There was an error importing the certificate.  " + otherEx.getMessage());
        }
    }

    /**
     * CertificateFactory "X.509" accepts DER or PEM input. Only the first certificate in the file
     * is read.
     */
    private X509Certificate loadCertFromFile(String filename) throws KEzSignException
    {
        FileInputStream is = null;
        try
        {
            is = new FileInputStream(new File(filename));
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509Certificate) cf.generateCertificate(is);
        }
        catch(Exception e)
        {
            throw new KEzSignException("There was an error loading the certificate from the file " + filename + " " +e.getMessage());
        }
        finally
        {
            if(is != null)
            {
                try
                {
                    is.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * Imports the certificate in the relevant channel
     * @param channelName the PKI channel to use
     * @param certFilename the cert filename to import
     * @return the imported certificate
     * @throws KEzSignException thrown if an error occurred importing the certificate
     */
    public X509Certificate importCertificate(String channelName, String certFilename) throws KEzSignException
    {
        // The filename checks run before the channel lookup, so a bad filename is reported even
        // when the channel name is also wrong.
        try
        {
            //
            // Check for empty cert file
            //
            if(certFilename == null || certFilename.length() == 0)
            {
                throw new KEzSignException("The certificate filename is empty.  Could not load certificate");
            }

            //
            // Check if cert file exists
            //
            Path certPath = Paths.get(certFilename);
            if(!Files.exists(certPath))
            {
                throw new KEzSignException("The certificate filename: " + certFilename + " does not exist.  Could not load certificate");
            }

            X509Certificate cert = loadCertFromFile(certFilename);

            KPkiChannel channel = (KPkiChannel) getChannel(channelName, KChannel.TYPE_PKI, "Import Certificate");
            channel.importCertificate(cert);

            // Returns the parsed certificate so callers have it without reading the file again.
            return cert;
        }
        catch(KEzSignException ezEx)
        {
            throw ezEx;
        }
        catch(Exception otherEx)
        {
            throw new KEzSignException("There was an error importing the certificate.  " + otherEx.getMessage());
        }
    }
    /**
     * Extracts the PKCS12, protected with the password provided
     * @param channelName the PKI channel to use
     * @param password the password to encrypt the PKCS12 with
     * @return the PKCS12
     * @throws KEzSignException thrown if an error occurred getting the p12
     */
    public String getPkcs12(String channelName, String password) throws KEzSignException
    {
        // Delegates with a null alias.
        return getPkcs12(channelName, password, null);
    }

    /**
     * Extracts the PKCS12, protected with the password provided
     * @param channelName the PKI channel to use
     * @param password the password to encrypt the PKCS12 with
     * @param alias indicates which certificate to use
     * @return the PKCS12
     * @throws KEzSignException thrown if an error occurred obtaining the p12
     */
    public String getPkcs12(String channelName, String password, String alias) throws KEzSignException
    {
        // No wrapping here: exceptions from getChannel and getPkcs12 propagate as thrown.
        KPkiChannel channel = (KPkiChannel) getChannel(channelName, KChannel.TYPE_PKI, "Get PKCS12");
        return channel.getPkcs12(password, alias);
    }

    /**
     * Use this to delete all objects in a channel
     * @param channelName the PKI channel to use
     * @throws KEzSignException thrown if an error occurred
     */
    public void deleteEverythingFromStore(String channelName) throws KEzSignException
    {
        // Logged before the channel is checked, so the line appears even when the lookup then
        // fails.
        KSigLog.LogEvent("Deleting everything from the keystore for channel: " + channelName);
        KPkiChannel channel = (KPkiChannel) getChannel(channelName, KChannel.TYPE_PKI, "Delete Everything From Store");
        channel.deleteEverythingFromStore();
    }

    /**
     * Obtain all certificates held in the store
     * @param channelName the PKI channel to use
     * @return  a list of all certificates
     * @throws KEzSignException thrown if an error occurred
     */
    public ArrayList<X509Certificate> getAllCertificates(String channelName) throws KEzSignException
    {
        try
        {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, KChannel.TYPE_PKI, "Get All Certificates");
            return channel.getAllCerts();
        }
        catch(KEzSignException ezEx)
        {
            throw ezEx;
        }
        catch(Exception otherEx)
        {
            throw new KEzSignException("There was an error obtaining the certificates.  " + otherEx.getMessage());
        }
    }

    /**
     * Obtain all objects held in the token
     * @param channelName the channel to use
     * @return a list holding all objects in the token
     * @throws KEzSignException thrown if an error occurred
     */
    public ArrayList<KObject> getAllObjects(String channelName) throws KEzSignException
    {
        try
        {
            KChannel channel = getChannel(channelName, KChannel.TYPE_ANY, "Get All Objects");
            return channel.getAllObjects();
        }
        catch(KEzSignException ezEx)
        {
            throw ezEx;
        }
        catch(Exception otherEx)
        {
            throw new KEzSignException("There was an error obtaining the objects.  " + otherEx.getMessage());
        }
    }

    /**
     * Returns the signing certificate path for the channel
     * @param channelName the PKI channel to use
     * @return the signing certificate path
     * @throws KPathException thrown if an error occurred building the path
     * @throws KEzSignException thrown if a general error occurred
     */
    public ArrayList getSigningCertPath(String channelName) throws KPathException, KEzSignException
    {
        try
        {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, KChannel.TYPE_PKI, "Get Signing Certificate Path");

            X509Certificate[] certs = channel.getCertsToInclude(true);

            // Copied into a new ArrayList because Arrays.asList returns a fixed-size view that
            // cannot be added to or removed from.
            return new ArrayList(Arrays.asList(certs));
        }
        catch(KPathException pathEx)
        {
            throw pathEx;
        }
        catch(KEzSignException ezEx)
        {
            throw ezEx;
        }
        catch(Exception otherEx)
        {
            // Unlike the other methods, unexpected failures here become KPathException rather than
            // KEzSignException.
            throw new KPathException("There was an error obtaining the signing certificate path.  " + otherEx.getMessage());
        }
    }

    public boolean certHasAssociatedKey(String channelName, X509Certificate cert) throws KEzSignException
    {
        try
        {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, KChannel.TYPE_PKI, "Certificate has associated Key");
            if(!channel.certHasAssociatedKey(cert)) return false;
            return true;
        }
        catch(KEzSignException ezEx)
        {
            throw ezEx;
        }
        catch(Exception otherEx)
        {
            throw new KEzSignException("There was an error checking if the certificate has an associated key.  " + otherEx.getMessage());
        }
    }

    /**
     * Sets this certificate as the one to use for signing
     * @param channelName the PKI channel to use
     * @param cert the certificate to be marked as the signing certificate
     * @throws KEzSignException thrown if an error occurred
     */
    public void setAsSigningCertificate(String channelName, X509Certificate cert) throws KEzSignException
    {
        try
        {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, KChannel.TYPE_PKI, "Set as signing certificate");
            channel.setAsSigningCertificate(cert);
        }
        catch(KEzSignException ezEx)
        {
            throw ezEx;
        }
        catch(Exception otherEx)
        {
            throw new KEzSignException("There was an error setting certificate with DN: " + cert.getSubjectDN().getName() + " as the signing certificate for channel " + channelName);
        }
    }

    /**
     * Retrieves the list of certificates in the channel available for signing.
     * These are the certificates that have an associated private key.
     * @param channelName the PKI channel to use
     * @return the list of certificates with an associated private key, i.e available for signing
     * @throws KEzSignException thrown if an error occurred
     */
    public ArrayList getAvailableSigningCertificates(String channelName) throws KEzSignException
    {
        try
        {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, KChannel.TYPE_PKI, "Get Available Signing Certificates");

            //
            // Obtain all certificates
            //
            ArrayList allCerts = channel.getAllCerts();

            //
            // Loop through and add to a new list
            //
            ArrayList availableSigningCerts = new ArrayList();

            // One certHasAssociatedKey call per certificate. Certificates without a key are left
            // out rather than reported as errors.
            for(int i=0; i < allCerts.size(); i++)
            {
                X509Certificate c = (X509Certificate)allCerts.get(i);

                //
                // Add to the return list if it is available for signing
                //
                if(channel.certHasAssociatedKey(c))
                {
                    availableSigningCerts.add(c);
                }
            }

            return availableSigningCerts;
        }
        catch(KEzSignException ezEx)
        {
            throw ezEx;
        }
        catch(Exception otherEx)
        {
            throw new KEzSignException("There was an error obtaining the available signing certificates.  " + otherEx.getMessage());
        }
    }

    /**
     * Retrieves the available AES keys.
     * @param channelName the symmetric channel to use
     * @return the available AES keys
     * @throws KEzSignException thrown if an error occurred
     */
    public ArrayList getAvailableAesKeys(String channelName) throws KEzSignException
    {
        // Not wrapped: lookup and channel exceptions propagate as thrown.
        KSymmetricChannel channel = (KSymmetricChannel) getChannel(channelName, KChannel.TYPE_SYM, "Get Available AES Keys");
        return channel.getAllAesKeys();
    }

    public void deleteAesKey(String channelName, String label) throws KEzSignException
    {
        KSymmetricChannel channel = (KSymmetricChannel) getChannel(channelName, KChannel.TYPE_SYM, "Delete AES Key");
        channel.deleteAesKey(label);
    }
    /**
     * Obtains the Id used by EzSign for the certificate.
     * @param cert the certificate for which to get the Id
     * @return the certificate Id
     * @throws KEzSignException thrown if an error occurred
     */
    public String getCertificateId(String channelName, X509Certificate cert) throws KEzSignException
    {
        try
        {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, KChannel.TYPE_PKI, "Get Certificate Id");
            return channel.getCertificateId(cert);
        }
        catch(KEzSignException ezEx)
        {
            throw ezEx;
        }
        catch(Exception otherEx)
        {
            throw new KEzSignException("There was an error obtaining the certificate ID.  " + otherEx.getMessage());
        }
    }

    /**
     * Deletes the certificate referenced in a PKI channel.  Only the certificate will be deleted.
     * If keys need to be deleted too then see {@link #deleteCert(String, X509Certificate, boolean)}
     * @param channelName the PKI channel to use
     * @param certToDelete the certificate to delete
     * @throws KEzSignException thrown if an error occurred
     */
    public void deleteCert(String channelName, X509Certificate certToDelete) throws KEzSignException
    {
        deleteCert(channelName, certToDelete, false);
    }
    /**
     * Deletes the certificate referenced in a PKI channel.  Optionally the associated keys may also be deleted
     * @param channelName the PKI channel to use
     * @param certToDelete the certificate to delete
     * @param alsoDeleteKeys if set to true the associated key pair for this certificate will also be deleted
     * @throws KEzSignException thrown if an error occurred
     */
    public void deleteCert(String channelName, X509Certificate certToDelete, boolean alsoDeleteKeys) throws KEzSignException
    {
        try
        {
            // The transaction is set before the lookup and the log line, with an empty transId, so
            // these log lines carry the channel name.
            KTransThreadLocal.SetTransId(new KTransaction(channelName, ""));
            // The serial number is logged in hexadecimal, toString(16); a serial of 255 logs as
            // "ff".
            KSigLog.LogEvent("Deleting certificate with Subject DN: " + certToDelete.getSubjectDN().getName() + " Issuer DN: " + certToDelete.getIssuerDN().getName()
                    + "Serial Number: " + certToDelete.getSerialNumber().toString(16) + " from channel " + channelName + "...");

            KPkiChannel channel = (KPkiChannel) getChannel(channelName, KChannel.TYPE_PKI, "Delete Certificate");
            channel.deleteCertificate(certToDelete, alsoDeleteKeys);
            KSigLog.LogEvent("Certificate deleted OK");
        }
        catch(KEzSignException ezEx)
        {
            throw ezEx;
        }
        catch(Exception otherEx)
        {
            throw new KEzSignException("There was an error deleting the certificate.  " + otherEx.getMessage());
        }
    }

    /**
     * Sets the log level
     * @param level the log level
     */
    public void setLogLevel(int level)
    {
        // Static logger call: the level applies process-wide, not just to this instance. Loading
        // or reloading properties that contain log.level overrides it.
        KSigLog.setLogLevel(level);
    }

    /**
     * Use this method to set where log output will be sent
     * @param toConsole set to true for logs to be sent to the console
     * @param toFile set to true if logs are to be sent to a file
     * @param filename the filename to write the logs to
     */
    public void setLogLocation(boolean toConsole, boolean toFile, String filename)
    {
        KSigLog.setLogOutput(toConsole, toFile, filename);
    }

    /**
     * Sign data in the relevant channel.
     * If the data argument is a digest set isDigest to true.
     * @param transId a trans ID value to pass, this is echoed to the logs.
     * @param channelName the PKI channel to use
     * @param dataToSign the data to be signed
     * @param isDigest set to true if the data is a digest
     * @return the signature
     * @throws KSigningException thrown if an error occurred signing
     * @throws KEzSignException thrown if a general error occurred
     */
    public byte[] signData(String transId, String channelName, byte[] dataToSign, boolean isDigest) throws KSigningException, KEzSignException
    {
        try
        {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, KChannel.TYPE_PKI, "Sign Data");

            // The transaction is set only after the channel lookup, so lookup errors are not
            // logged under this transId. The same order is used by the other signing, verifying
            // and random methods.
            KTransThreadLocal.SetTransId(new KTransaction(channelName,transId));

            KSigLog.LogEvent("Signing data...");
            byte[] signature =channel.signData(dataToSign, isDigest);
            // The full signature is logged in Base64 at event level on every successful call.
            KSigLog.LogEvent("Returning signature: " + KConvert.ToBase64String(signature));
            return signature;
        }
        catch(KSigningException signingEx)
        {
            throw signingEx;
        }
        catch(KEzSignException ezEx)
        {
            throw ezEx;
        }
        catch(Exception otherEx)
        {
            throw new KEzSignException("There was an error signing.  " + otherEx.getMessage());
        }
    }

    /**
     * Sign data in the relevant channel using the private key provided.
     * If the data argument is a digest set isDigest to true.
     * @param transId a trans ID value to pass, this is echoed to the logs.
     * @param channelName the PKI channel to use
     * @param dataToSign the data to be signed
     * @param isDigest set to true if the data is a digest
     * @param privateKey the private key to use for signing
     * @param signatureHash the hash algorithm used in the signature
     * @return the signature
     * @throws KSigningException thrown if an error occurred signing
     * @throws KEzSignException thrown if a general error occurred
     */
    public byte[] signData(String transId, String channelName, byte[] dataToSign, boolean isDigest, KObject privateKey, int signatureHash) throws KSigningException, KEzSignException
    {
        try
        {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, KChannel.TYPE_PKI, "Sign Data");

            KTransThreadLocal.SetTransId(new KTransaction(channelName,transId));

            KSigLog.LogEvent("Signing data...");
            byte[] signature =channel.signData(dataToSign, isDigest, privateKey, signatureHash);
            KSigLog.LogEvent("Returning signature: " + KConvert.ToBase64String(signature));
            return signature;
        }
        catch(KSigningException signingEx)
        {
            throw signingEx;
        }
        catch(KEzSignException ezEx)
        {
            throw ezEx;
        }
        catch(Exception otherEx)
        {
            throw new KEzSignException("There was an error signing.  " + otherEx.getMessage());
        }
    }

    /**
     * Verifies the path of the end entity certificate and returns it.
     * @param transId a trans ID value to pass, this is echoed to the logs.
     * @param channelName the PKI channel to use
     * @param eeCert the end entity certificate
     * @param otherCerts any certificates which may be required for building the path
     * @return the certificate path
     * @throws KPathException thrown if an error occurred building the path
     * @throws KEzSignException thrown if a general error occurred
     */
    public ArrayList<X509Certificate> verifyPath(String transId, String channelName, X509Certificate eeCert, X509Certificate[] otherCerts) throws KPathException, KEzSignException
    {
        try
        {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, KChannel.TYPE_PKI, "Verify Path");

            KTransThreadLocal.SetTransId(new KTransaction(channelName,transId));

            KSigLog.LogEvent("Verifying path for: " + eeCert.getSubjectDN().toString());
            ArrayList<X509Certificate> certPath = channel.verifyPath(eeCert, otherCerts);
            KSigLog.LogEvent("Verified path OK");

            return certPath;
        }
        catch(KPathException pathEx)
        {
            throw pathEx;
        }
        catch(KEzSignException signEx)
        {
            throw signEx;
        }
        catch(Exception otherEx)
        {
            throw new KEzSignException("There was an error verifying the path. " + otherEx.getMessage());
        }
    }

    /**
     * Performs a revocation check on the end entity certificate and returns its certificate path.
     * @param transId a trans ID value to pass, this is echoed to the logs.
     * @param channelName the PKI channel to use
     * @param eeCert the end entity certificate
     * @param otherCerts any certificates which may be required for building the path
     * @return the certificate path
     * @throws KPathException thrown if an error occurred building the path
     * @throws KEzSignException thrown if a general error occurred
     * @throws KRevocationException thrown if an error occurred checking revocation
     */
    public ArrayList<X509Certificate> checkRevocation(String transId, String channelName, X509Certificate eeCert, X509Certificate[] otherCerts) throws KPathException, KEzSignException, KRevocationException
    {
        try
        {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, KChannel.TYPE_PKI, "Check Revocation");

            KTransThreadLocal.SetTransId(new KTransaction(channelName,transId));

            KSigLog.LogEvent("Performing revocation check for: " + eeCert.getSubjectDN().toString());
            ArrayList<X509Certificate> certPath = channel.checkRevocation(eeCert, otherCerts);
            KSigLog.LogEvent("Revocation check OK");

            return certPath;
        }
        catch(KPathException pathEx)
        {
            throw pathEx;
        }
        catch(KEzSignException signEx)
        {
            throw signEx;
        }
        catch(KRevocationException revEx)
        {
            throw revEx;
        }
        catch(Exception otherEx)
        {
            throw new KEzSignException("There was an error checking the revocation. " + otherEx.getMessage());
        }
    }

    /**
     * Verifies the path of the certificate used in the signature and returns it.
     * @param transId a trans ID value to pass, this is echoed to the logs.
     * @param channelName the PKI channel to use
     * @param signature the signature
     * @return the certificate path
     * @throws KPathException thrown if an error occurred building the path
     * @throws KEzSignException thrown if a general error occurred
     */
    public ArrayList<X509Certificate> verifyPath(String transId, String channelName, byte[] signature) throws KPathException, KEzSignException
    {
        try
        {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, KChannel.TYPE_PKI, "Verify Path");

            KTransThreadLocal.SetTransId(new KTransaction(channelName,transId));

            KSigLog.LogEvent("Verifying path for signature: " + KConvert.ToBase64String(signature));
            ArrayList<X509Certificate> certPath = channel.verifyPath(signature);
            KSigLog.LogEvent("Verified path OK");

            return certPath;
        }
        catch(KPathException pathEx)
        {
            throw pathEx;
        }
        catch(KEzSignException signEx)
        {
            throw signEx;
        }
        catch(Exception otherEx)
        {
            throw new KEzSignException("There was an error verifying the path. " + otherEx.getMessage());
        }
    }

    /**
     * Use this to verify a signature
     * @param transId a trans ID value to pass, this is echoed to the logs.
     * @param channelName the PKI channel to use
     * @param signature the signature
     * @param contentBytes the content that was signed, this can either be digest or the full data
     * @param dataIsDigest set to true if contentBytes is a digest
     * @throws KVerificationException thrown if an error occurred during verification
     * @throws KPathException thrown if an error occurred building the path
     * @throws KRevocationException thrown if an error occurred checking if the certificate is revoked
     * @throws KEzSignException thrown if a general error occurred
     */
    public void verifySignature(String transId, String channelName, byte[] signature, byte[] contentBytes, boolean dataIsDigest) throws KVerificationException, KPathException, KRevocationException, KEzSignException
    {
        try
        {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, KChannel.TYPE_PKI, "Verify Signature");

            KTransThreadLocal.SetTransId(new KTransaction(channelName,transId));

            KSigLog.LogEvent("Verifying signature: " + KConvert.ToBase64String(signature));

            synchronized(channel)
            {
                channel.verifySignature(signature, contentBytes, dataIsDigest);
            }

            KSigLog.LogEvent("Verified signature OK");
        }
        catch(KVerificationException veriEx)
        {
            throw veriEx;
        }
        catch(KPathException pathEx)
        {
            throw pathEx;
        }
        catch(KRevocationException revEx)
        {
            throw revEx;
        }
        catch(KEzSignException signEx)
        {
            throw signEx;
        }
        catch(Exception otherEx)
        {
            throw new KEzSignException("There was an error verifying the signature.  " + otherEx.getMessage());
        }
    }

    /**
     * Verifies a raw signature using the supplied signer and 'other' certificates
     * @param transId a trans ID value to pass, this is echoed to the logs.
     * @param channelName the PKI channel to use
     * @param signature the signature to verify
     * @param contentBytes the content that was signed, this can either be digest or the full data
     * @param dataIsDigest set to true if contentBytes is a digest
     * @param signerCert the signer certificate
     * @param otherCerts any additional certificates to aid in the building of the path
     * @throws KVerificationException thrown if the signature failed to verify
     * @throws KPathException thrown if an error occurred during path validation
     * @throws KRevocationException thrown if an error occurred checking if the certificate is revoked
     * @throws KEzSignException thrown if a general error occurred
     */
    public void verifyRawSignature(String transId, String channelName, byte[] signature, byte[] contentBytes, boolean dataIsDigest, X509Certificate signerCert, X509Certificate[] otherCerts) throws KVerificationException, KPathException, KRevocationException, KEzSignException
    {
        try
        {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, KChannel.TYPE_PKI, "Verify Signature");

            KTransThreadLocal.SetTransId(new KTransaction(channelName,transId));

            KSigLog.LogEvent("Verifying signature: " + KConvert.ToBase64String(signature));

            synchronized(channel)
            {
                channel.verifyRawSignature(signature, contentBytes, dataIsDigest, signerCert, otherCerts);
            }

            KSigLog.LogEvent("Verified signature OK");
        }
        catch(KVerificationException veriEx)
        {
            throw veriEx;
        }
        catch(KPathException pathEx)
        {
            throw pathEx;
        }
        catch(KRevocationException revEx)
        {
            throw revEx;
        }
        catch(KEzSignException signEx)
        {
            throw signEx;
        }
        catch(Exception otherEx)
        {
            throw new KEzSignException("There was an error verifying the signature.  " + otherEx.getMessage());
        }
    }

    /**
     * Generates the random byte array requested.
     * @param transId a trans ID value to pass, this is echoed to the logs.
     * @param channelName the channel to use
     * @param numBytes the number of bytes in the returned array.
     * @return the random byte array
     * @throws KEzSignException thrown if an error occurs
     */
    public byte[] generateRandom(String transId, String channelName, int numBytes) throws KEzSignException
    {
        try
        {
            KChannel channel = getChannel(channelName, KChannel.TYPE_ANY, "Generate Random");

            KTransThreadLocal.SetTransId(new KTransaction(channelName,transId));

            // Random generation accepts any channel type, PKI or symmetric.
            KSigLog.LogEvent("Generating " + numBytes + " random bytes");

            byte[] randomBytes = channel.generateRandom(numBytes);

            KSigLog.LogEvent("Generated " + numBytes + " random bytes OK");

            return randomBytes;
        }
        catch(KEzSignException ex)
        {
            throw ex;
        }
        catch(Exception otherEx)
        {
            throw new KEzSignException("There was an error generating the random bytes.  " + otherEx.getMessage());
        }
    }

    /**
     * Verifies the signature with the data, optionally bypassing the revocation check and path build.
     * @param transId a trans ID value to pass, this is echoed to the logs.
     * @param channelName the PKI channel to use
     * @param signature the signature
     * @param contentBytes the content that was signed, this can either be digest or the full data
     * @param dataIsDigest set to true if contentBytes is a digest
     * @param bypassRevocationCheck if set to true the revocation check is bypassed
     * @param bypassPathBuild if set to true the path build is bypassed
     * @throws KVerificationException thrown if the signature failed to verify
     * @throws KPathException thrown if an error occurred during path validation
     * @throws KRevocationException thrown if an error occurred checking if the certificate is revoked
     * @throws KEzSignException thrown if a general error occurred
     */
    public void verifySignature(String transId, String channelName, byte[] signature, byte[] contentBytes, boolean dataIsDigest, boolean bypassRevocationCheck, boolean bypassPathBuild) throws KVerificationException, KPathException, KRevocationException, KEzSignException
    {
        try
        {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, KChannel.TYPE_PKI, "Verify Signature");

            KTransThreadLocal.SetTransId(new KTransaction(channelName,transId));

            KSigLog.LogEvent("Verifying signature: " + KConvert.ToBase64String(signature));

            // These setters change the channel object shared through m_channels, so they are
            // applied and cleared again while holding the channel's lock. The flags only apply
            // to this verification.
            synchronized(channel)
            {
                channel.setBypassRevocationCheck(bypassRevocationCheck);
                channel.setBypassPathBuild(bypassPathBuild);
                try
                {
                    channel.verifySignature(signature, contentBytes, dataIsDigest);
                }
                finally
                {
                    channel.setBypassRevocationCheck(false);
                    channel.setBypassPathBuild(false);
                }
            }

            KSigLog.LogEvent("Verified signature OK");
        }
        catch(KVerificationException veriEx)
        {
            throw veriEx;
        }
        catch(KPathException pathEx)
        {
            throw pathEx;
        }
        catch(KRevocationException revEx)
        {
            throw revEx;
        }
        catch(KEzSignException signEx)
        {
            throw signEx;
        }
        catch(Exception otherEx)
        {
            throw new KEzSignException("There was an error verifying the signature.  " + otherEx.getMessage());
        }
    }

    /**
     * Verifies a raw signature using the supplied signer and 'other' certificates,
     * optionally bypassing the revocation check and path build.
     * @param transId a trans ID value to pass, this is echoed to the logs.
     * @param channelName the PKI channel to use
     * @param signature the signature to verify
     * @param contentBytes the content that was signed, this can either be digest or the full data
     * @param dataIsDigest set to true if contentBytes is a digest
     * @param bypassRevocationCheck if set to true the revocation check is bypassed
     * @param bypassPathBuild if set to true the path build is bypassed
     * @param signerCert the signer certificate
     * @param otherCerts any additional certificates to aid in the building of the path
     * @throws KVerificationException thrown if the signature failed to verify
     * @throws KPathException thrown if an error occurred during path validation
     * @throws KRevocationException thrown if an error occurred checking if the certificate is revoked
     * @throws KEzSignException thrown if a general error occurred
     */
    public void verifyRawSignature(String transId, String channelName, byte[] signature, byte[] contentBytes, boolean dataIsDigest, boolean bypassRevocationCheck, boolean bypassPathBuild, X509Certificate signerCert, X509Certificate[] otherCerts) throws KVerificationException, KPathException, KRevocationException, KEzSignException
    {
        try
        {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, KChannel.TYPE_PKI, "Verify Signature");

            KTransThreadLocal.SetTransId(new KTransaction(channelName,transId));

            KSigLog.LogEvent("Verifying signature: " + KConvert.ToBase64String(signature));

            // Same as the other bypass overload: the flags are cleared on the shared channel
            // before this call returns.
            synchronized(channel)
            {
                channel.setBypassRevocationCheck(bypassRevocationCheck);
                channel.setBypassPathBuild(bypassPathBuild);
                try
                {
                    channel.verifyRawSignature(signature, contentBytes, dataIsDigest, signerCert, otherCerts);
                }
                finally
                {
                    channel.setBypassRevocationCheck(false);
                    channel.setBypassPathBuild(false);
                }
            }

            KSigLog.LogEvent("Verified signature OK");
        }
        catch(KVerificationException veriEx)
        {
            throw veriEx;
        }
        catch(KPathException pathEx)
        {
            throw pathEx;
        }
        catch(KRevocationException revEx)
        {
            throw revEx;
        }
        catch(KEzSignException signEx)
        {
            throw signEx;
        }
        catch(Exception otherEx)
        {
            throw new KEzSignException("There was an error verifying the signature.  " + otherEx.getMessage());
        }
    }

    /**
     * Generates an AES key of the size requested.
     * @param channelName the Symmetric channel to use
     * @param keySize the key size in bits, this must either be 128,  192 or 256
     * @param keyLabel the label to reference the generated AES key
     * @throws KEzSignException thrown if the key size or label is invalid or an error occurred
     */
    public void generateAesKey(String channelName, int keySize, String keyLabel) throws KEzSignException
    {
        // The label and size are validated before the channel lookup, so they are reported even
        // for an unknown channel. The sizes are in bits: 128, 192 and 256 are 16, 24 and 32 byte
        // AES keys.
        if(keyLabel == null || keyLabel.isEmpty()) throw new KEzSignException("Key label cannot be empty when generating an AES key.  Please specify a label for the key");
        if(keySize != 128 && keySize != 192 && keySize != 256) throw new KEzSignException("Key size can only be either 128, 192 or 256.  Value passed was: " + keySize);

        // Outside the try, so lookup errors propagate unchanged. Errors from key generation are
        // rewrapped keeping only their message.
        KSymmetricChannel channel = (KSymmetricChannel) getChannel(channelName, KChannel.TYPE_SYM, "Generate AES Key");

        try
        {
            KSigLog.LogEvent("Generating key with label " + keyLabel);
            channel.generateAESKey(keySize, keyLabel);
            KSigLog.LogEvent("Generated key OK");
        }
        catch (Exception e)
        {
            throw new KEzSignException(e.getMessage());
        }
    }

    /**
     * Encrypts the clear data with the AES key referenced by the key label.
     * @param transId a trans ID value to pass, this is echoed to the logs.
     * @param channelName the Symmetric channel to use
     * @param keyLabel the label of the key to use
     * @param clearData the data to encrypt
     * @return the encrypted data
     * @throws com.misario.ezsign.KEncipherException thrown if an error occurs
     * @throws KEzSignException thrown if a general error occurred
     */
    public byte[] encryptData(String transId, String channelName, String keyLabel, byte[] clearData) throws KEncipherException, KEzSignException
    {
        // There is no try here, so exceptions from getChannel and from the channel propagate as
        // thrown.
        KSymmetricChannel channel = (KSymmetricChannel) getChannel(channelName, KChannel.TYPE_SYM, "Encrypt Data");

        KTransThreadLocal.SetTransId(new KTransaction(channelName,transId));

        byte[] encData = channel.encryptData(keyLabel, clearData);
        KSigLog.LogEvent("Data Encrypted OK");

        return encData;
    }

    /**
     * Decrypts the encrypted data with the AES key referenced by the key label.
     * @param transId a trans ID value to pass, this is echoed to the logs.
     * @param channelName the Symmetric channel to use
     * @param encData the data to decrypt
     * @param keyLabel the label of the key to use
     * @return the decrypted data
     * @throws com.misario.ezsign.KEncipherException thrown if an error occurs
     * @throws KEzSignException thrown if a general error occurred
     */
    public byte[] decryptData(String transId, String channelName, String keyLabel, byte[] encData) throws KEncipherException, KEzSignException
    {
        // Like encryptData, exceptions are not wrapped here.
        KSymmetricChannel channel = (KSymmetricChannel) getChannel(channelName, KChannel.TYPE_SYM, "Decrypt Data");

        KTransThreadLocal.SetTransId(new KTransaction(channelName,transId));

        byte[] clearData = channel.decryptData(keyLabel, encData);
        KSigLog.LogEvent("Data Decrypted OK");

        return clearData;
    }


    /**
     * Use this to verify the password is correct for the channel
     * @param channelName the PKI/Symmetric channel to use
     * @param password the password to use to log on to the token
     * @throws KEzSignException thrown if the password was incorrect
     */
    public void checkTokenPassword(String channelName, String password) throws KEzSignException
    {
        // Both exception types, including an unknown or disabled channel error from getChannel,
        // come back with the "Password verification failed." prefix.
        try
        {
            KChannel channel = getChannel(channelName, KChannel.TYPE_ANY, "Check Token Password");
            channel.checkTokenPassword(password);
        }
        catch(KEzSignException ex)
        {
            throw new KEzSignException("Password verification failed. " + ex.getMessage());
        }
        catch(KTokenException e)
        {
            throw new KEzSignException("Password verification failed. " + e.getMessage());
        }
    }

    /**
     * Translates all objects in the specified channel to protection under the new token password.
     * @param channelName the PKI channel to use
     * @param newPassword the new token password
     * @throws KEzSignException thrown if an error occurred
     */
    public void translateObjects(String channelName, String newPassword) throws KEzSignException
    {
        try
        {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, KChannel.TYPE_PKI, "Translate Objects");
            KSigLog.LogEvent("Translating all objects in channel " + channelName + " to protection under a new token password");
            channel.translate(newPassword);
            KSigLog.LogEvent("All objects in channel " + channelName + " translated OK");
        }
        catch(KEzSignException ezEx)
        {
            throw ezEx;
        }
        catch(Exception otherEx)
        {
            throw new KEzSignException("There was an error translating the channels objects under a new password.  " + otherEx.getMessage());
        }
    }

    /**
     * Use this to import all existing keys and certificates from the HSM into the channel specified.
     * @param channelName the PKI channel to use
     * @throws KEzSignException thrown if an error occurred
     */
    public void importExistingHsmObjects(String channelName) throws KEzSignException
    {
        // Everything is caught, including KEzSignException from getChannel, and rewrapped with the
        // channel name.
        try
        {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, KChannel.TYPE_PKI, "Import Existing HSM Objects");

            // The message warns that verification failures may be logged during the import, and
            // that these are expected.
            KSigLog.LogEvent("Importing all existing keys and certificates from the HSM into channel " + channelName + ". Note that verification failures may be reported during this process.  This is expected and part of the import process");

            channel.importExistingObjectsFromHSM();

            KSigLog.LogEvent("All keys and certificates from the HSM imported OK");
        }
        catch(Exception otherEx)
        {
            throw new KEzSignException("There was an error importing existing keys and certificates from the HSM into channel " + channelName + " " + otherEx.getMessage());
        }
    }

    /**
     * Obtains the private key from the HSM for the certificate.
     * @param channelName the PKI channel to use
     * @param cert the certificate for the private key
     * @return the private key object
     * @throws KEzSignException thrown if an error occurred or the private key could not be found
     */
    public KObject importHsmPrivateKeyForCert(String channelName, X509Certificate cert) throws KEzSignException
    {
        // Every failure is rewrapped with the certificate's common name, including a lookup
        // failure for the channel itself.
        try
        {
            KPkiChannel channel = (KPkiChannel) getChannel(channelName, KChannel.TYPE_PKI, "Import HSM Private Key");

            KSigLog.LogEvent("Obtaining existing keys and certificates from the HSM for channel " + channelName + ". Note that verification failures may be reported during this process. This is expected and part of the process");

            KObject privateKeyObj = channel.getPrivateKeyForCert(cert);

            KSigLog.LogEvent("Located private key from the HSM for the provided certificate OK");
            return privateKeyObj;
        }
        catch(Exception otherEx)
        {
            throw new KEzSignException("There was an error importing the private key for certificate " +  KCertUtils.GetCommonName(cert) + ". " + otherEx.getMessage());
        }
    }
}
