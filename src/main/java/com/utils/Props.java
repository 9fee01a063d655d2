package com.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The settings of the SMS consumer, read from application.properties on the classpath, the file
 * that also holds Spring's own settings.
 */
public class Props {

    Properties properties = new Properties();

    public Props() {
        try (InputStream in = Props.class.getClassLoader().getResourceAsStream("application.properties")) {
            properties.load(in);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** URL that each SMS is posted to. */
    public String getMnoApi() {
        return properties.getProperty("sms.mno-api");
    }

    /** Path of the file holding the operator's access token. */
    public String getTokenFile() {
        return properties.getProperty("sms.token-file");
    }

    public String getQueue() {
        return properties.getProperty("sms.queue");
    }

    public int getPrefetch() {
        return Integer.parseInt(properties.getProperty("sms.prefetch"));
    }

    /** Consumer range such as "1-4", for setConcurrency. */
    public String getConcurrency() {
        return properties.getProperty("sms.concurrency");
    }

    public int getConsumers() {
        return Integer.parseInt(properties.getProperty("sms.consumers"));
    }
}
