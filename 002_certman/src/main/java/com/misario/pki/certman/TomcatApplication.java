/*
 * Boots the Spring application, either on its own through main or as a servlet in a container
 * through configure, with scheduling turned on. Once the context is ready, initialise runs four
 * steps in order. It loads the master password into Crypto, then makes sure an encryption key
 * wrapped under that password is stored and puts its clear form into Crypto. It then sets the
 * certificate-limit flag by probing for the CertLimit class, and creates the first administrator
 * when no admin team exists. Any exception from those steps is printed, logged as fatal and ends
 * the process with exit code 1.
 */
package com.misario.pki.certman;

import com.misario.pki.certman.model.CertManSettings;
import com.misario.pki.certman.model.users.CertManTeam;
import com.misario.pki.certman.model.users.CertManUser;
import com.misario.pki.certman.model.users.LocalUserGroups;
import com.misario.pki.certman.repositories.LocalUserRepository;
import com.misario.pki.certman.repositories.SettingsRepository;
import com.misario.pki.certman.repositories.TeamsRepository;
import com.misario.pki.certman.security.Crypto;
import com.misario.pki.certman.utils.CmSettings;
import com.misario.pki.certman.utils.KLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.security.crypto.password.PasswordEncoder;

@EnableScheduling
@SpringBootApplication
public class TomcatApplication extends SpringBootServletInitializer {

    @Autowired
    SettingsRepository settings;

    /**
     * Empty when the property is unset, and setMasterPassword then refuses to start; a value
     * beginning 'file:' names a file whose first line holds the password.
     */
    @Value("${cmmasterpassword:}")
    private String masterPassword;

    @Autowired
    TeamsRepository teamsRepository;

    @Autowired
    LocalUserRepository userRepository;

    /**
     * Lazy, so the encoder bean is resolved on its first use in checkFirstAdmin rather than when
     * this class is built.
     */
    @Autowired
    @Lazy
    PasswordEncoder passwordEncoder;

    /**
     * The first administrator, given at start like cmmasterpassword. Read only while no team with
     * internal group ADMIN exists.
     */
    @Value("${cmadminusername:}")
    private String adminUsername;

    /**
     * Empty by default; checkFirstAdmin needs both this and adminUsername non-empty when it has to
     * create the first administrator.
     */
    @Value("${cmadminpassword:}")
    private String adminPassword;

    public static void main(String[] args) {
        SpringApplication.run(TomcatApplication.class, args);
    }

    @Override
    protected SpringApplicationBuilder configure(SpringApplicationBuilder builder) {
        try {
            return builder.sources(TomcatApplication.class);
        } catch (Exception ex) {
            Throwable th = findCause(ex.getCause());
            System.out.println("Unable to start API: " + th.toString());
            throw ex;
        }
    }

    /**
     * Follows getCause links to the deepest cause, stopping when a cause is null or is the
     * throwable itself, so a self-referencing chain cannot loop forever; a null argument throws
     * NullPointerException. Example: A caused by B caused by C returns C.
     */
    public static Throwable findCause(Throwable throwable) {
        Objects.requireNonNull(throwable);
        Throwable rootCause = throwable;
        while (rootCause.getCause() != null && rootCause.getCause() != rootCause) {
            rootCause = rootCause.getCause();
        }
        return rootCause;
    }

    /**
     * Runs once the application is fully started; the master password must be set before
     * checkEncryptionKey because a new key is encrypted with Crypto.MasterPassword.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void initialise() throws CertManException {

        try {
            this.setMasterPassword(); // set the master password

            this.checkEncryptionKey();  // make sure encryption key obtained

            this.checkLicense(); // Check if this is a limited license

            this.checkFirstAdmin(); // Make sure an administrator exists

            final String version = "Version: 1.14.0";

            KLogger.Write("API service (" + version + ") has started OK", KLogger.LOG_LEVEL_INFO);
            System.out.println("Misario certdog server (" + version + ") running");

        } catch (Exception e) {
            // Any failure stops the whole process rather than leaving the server running without
            // keys or an administrator.
            System.out.println("Misario certdog failed to start. " + e.getMessage());
            KLogger.Write("Misario certdog failed to start. " + e.getMessage(), KLogger.LOG_LEVEL_FATAL);
            System.exit(1);
        }
    }


    /**
     * Class.forName succeeds only when CertLimit is on the class path, which sets the flag and
     * logs the limit; otherwise the ClassNotFoundException lands in the catch and the flag is
     * false.
     */
    private void checkLicense() {
        try {
            Class.forName("com.misario.pki.certman.CertLimit");
            CertManSettings.CERT_LIMIT = true;
            KLogger.Write("This is the demo version and is limited to " + CertManSettings.NUM_CERT_LIMIT + " certificates", KLogger.LOG_LEVEL_INFO);
        }catch (Exception e) {
            CertManSettings.CERT_LIMIT = false;
        }
    }

