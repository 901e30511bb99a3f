package com.bellelor.net;

import org.apache.commons.logging.Log;

/**
 * Gives the Jakarta Commons Logging logs that the net classes write to.
 */
public class LogFactory {

  public static Log getJCLog(Class clazz) {
    return org.apache.commons.logging.LogFactory.getLog(clazz);
  }
}
