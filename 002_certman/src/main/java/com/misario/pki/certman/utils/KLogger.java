package com.misario.pki.certman.utils;

import com.misario.pki.certman.model.logs.LogEntry;
import com.misario.pki.certman.repositories.LogsRepository;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.ServletContext;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class KLogger {
	private static final Logger log4jLogger = LogManager.getLogger("certdogapi");

	public static final int LOG_LEVEL_DEBUG = 5;
	public static final int LOG_LEVEL_INFO  = 4;
	public static final int LOG_LEVEL_WARN  = 3;
	public static final int LOG_LEVEL_ERROR = 2;
	public static final int LOG_LEVEL_FATAL = 1;

	/**
	 * Static so the static Write methods can use it. Filled by initStaticRepo, and before that
	 * every lookup falls back to INFO.
	 */
	static HashMap<Integer, Level> log4JLevels = new HashMap<>();
	static LogsRepository logsRepo;

	@Autowired
	private LogsRepository createdLogsRepo;

	@Autowired
	ServletContext servletContext;

	private void setLog4jConfig() {

		// getRealPath returns null when the context has no real directory. The working directory
		// is then used instead.
		String realPath = servletContext.getRealPath("");
		Path homePath; //Volume Home
		if (realPath == null) {
			String userDir = System.getProperty("user.dir");
			homePath = Paths.get(userDir);
		} else {
			homePath = Paths.get(realPath);
		}

		String log4jConfigFile = System.getProperty("log4j.configurationFile");
		boolean log4JFileFound = false;
		LoggerContext context = (LoggerContext) LogManager.getContext(false);

		//
		// We have a log4j2.xml on the command line, so try to use that
		if(!DataUtils.StrIsEmpty(log4jConfigFile)) {
			try {
				// Strips "file:" so a URI-style value such as "file:/x/log4j2.xml" can be opened
				// as a plain path.
				log4jConfigFile = log4jConfigFile.replace("file:", "");
				File file = new File(log4jConfigFile);
				if (file.exists()) {
					context.setConfigLocation(file.toURI());
					log4JFileFound = true;
					System.out.println("Using log4j config: " + log4jConfigFile);
				} else {
					// Sends a missing file to the same message as any other failure.
					throw new Exception("");
				}
			} catch (Exception e) {
				System.out.println("The log4j2.xml path provided by -Dlog4j.configurationFile was: " + log4jConfigFile + ". This was not found. Looking for a local version... " + e.getMessage());
			}
		}

		//
		// If a log4j2.xml has not been supplied on the cmd line then set up a default one
		if(!log4JFileFound) {
			// Three levels above home. For example, home /a/b/c/d resolves to
			// /a/config/log4j2.xml.
			File pathFile = new File(homePath.toFile(), "../../../config/log4j2.xml");
			try {
				File file = new File(pathFile.getCanonicalPath());
				if (file.exists()) {
					context.setConfigLocation(file.toURI());
					System.out.println("Using log4j config: " + pathFile.getCanonicalPath());
				} else {
					throw new Exception("");
				}
			} catch (Exception e) {
				System.out.println("Unable to set log4j2.xml path. Could not find: " + pathFile + ".Logging may not be sent to the log4j logger. " + e.getMessage());
			}
		}
	}
	//
	// Used to wire up the loggers static repo
	@PostConstruct
	private void initStaticRepo() {
		setLog4jConfig();

		// Write uses logsRepo without a check, so it needs this bean to have been constructed
		// first.
		logsRepo = createdLogsRepo;
		log4JLevels.put(LOG_LEVEL_FATAL, Level.FATAL);
		log4JLevels.put(LOG_LEVEL_ERROR, Level.ERROR);
		log4JLevels.put(LOG_LEVEL_WARN,  Level.WARN);
		log4JLevels.put(LOG_LEVEL_INFO,  Level.INFO);
		log4JLevels.put(LOG_LEVEL_DEBUG, Level.DEBUG);
	}

	//
	// Add a new entry to the log. Valid log levels are:
	// LOG_LEVEL_DEBUG = 5
	// LOG_LEVEL_INFO  = 4
	// LOG_LEVEL_WARN  = 3
	// LOG_LEVEL_ERROR = 2
	// LOG_LEVEL_FATAL = 1
	public static void Write(String message, int level) {
		LogEntry le = new LogEntry(message, level);

		// Write to the logs repository
		logsRepo.insert(le);

		// Now write to log4j at the mapped level, defaulting to INFO
		Level log4JLevel = log4JLevels.get(level);
		// Unknown levels such as 0 or 6 are logged at INFO.
		if(log4JLevel == null)
			log4JLevel = Level.INFO;

		String completeMsg = "[" + le.getUsername() + "] " + message;
		log4jLogger.log(log4JLevel, completeMsg);
	}

	//
	// Send the message to the text logger
	public static void WriteTextLog(String message, int level) {
		// Writes only to log4j, never to logsRepo.
		Level log4JLevel = log4JLevels.get(level);
		if(log4JLevel == null)
			log4JLevel = Level.INFO;

		log4jLogger.log(log4JLevel, message);
	}

}