    /**
     * Creates team "Admins" (internal group ADMIN) and one local user in it, who must change the
     * password at the first log in. Nothing is done once a team with internal group ADMIN exists.
     */
    private void checkFirstAdmin() throws Exception {
        // An existing team with internal group ADMIN means setup has already happened, so the
        // start-up admin properties are ignored.
        if (!teamsRepository.findAllByInternalGroup(LocalUserGroups.ADMIN_GROUP).isEmpty()) {
            return;
        }
        if (adminUsername.isEmpty() || adminPassword.isEmpty()) {
            throw new Exception("No administrator exists. Please pass the first administrator's name and password in the 'cmadminusername' and 'cmadminpassword' environment variables");
        }
        CertManTeam team = new CertManTeam();
        team.setName("Admins");
        team.setInternalGroup(LocalUserGroups.ADMIN_GROUP);
        team.setAuthorisedCas(new String[0]);
        team.setAdminUsernames(new String[0]);
        team.setAdGroups(new String[0]);
        // The team is inserted first because the user's team list needs the identifier the
        // repository assigns to it.
        team = teamsRepository.insert(team);

        CertManUser user = new CertManUser();
        user.setUsername(adminUsername);
        // The clear password from the property is encoded before it is set on the user.
        user.setPassword(passwordEncoder.encode(adminPassword));
        user.setEmail("");
        user.setEnabled(true);
        user.setMustChangePassword(true);
        user.setTeamsIds(new String[]{team.getId()});
        user.setGroup(LocalUserGroups.ADMIN_GROUP);
        userRepository.insert(user);
        KLogger.Write("Created the first administrator " + adminUsername + " in team Admins", KLogger.LOG_LEVEL_INFO);
    }

    /**
     * Returns only the first line of the file, so any further lines are ignored; a missing file or
     * an empty or absent first line throws.
     */
    private String getPasswordFromFile(String filename) throws Exception {
        File f = new File(filename);
        if (!f.exists()) {
            throw new Exception("The password file at " + filename + " does not exist");
        }
        File file = new File(filename);
        FileReader fileReader = new FileReader(file);
        BufferedReader bufferedReader = new BufferedReader(fileReader);
        String line = bufferedReader.readLine();
        if (line == null || line.isEmpty()) {
            throw new Exception("The file " + filename + " did not contain a password. This file must contain the password on the first line");
        }
        fileReader.close();
        return line;
    }

    /**
     * Example: 'file:pw.txt' loses its five-character prefix and the password is read from pw.txt;
     * any other non-empty value is the password itself, and null or empty throws.
     */
    private void setMasterPassword() throws Exception {
        if (this.masterPassword != null && this.masterPassword.length() > 0) {

            if (this.masterPassword.startsWith("file:")) {
                // Read the password from the file named after the 'file:' prefix
                String filename = this.masterPassword.substring(5, this.masterPassword.length());
                Crypto.MasterPassword = getPasswordFromFile(filename);
            } else {
                Crypto.MasterPassword = this.masterPassword;
            }
        }
        else throw new Exception("No master password was provided. Unable to start. Please pass the master password in the 'cmmasterpassword' environment variable");
    }

    /**
     * A null or empty wrapped key, as on a first start, triggers generation and a save before the
     * clear key is derived from the stored value.
     */
    private void checkEncryptionKey() throws CertManException {
        // First get the encryption key
        String encryptedEncryptionKey = CmSettings.GetCurrentVersion().getEncryptionKeyUnderMaster();
        if (encryptedEncryptionKey == null || encryptedEncryptionKey.length() == 0) {
            KLogger.Write("No encryption key defined - generating new key", KLogger.LOG_LEVEL_DEBUG);
            this.generateNewEncryptionKey();
        }

        // Convert the encryption key to the real encryption key
        Crypto.EncryptionKey = CmSettings.GetClearEncryptionKey();

        KLogger.Write("Obtained encryption key from master password OK", KLogger.LOG_LEVEL_DEBUG);
    }

    /**
     * Creates a fresh AES key, stores it only in encrypted form under the master password in the
     * current settings version, and persists the settings; Crypto.MasterPassword must already be
     * set.
     */
    public void generateNewEncryptionKey() throws CertManException {
        String aesKey = Crypto.GenerateNewAESKey();

        // encrypt using master password
        String masterKeyData = Crypto.EncryptDataWithPassword(aesKey, Crypto.MasterPassword);
        CmSettings.GetCurrentVersion().setEncryptionKeyUnderMaster(masterKeyData);

        CmSettings.Save();
    }


}
