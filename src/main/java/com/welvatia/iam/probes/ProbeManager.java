/*
 * Static registry that maps scope IDs to probe classes and creates one probe instance per scope on
 * demand. On first use, startTracking builds an instance by reflection through a (String, int)
 * constructor and starts it; later calls reuse the stored instance. stopTracking only stops an
 * instance that already exists. Both are skipped unless MonitoringUtils.monitoringEnabled returns
 * true.
 */
package com.welvatia.iam.probes;

import com.welvatia.iam.core.constants.Probes;
import com.welvatia.iam.mad.MonitoringUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProbeManager {

  /**
   * Interval used when startTracking is called without one.
   */
  private static final Integer DEFAULT_REPORTING_INTERVAL = 5;
  private static Logger logger = LoggerFactory.getLogger(ProbeManager.class);

  /**
   * Static map of scopeIds to their probe type. All types must extend IAMBaseProbe.
   */
  private static Map<String, Class<? extends IAMBaseProbe>> probeMap = new ConcurrentHashMap<>();
  static {
    // The first five endpoint scopes map to HttpRequestTimer. INTROSPECTION_ENDPOINT is absent, so
    // starting it logs that the probe is not defined.
    probeMap.put(Probes.JWKS_ENDPOINT, HttpRequestTimer.class);
    probeMap.put(Probes.OPEN_ID_ENDPOINT, HttpRequestTimer.class);
    probeMap.put(Probes.TOKEN_ENDPOINT, HttpRequestTimer.class);
    probeMap.put(Probes.AUTH_REDIRECT_ENDPOINT, HttpRequestTimer.class);
    probeMap.put(Probes.CLIENT_CREDENTIALS_ENDPOINT, HttpRequestTimer.class);
  }

  /**
   * Static map of probes that have been initialized
   */
  private static Map<String, IAMBaseProbe> probeInstances = new ConcurrentHashMap<>();

  /**
   * Returns null for a scope that was never started.
   */
  public static IAMProbe getProbeInstance(String scopeId) {
    return probeInstances.get(scopeId);
  }

  /**
   * Returns the map field itself, so callers see instances added later.
   */
  public static Map<String, IAMBaseProbe> getRegisteredProbes() {
    return probeInstances;
  }

  /**
   * A later call for the same scope replaces the class, but instances already created keep their
   * old type.
   */
  public static void addProbeType(String probeScope, Class<? extends IAMBaseProbe> clazz) {
    probeMap.put(probeScope, clazz);
  }

  public static void startTracking(String scopeId, int interval) {

    if (MonitoringUtils.monitoringEnabled()) {
      if (probeMap.containsKey(scopeId)) {

        if (!probeInstances.containsKey(scopeId)) {
          try {
            // The class must declare a public constructor taking (String, int). Without one,
            // getConstructor throws and the failure is logged below.
            IAMBaseProbe probe = probeMap.get(scopeId).getConstructor(String.class, int.class)
                .newInstance(scopeId, interval);
            // Stored before startTracking is called, so later calls for this scope take the else
            // branch.
            probeInstances.put(scopeId, probe);
            probeInstances.get(scopeId).startTracking();
          } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
              | NoSuchMethodException | SecurityException e) {
            // Nothing is stored on failure, so the next call for this scope tries to construct the
            // probe again.
            logger.info("Unable to initialize Probe with scopeId: [{}] \n {}", scopeId, e);
          }
        } else {
          probeInstances.get(scopeId).startTracking();
        }

      } else {
        logger.info("Probe with scopeId [{}] not defined.  Unable to start tracking.", scopeId);
      }
    }
  }

  public static void startTracking(String scopeId) {
    startTracking(scopeId, DEFAULT_REPORTING_INTERVAL);
  }

  public static void stopTracking(String scopeId) {

    if (MonitoringUtils.monitoringEnabled()) {
      if (probeMap.containsKey(scopeId)) {

        if (probeInstances.containsKey(scopeId)) {
          // The instance stays in the map after stopping, so a later startTracking restarts it
          // rather than rebuilding it.
          probeInstances.get(scopeId).stopTracking();
        } else {
          logger.info("Attempted to stop tracking a non-instantiated probe.  Will not attempt to stop.");
        }
      } else {
        logger.info("Probe with scopeId [{}] not defined.  Unable to stop tracking.", scopeId);
      }
    }
  }

}
