/*
 * Configures logback's shared logger context so that the root logger writes both to a size-rolled
 * file and to the console. The constructor turns the given name into a canonical base path without
 * its extension. createLogger then builds and starts the policies, encoders and appenders,
 * attaches them to the root logger and returns it. getLogger returns that same logger, or null if
 * createLogger has not run yet. closeLogger stops the whole context, which affects every logger in
 * it and not only this one.
 */
package com.mimevex.vcloud;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.StatusPrinter;

import java.io.File;

import org.slf4j.LoggerFactory;

public class CloudLogger {
	String logfile = null;
	LoggerContext loggerContext = null;
	Logger logbackLogger = null;

	public CloudLogger(String logfileName) {
		// Strips the last extension so suffixes can be added later: "run.txt" becomes "run",
		// giving the live file "run.log" and archives such as "run_10.log.zip". A name whose only
		// dot is at index 0, such as ".cfg", is kept as it is.
		if (logfileName.lastIndexOf(".") > 0) {
			logfileName = logfileName.substring(0, logfileName.lastIndexOf("."));
		}
		try {
			// If resolution fails, the stack trace is printed and the unresolved name is kept.
			logfileName = new File(logfileName).getCanonicalPath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.logfile = logfileName;
	}

	public Logger createLogger() {

		loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();

		Logger rootLogger = loggerContext.getLogger("ROOT");
		// Removes a file appender left by an earlier createLogger call, so repeated calls neither
		// write each line twice nor leave the old file open.
		Appender<ILoggingEvent> previousFileAppender = rootLogger.getAppender("LogInFile");
		if (previousFileAppender != null) {
			rootLogger.detachAppender(previousFileAppender);
			previousFileAppender.stop();
		}

		// Adding rolling file appender
		RollingFileAppender<ILoggingEvent> logRollingFileAppender = new RollingFileAppender<ILoggingEvent>();
		logRollingFileAppender.setContext(loggerContext);
		logRollingFileAppender.setFile(logfile + ".log");
		FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
		rollingPolicy.setContext(loggerContext);
		rollingPolicy.setFileNamePattern(logfile + "_%i.log.zip");
		rollingPolicy.setParent(logRollingFileAppender);
		// Rolled files are numbered 10 to 15, so at most six compressed archives are kept besides
		// the live file.
		rollingPolicy.setMinIndex(10);
		rollingPolicy.setMaxIndex(15);

		rollingPolicy.start();

		SizeBasedTriggeringPolicy<ILoggingEvent> logFileTriggerPolicy = new SizeBasedTriggeringPolicy<ILoggingEvent>();

		logFileTriggerPolicy.setMaxFileSize("1MB");
		logFileTriggerPolicy.start();

		// Encoder for the customized pattern of logging
		PatternLayoutEncoder logEncoder = new PatternLayoutEncoder();
		logEncoder.setContext(loggerContext);
		logEncoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} - %msg%n");
		logEncoder.setImmediateFlush(true);
		logEncoder.start();

		logRollingFileAppender.setEncoder(logEncoder);
		logRollingFileAppender.setRollingPolicy(rollingPolicy);
		logRollingFileAppender.setTriggeringPolicy(logFileTriggerPolicy);
		logRollingFileAppender.setName("LogInFile");
		logRollingFileAppender.start();

		// Adding console appender
		// Encoder for the customized pattern of logging
		PatternLayoutEncoder consoleEncoder = new PatternLayoutEncoder();
		consoleEncoder.setContext(loggerContext);
		consoleEncoder.setPattern("%msg%n");
		consoleEncoder.setImmediateFlush(true);
		consoleEncoder.start();
		logbackLogger = loggerContext.getLogger("ROOT");
		// Reuses a console appender already named "console" on the root logger, replacing only its
		// encoder.
		ConsoleAppender<ILoggingEvent> logConsoleAppender = (ConsoleAppender<ILoggingEvent>) logbackLogger.getAppender("console");
		if (logConsoleAppender == null) {
			logConsoleAppender = new ConsoleAppender<ILoggingEvent>();
			logConsoleAppender.setName("console");
		}
		logConsoleAppender.setContext(loggerContext);
		logConsoleAppender.setEncoder(consoleEncoder);
		logConsoleAppender.start();

		// Level DEBUG lets every debug call through to both appenders.
		logbackLogger.setLevel(Level.DEBUG);
		logbackLogger.setAdditive(false);
		logbackLogger.addAppender(logRollingFileAppender);
		logbackLogger.addAppender(logConsoleAppender);

		// printing logback own status
		StatusPrinter.printIfErrorsOccured(loggerContext);

		return logbackLogger;
	}

	public Logger getLogger() {
		return logbackLogger;
	}

	public void closeLogger() {
		try {
			StatusPrinter.printIfErrorsOccured(loggerContext);
			loggerContext.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
