/*
 * Sets up logback in code so the root logger writes both to a size-rolled file and to the console.
 * The constructor turns the given path into a canonical base name without its extension.
 * createLogger must run next, since it fills the context and logger fields that getLogger and
 * closeLogger use. It can be called again, because it detaches and stops the earlier file appender
 * first. closeLogger stops the whole logback context, not just this logger.
 */
package com.mimevex.vsphere;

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
import java.util.Iterator;
import java.util.List;

import org.slf4j.LoggerFactory;

public class SphereLogger {
	
	String logfile=null;
	LoggerContext loggerContext=null;
	Logger logbackLogger=null;
	
	/* Stores the log path without its extension, resolved to a canonical path.
	 createLogger builds a rolling file logger and a console logger from it.
	 */
	
	public SphereLogger(String logPath){
		
		// sep is the last slash of either kind, or -1; a dot counts as an extension only if it
		// comes after the first character of the name, so /tmp/app.log becomes /tmp/app while
		// /tmp/.hidden keeps its leading dot.
		int sep=Math.max(logPath.lastIndexOf('/'),logPath.lastIndexOf(File.separatorChar));
		if(logPath.lastIndexOf(".")>sep+1)
			logPath=logPath.substring(0,logPath.lastIndexOf("."));
		
		// If canonicalization fails, the stack trace is printed and the stripped path is kept as
		// it is.
		try{
			logPath=new File(logPath).getCanonicalPath();
		}catch(Exception e){
			e.printStackTrace();
		}
		logfile=logPath;
	}
	
	public Logger createLogger(){
	
		// The discarded call makes SLF4J bind its factory; the cast below works only when that
		// factory is logback's LoggerContext.
		LoggerFactory.getLogger(getClass().getClassLoader().getClass());
		
		loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
	     
		Logger rootLogger=loggerContext.getLogger(Logger.ROOT_LOGGER_NAME);
		// Without this removal, each repeated call would leave another file appender on the root,
		// and every event would be written once per call.
		Appender<ILoggingEvent> previousFileAppender=rootLogger.getAppender("LogInFile");
		if(previousFileAppender!=null){
			rootLogger.detachAppender(previousFileAppender);
			previousFileAppender.stop();
		}
		
		RollingFileAppender<ILoggingEvent> rollingFileAppender=new RollingFileAppender<ILoggingEvent>();
		rollingFileAppender.setContext(loggerContext);
		rollingFileAppender.setFile(logfile+".log");
	
		FixedWindowRollingPolicy fixedWindowRollingPolicy=new FixedWindowRollingPolicy();
		fixedWindowRollingPolicy.setContext(loggerContext);
		// Rolled files are zipped and numbered 10 to 15, so at most six archives exist besides the
		// live .log file; a roll happens once the live file passes 1MB.
		fixedWindowRollingPolicy.setFileNamePattern(logfile+"_%i.log.zip");
		fixedWindowRollingPolicy.setParent(rollingFileAppender);
		fixedWindowRollingPolicy.setMinIndex(10);
		fixedWindowRollingPolicy.setMaxIndex(15);
		fixedWindowRollingPolicy.start();
		
		SizeBasedTriggeringPolicy triggeringPolicy = new SizeBasedTriggeringPolicy();
		triggeringPolicy.setMaxFileSize("1MB");
		triggeringPolicy.start();
		
		PatternLayoutEncoder fileEncoder = new PatternLayoutEncoder();
		fileEncoder.setContext(loggerContext);
		fileEncoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} - %msg%n");
		fileEncoder.setImmediateFlush(true);
		fileEncoder.start();
		
		rollingFileAppender.setEncoder(fileEncoder);
		rollingFileAppender.setRollingPolicy(fixedWindowRollingPolicy);
		rollingFileAppender.setTriggeringPolicy(triggeringPolicy);
		rollingFileAppender.setName("LogInFile");
		rollingFileAppender.start();
		
		PatternLayoutEncoder consoleEncoder = new PatternLayoutEncoder();
		consoleEncoder.setContext(loggerContext);
		consoleEncoder.setPattern("%msg%n");
		consoleEncoder.setImmediateFlush(true);
		consoleEncoder.start();

		
		logbackLogger=(Logger) loggerContext.getLogger(Logger.ROOT_LOGGER_NAME);
		// An existing console appender is reused and restarted with the new encoder rather than
		// built again.
		ConsoleAppender<ILoggingEvent> ca=(ConsoleAppender<ILoggingEvent>) logbackLogger.getAppender("console");
		if(ca==null){
				ca=new ConsoleAppender<ILoggingEvent>();
				ca.setName("console");
			}
		
		ca.setContext(loggerContext);
		ca.setEncoder(consoleEncoder);
		ca.start();
		logbackLogger.setLevel(Level.DEBUG);	
		logbackLogger.setAdditive(false);
		logbackLogger.addAppender(rollingFileAppender);
		logbackLogger.addAppender(ca);
		
		StatusPrinter.printIfErrorsOccured(loggerContext);
		
		return logbackLogger;
	}
	
	public Logger getLogger(){
		return logbackLogger;
	}
	
	/**
	 * createLogger must have run first; otherwise loggerContext is null and the exception is only
	 * printed.
	 */
	public void closeLogger(){
		try{
			StatusPrinter.printIfErrorsOccured(loggerContext);
			loggerContext.stop();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	// Print Appenders name of Context and its associated loggers. 
    public void printAppenders(LoggerContext lc) { 
    	for ( Logger logger : (List<Logger>) lc.getLoggerList() ) { 
			Iterator<Appender<ILoggingEvent>> index = logger.iteratorForAppenders(); 
			while ( index.hasNext() ) { 
				Appender<ILoggingEvent> appender = (Appender<ILoggingEvent>)index.next(); 
				System.out.println(appender.getName()); 
			} 
    	} 
	}
}
