package garrato.core;

import garrato.services.core.ServiceInfo;

/**
 * The definition of a service version in the registry.
 */
public class ServiceDef extends ServiceInfo {
}
